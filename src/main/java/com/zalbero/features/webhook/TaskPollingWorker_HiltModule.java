/*
 * Adds TaskPollingWorker's assisted factory to the map of worker factories under a string key
 * equal to the worker's fully qualified class name, which must keep matching the class for lookup
 * to work.
 */
package com.zalbero.features.webhook;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface TaskPollingWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.zalbero.features.webhook.TaskPollingWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(TaskPollingWorker_AssistedFactory factory);
}
