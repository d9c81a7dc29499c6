/*
 * Creates JobRepository instances for dependency injection from providers of JobDao, StepLogDao
 * and ActionNotificationManager. Each get call reads all three providers in that order and
 * forwards the results to newInstance, which calls the repository constructor. create and the
 * constructor are interchangeable ways to build the factory. newInstance can be called directly
 * when the three dependencies are already at hand.
 */
package com.zalbero.core.data.repository;

import com.zalbero.core.data.dao.JobDao;
import com.zalbero.core.data.dao.StepLogDao;
import com.zalbero.core.system.ActionNotificationManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class JobRepository_Factory implements Factory<JobRepository> {
  private final Provider<JobDao> jobDaoProvider;

  private final Provider<StepLogDao> stepLogDaoProvider;

  private final Provider<ActionNotificationManager> actionNotificationManagerProvider;

  public JobRepository_Factory(Provider<JobDao> jobDaoProvider,
      Provider<StepLogDao> stepLogDaoProvider,
      Provider<ActionNotificationManager> actionNotificationManagerProvider) {
    this.jobDaoProvider = jobDaoProvider;
    this.stepLogDaoProvider = stepLogDaoProvider;
    this.actionNotificationManagerProvider = actionNotificationManagerProvider;
  }

  @Override
  public JobRepository get() {
    // A new JobRepository is built on every call, because the factory keeps no instance between
    // calls.
    return newInstance(jobDaoProvider.get(), stepLogDaoProvider.get(), actionNotificationManagerProvider.get());
  }

  public static JobRepository_Factory create(Provider<JobDao> jobDaoProvider,
      Provider<StepLogDao> stepLogDaoProvider,
      Provider<ActionNotificationManager> actionNotificationManagerProvider) {
    return new JobRepository_Factory(jobDaoProvider, stepLogDaoProvider, actionNotificationManagerProvider);
  }

  public static JobRepository newInstance(JobDao jobDao, StepLogDao stepLogDao,
      ActionNotificationManager actionNotificationManager) {
    return new JobRepository(jobDao, stepLogDao, actionNotificationManager);
  }
}
