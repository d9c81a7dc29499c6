/*
 * Builds QueueViewModel instances for Dagger from four injected providers. The constructor only
 * stores the providers, get() resolves them and passes the results to newInstance, and newInstance
 * makes the actual constructor call. The static create method is how the dependency graph obtains
 * a factory.
 */
package com.zalbero.ui.navigation;

import com.zalbero.core.data.dao.ScheduleDao;
import com.zalbero.core.data.repository.ScheduleRepository;
import com.zalbero.core.data.repository.SmsForwarderRepository;
import com.zalbero.core.ussd.UssdQueue;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class QueueViewModel_Factory implements Factory<QueueViewModel> {
  // Providers are kept unresolved so that dependencies are fetched at each get() call rather than
  // when the factory is built.
  private final Provider<UssdQueue> ussdQueueProvider;

  private final Provider<ScheduleDao> scheduleDaoProvider;

  private final Provider<ScheduleRepository> scheduleRepositoryProvider;

  private final Provider<SmsForwarderRepository> smsForwarderRepositoryProvider;

  public QueueViewModel_Factory(Provider<UssdQueue> ussdQueueProvider,
      Provider<ScheduleDao> scheduleDaoProvider,
      Provider<ScheduleRepository> scheduleRepositoryProvider,
      Provider<SmsForwarderRepository> smsForwarderRepositoryProvider) {
    this.ussdQueueProvider = ussdQueueProvider;
    this.scheduleDaoProvider = scheduleDaoProvider;
    this.scheduleRepositoryProvider = scheduleRepositoryProvider;
    this.smsForwarderRepositoryProvider = smsForwarderRepositoryProvider;
  }

  @Override
  public QueueViewModel get() {
    // Resolves all four providers in constructor-argument order on every call, so each call yields
    // a distinct view model; whether the dependencies are shared depends on how each provider is
    // bound.
    return newInstance(ussdQueueProvider.get(), scheduleDaoProvider.get(), scheduleRepositoryProvider.get(), smsForwarderRepositoryProvider.get());
  }

  public static QueueViewModel_Factory create(Provider<UssdQueue> ussdQueueProvider,
      Provider<ScheduleDao> scheduleDaoProvider,
      Provider<ScheduleRepository> scheduleRepositoryProvider,
      Provider<SmsForwarderRepository> smsForwarderRepositoryProvider) {
    return new QueueViewModel_Factory(ussdQueueProvider, scheduleDaoProvider, scheduleRepositoryProvider, smsForwarderRepositoryProvider);
  }

  // Lets callers that already hold the dependencies build the view model without going through
  // providers.
  public static QueueViewModel newInstance(UssdQueue ussdQueue, ScheduleDao scheduleDao,
      ScheduleRepository scheduleRepository, SmsForwarderRepository smsForwarderRepository) {
    return new QueueViewModel(ussdQueue, scheduleDao, scheduleRepository, smsForwarderRepository);
  }
}
