package com.zalbero.features.scheduler;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * Forwards to the delegate factory, which adds the seven injected services.
 */
public final class UssdScheduleWorker_AssistedFactory_Impl implements UssdScheduleWorker_AssistedFactory {
  private final UssdScheduleWorker_Factory delegateFactory;

  UssdScheduleWorker_AssistedFactory_Impl(UssdScheduleWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public UssdScheduleWorker create(Context appContext, WorkerParameters workerParams) {
    return delegateFactory.get(appContext, workerParams);
  }

  /**
   * Both methods wrap one new instance in a provider that returns it on every call. They differ
   * only in the Provider type returned.
   */
  public static Provider<UssdScheduleWorker_AssistedFactory> create(
      UssdScheduleWorker_Factory delegateFactory) {
    return InstanceFactory.create(new UssdScheduleWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<UssdScheduleWorker_AssistedFactory> createFactoryProvider(
      UssdScheduleWorker_Factory delegateFactory) {
    return InstanceFactory.create(new UssdScheduleWorker_AssistedFactory_Impl(delegateFactory));
  }
}
