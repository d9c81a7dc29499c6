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
public interface UssdScheduleWorker_HiltModule {
  /**
   * The key must track the worker's fully qualified name, which is what factory lookup uses. A
   * stale key means this factory is never chosen.
   */
  @Binds
  @IntoMap
  @StringKey("com.zalbero.features.scheduler.UssdScheduleWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      UssdScheduleWorker_AssistedFactory factory);
}
