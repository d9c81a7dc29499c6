/*
 * Builds RescheduleWorker instances by combining the context and worker parameters given at each
 * call with a ScheduleDao and ScheduleRepository drawn from injected providers.
 */
package com.zalbero.features.scheduler;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.zalbero.core.data.dao.ScheduleDao;
import com.zalbero.core.data.repository.ScheduleRepository;

import javax.inject.Provider;

public final class RescheduleWorker_Factory {
  private final Provider<ScheduleDao> scheduleDaoProvider;

  private final Provider<ScheduleRepository> scheduleRepositoryProvider;

  public RescheduleWorker_Factory(Provider<ScheduleDao> scheduleDaoProvider,
      Provider<ScheduleRepository> scheduleRepositoryProvider) {
    this.scheduleDaoProvider = scheduleDaoProvider;
    this.scheduleRepositoryProvider = scheduleRepositoryProvider;
  }

  /**
   * Takes a new value from each provider on every call, so whatever scoping those providers apply
   * decides whether workers share the same dependency objects.
   */
  public RescheduleWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, scheduleDaoProvider.get(), scheduleRepositoryProvider.get());
  }

  public static RescheduleWorker_Factory create(Provider<ScheduleDao> scheduleDaoProvider,
      Provider<ScheduleRepository> scheduleRepositoryProvider) {
    return new RescheduleWorker_Factory(scheduleDaoProvider, scheduleRepositoryProvider);
  }

  /**
   * Needs no providers, so it builds a worker from dependencies that are already resolved; the
   * argument order matches the worker constructor.
   */
  public static RescheduleWorker newInstance(Context appContext, WorkerParameters workerParams,
      ScheduleDao scheduleDao, ScheduleRepository scheduleRepository) {
    return new RescheduleWorker(appContext, workerParams, scheduleDao, scheduleRepository);
  }
}
