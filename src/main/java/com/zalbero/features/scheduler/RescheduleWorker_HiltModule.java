package com.zalbero.features.scheduler;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * Binds the worker's assisted factory into the worker factory map, keyed by the worker class name.
 */
@dagger.Module
public interface RescheduleWorker_HiltModule {
  /**
   * The key must equal the worker's fully qualified class name, because factories are looked up by
   * that string. Moving or renaming the class without updating the key breaks the lookup.
   */
  @Binds
  @IntoMap
  @StringKey("com.zalbero.features.scheduler.RescheduleWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      RescheduleWorker_AssistedFactory factory);
}
