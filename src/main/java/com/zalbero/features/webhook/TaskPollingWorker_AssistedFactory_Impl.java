package com.zalbero.features.webhook;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * Adapts the two-argument create onto TaskPollingWorker_Factory, which adds the injected
 * AamapayTaskSync.
 */
public final class TaskPollingWorker_AssistedFactory_Impl implements TaskPollingWorker_AssistedFactory {
  private final TaskPollingWorker_Factory delegateFactory;

  TaskPollingWorker_AssistedFactory_Impl(TaskPollingWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TaskPollingWorker create(Context context, WorkerParameters workerParams) {
    return delegateFactory.get(context, workerParams);
  }

  /**
   * Both static methods wrap one new Impl in an InstanceFactory, so the returned provider always
   * hands out that same Impl. They differ only in the Provider type returned.
   */
  public static Provider<TaskPollingWorker_AssistedFactory> create(
      TaskPollingWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TaskPollingWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<TaskPollingWorker_AssistedFactory> createFactoryProvider(
      TaskPollingWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TaskPollingWorker_AssistedFactory_Impl(delegateFactory));
  }
}
