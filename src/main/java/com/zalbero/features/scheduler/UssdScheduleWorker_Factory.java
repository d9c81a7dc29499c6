/*
 * Builds UssdScheduleWorker instances from a context and worker parameters supplied at each call,
 * plus seven dependencies held as providers: ScheduleDao, FlowRepository, JobRepository,
 * FlowRunner, UssdQueue, ScheduleRepository and ActionNotificationManager. The constructor and
 * create only store the providers. get resolves each one and hands everything to newInstance,
 * which calls the worker constructor. Dependencies are therefore fetched when a worker is built,
 * not when the factory is created.
 */
package com.zalbero.features.scheduler;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.zalbero.core.data.dao.ScheduleDao;
import com.zalbero.core.data.repository.FlowRepository;
import com.zalbero.core.data.repository.JobRepository;
import com.zalbero.core.data.repository.ScheduleRepository;
import com.zalbero.core.system.ActionNotificationManager;
import com.zalbero.core.ussd.FlowRunner;
import com.zalbero.core.ussd.UssdQueue;

import javax.inject.Provider;

public final class UssdScheduleWorker_Factory {
  /**
   * Providers are kept instead of resolved values, so each worker build obtains its dependencies
   * at that moment.
   */
  private final Provider<ScheduleDao> scheduleDaoProvider;

  private final Provider<FlowRepository> flowRepositoryProvider;

  private final Provider<JobRepository> jobRepositoryProvider;

  private final Provider<FlowRunner> flowRunnerProvider;

  private final Provider<UssdQueue> ussdQueueProvider;

  private final Provider<ScheduleRepository> scheduleRepositoryProvider;

  private final Provider<ActionNotificationManager> actionNotificationManagerProvider;

  public UssdScheduleWorker_Factory(Provider<ScheduleDao> scheduleDaoProvider,
      Provider<FlowRepository> flowRepositoryProvider,
      Provider<JobRepository> jobRepositoryProvider, Provider<FlowRunner> flowRunnerProvider,
      Provider<UssdQueue> ussdQueueProvider,
      Provider<ScheduleRepository> scheduleRepositoryProvider,
      Provider<ActionNotificationManager> actionNotificationManagerProvider) {
    this.scheduleDaoProvider = scheduleDaoProvider;
    this.flowRepositoryProvider = flowRepositoryProvider;
    this.jobRepositoryProvider = jobRepositoryProvider;
    this.flowRunnerProvider = flowRunnerProvider;
    this.ussdQueueProvider = ussdQueueProvider;
    this.scheduleRepositoryProvider = scheduleRepositoryProvider;
    this.actionNotificationManagerProvider = actionNotificationManagerProvider;
  }

  /**
   * Calls every provider once per invocation, in constructor parameter order. An exception from
   * any provider propagates, and no worker is created.
   */
  public UssdScheduleWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, scheduleDaoProvider.get(), flowRepositoryProvider.get(), jobRepositoryProvider.get(), flowRunnerProvider.get(), ussdQueueProvider.get(), scheduleRepositoryProvider.get(), actionNotificationManagerProvider.get());
  }

  /**
   * Static shorthand for the constructor that performs no resolution.
   */
  public static UssdScheduleWorker_Factory create(Provider<ScheduleDao> scheduleDaoProvider,
      Provider<FlowRepository> flowRepositoryProvider,
      Provider<JobRepository> jobRepositoryProvider, Provider<FlowRunner> flowRunnerProvider,
      Provider<UssdQueue> ussdQueueProvider,
      Provider<ScheduleRepository> scheduleRepositoryProvider,
      Provider<ActionNotificationManager> actionNotificationManagerProvider) {
    return new UssdScheduleWorker_Factory(scheduleDaoProvider, flowRepositoryProvider, jobRepositoryProvider, flowRunnerProvider, ussdQueueProvider, scheduleRepositoryProvider, actionNotificationManagerProvider);
  }

  /**
   * Context and worker parameters come first, followed by the seven resolved dependencies in
   * constructor order. The method holds no state and can be called without a factory instance.
   */
  public static UssdScheduleWorker newInstance(Context appContext, WorkerParameters workerParams,
      ScheduleDao scheduleDao, FlowRepository flowRepository, JobRepository jobRepository,
      FlowRunner flowRunner, UssdQueue ussdQueue, ScheduleRepository scheduleRepository,
      ActionNotificationManager actionNotificationManager) {
    return new UssdScheduleWorker(appContext, workerParams, scheduleDao, flowRepository, jobRepository, flowRunner, ussdQueue, scheduleRepository, actionNotificationManager);
  }
}
