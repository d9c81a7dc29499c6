/*
 * Declares the assisted factory Hilt uses to build TaskPollingWorker with arguments supplied at
 * run time.
 */
package com.zalbero.features.webhook;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface TaskPollingWorker_AssistedFactory extends WorkerAssistedFactory<TaskPollingWorker> {
}
