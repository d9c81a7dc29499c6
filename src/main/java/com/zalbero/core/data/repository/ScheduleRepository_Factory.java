/*
 * Builds ScheduleRepository instances for dependency injection from providers of ScheduleDao,
 * FlowRepository and Application. Each get call reads the three providers in that order and
 * forwards the values to newInstance, which calls the repository constructor.
 */
package com.zalbero.core.data.repository;

import android.app.Application;

import com.zalbero.core.data.dao.ScheduleDao;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ScheduleRepository_Factory implements Factory<ScheduleRepository> {
  private final Provider<ScheduleDao> scheduleDaoProvider;

  private final Provider<FlowRepository> flowRepositoryProvider;

  // Although it is named contextProvider, this field supplies an Application, which newInstance
  // passes as the repository's third constructor argument.
  private final Provider<Application> contextProvider;

  public ScheduleRepository_Factory(Provider<ScheduleDao> scheduleDaoProvider,
      Provider<FlowRepository> flowRepositoryProvider, Provider<Application> contextProvider) {
    this.scheduleDaoProvider = scheduleDaoProvider;
    this.flowRepositoryProvider = flowRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ScheduleRepository get() {
    // The FlowRepository argument comes from its own provider on each call, so this repository
    // receives whatever instance that binding yields at that moment.
    return newInstance(scheduleDaoProvider.get(), flowRepositoryProvider.get(), contextProvider.get());
  }

  public static ScheduleRepository_Factory create(Provider<ScheduleDao> scheduleDaoProvider,
      Provider<FlowRepository> flowRepositoryProvider, Provider<Application> contextProvider) {
    return new ScheduleRepository_Factory(scheduleDaoProvider, flowRepositoryProvider, contextProvider);
  }

  public static ScheduleRepository newInstance(ScheduleDao scheduleDao,
      FlowRepository flowRepository, Application context) {
    return new ScheduleRepository(scheduleDao, flowRepository, context);
  }
}
