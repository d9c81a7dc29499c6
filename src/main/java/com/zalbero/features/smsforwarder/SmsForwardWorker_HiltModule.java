package com.zalbero.features.smsforwarder;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * Binds the worker's assisted factory into the worker factory map, keyed by the worker class name.
 */
@dagger.Module
public interface SmsForwardWorker_HiltModule {
  /**
   * The key must track the worker's fully qualified name, which is what factory lookup uses. A
   * stale key means this factory is never chosen.
   */
  @Binds
  @IntoMap
  @StringKey("com.zalbero.features.smsforwarder.SmsForwardWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      SmsForwardWorker_AssistedFactory factory);
}
