/*
 * Declares the assisted factory type through which Hilt builds UssdScheduleWorker instances.
 */
package com.zalbero.features.scheduler;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface UssdScheduleWorker_AssistedFactory extends WorkerAssistedFactory<UssdScheduleWorker> {}
