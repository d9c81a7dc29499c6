/*
 * Builds TaskPollingWorker by combining the Context and WorkerParameters passed in at run time
 * with an AamapayTaskSync taken from the injected provider.
 */
package com.zalbero.features.webhook;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class TaskPollingWorker_Factory {
  private final Provider<AamapayTaskSync> taskSyncProvider;

  public TaskPollingWorker_Factory(Provider<AamapayTaskSync> taskSyncProvider) {
    this.taskSyncProvider = taskSyncProvider;
  }

  /**
   * Each call fetches the task sync from the provider again, so every worker gets whatever
   * instance that provider returns.
   */
  public TaskPollingWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, taskSyncProvider.get());
  }

  public static TaskPollingWorker_Factory create(Provider<AamapayTaskSync> taskSyncProvider) {
    return new TaskPollingWorker_Factory(taskSyncProvider);
  }

  public static TaskPollingWorker newInstance(Context appContext, WorkerParameters params,
      AamapayTaskSync taskSync) {
    return new TaskPollingWorker(appContext, params, taskSync);
  }
}
