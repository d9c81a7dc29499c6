package com.zalbero.features.smsforwarder;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * WorkManager supplies the context and parameters, and Dagger fills the remaining three
 * dependencies.
 */
@AssistedFactory
public interface SmsForwardWorker_AssistedFactory extends WorkerAssistedFactory<SmsForwardWorker> {}
