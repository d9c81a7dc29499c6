/*
 * Declares the assisted factory type through which Hilt builds RescheduleWorker instances.
 */
package com.zalbero.features.scheduler;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface RescheduleWorker_AssistedFactory extends WorkerAssistedFactory<RescheduleWorker> {}
