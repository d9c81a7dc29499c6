/*
 * Supplies SchedulerViewModel instances to Dagger by resolving a ScheduleDao, FlowRepository and
 * ScheduleRepository from providers and passing them to the view model constructor. Unlike the
 * worker factories, get takes no arguments, because every dependency comes from the graph.
 */
package com.zalbero.features.scheduler;

import com.zalbero.core.data.dao.ScheduleDao;
import com.zalbero.core.data.repository.FlowRepository;
import com.zalbero.core.data.repository.ScheduleRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SchedulerViewModel_Factory implements Factory<SchedulerViewModel> {
  private final Provider<ScheduleDao> scheduleDaoProvider;

  private final Provider<FlowRepository> flowRepositoryProvider;

  private final Provider<ScheduleRepository> scheduleRepositoryProvider;

  public SchedulerViewModel_Factory(Provider<ScheduleDao> scheduleDaoProvider,
      Provider<FlowRepository> flowRepositoryProvider,
      Provider<ScheduleRepository> scheduleRepositoryProvider) {
    this.scheduleDaoProvider = scheduleDaoProvider;
    this.flowRepositoryProvider = flowRepositoryProvider;
    this.scheduleRepositoryProvider = scheduleRepositoryProvider;
  }

  /**
   * Each call resolves all three providers anew and builds a new view model; the providers are
   * read in the same order as the constructor parameters.
   */
  @Override
  public SchedulerViewModel get() {
    return newInstance(scheduleDaoProvider.get(), flowRepositoryProvider.get(), scheduleRepositoryProvider.get());
  }

  /**
   * Only stores the providers, so nothing is resolved until get is called.
   */
  public static SchedulerViewModel_Factory create(Provider<ScheduleDao> scheduleDaoProvider,
      Provider<FlowRepository> flowRepositoryProvider,
      Provider<ScheduleRepository> scheduleRepositoryProvider) {
    return new SchedulerViewModel_Factory(scheduleDaoProvider, flowRepositoryProvider, scheduleRepositoryProvider);
  }

  public static SchedulerViewModel newInstance(ScheduleDao scheduleDao,
      FlowRepository flowRepository, ScheduleRepository scheduleRepository) {
    return new SchedulerViewModel(scheduleDao, flowRepository, scheduleRepository);
  }
}
