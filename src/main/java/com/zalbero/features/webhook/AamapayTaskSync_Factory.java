/*
 * Creates AamapayTaskSync objects from seven dependencies: secure storage, the flow runner, the
 * job and suspected-trigger repositories, an HTTP client factory, request security and the action
 * notification manager. The factory stores one Provider per dependency. get() resolves all seven
 * and forwards them to newInstance, which calls the constructor with the same order. newInstance
 * can also be called directly when the dependencies are already at hand.
 */
package com.zalbero.features.webhook;

import com.zalbero.core.data.repository.JobRepository;
import com.zalbero.core.data.repository.SuspectedTriggerRepository;
import com.zalbero.core.security.RequestSecurity;
import com.zalbero.core.security.SecureHttpClientFactory;
import com.zalbero.core.security.SecureStorage;
import com.zalbero.core.system.ActionNotificationManager;
import com.zalbero.core.ussd.FlowRunner;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AamapayTaskSync_Factory implements Factory<AamapayTaskSync> {
  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<FlowRunner> flowRunnerProvider;

  private final Provider<JobRepository> jobRepositoryProvider;

  private final Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider;

  private final Provider<SecureHttpClientFactory> httpClientFactoryProvider;

  private final Provider<RequestSecurity> requestSecurityProvider;

  private final Provider<ActionNotificationManager> actionNotificationManagerProvider;

  /**
   * Only stores the providers; none is queried until get() runs, so constructing the factory
   * triggers no dependency creation.
   */
  public AamapayTaskSync_Factory(Provider<SecureStorage> secureStorageProvider,
      Provider<FlowRunner> flowRunnerProvider, Provider<JobRepository> jobRepositoryProvider,
      Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider,
      Provider<SecureHttpClientFactory> httpClientFactoryProvider,
      Provider<RequestSecurity> requestSecurityProvider,
      Provider<ActionNotificationManager> actionNotificationManagerProvider) {
    this.secureStorageProvider = secureStorageProvider;
    this.flowRunnerProvider = flowRunnerProvider;
    this.jobRepositoryProvider = jobRepositoryProvider;
    this.suspectedTriggerRepositoryProvider = suspectedTriggerRepositoryProvider;
    this.httpClientFactoryProvider = httpClientFactoryProvider;
    this.requestSecurityProvider = requestSecurityProvider;
    this.actionNotificationManagerProvider = actionNotificationManagerProvider;
  }

  @Override
  public AamapayTaskSync get() {
    // Providers are resolved left to right on every call, and no result is cached here. Each call
    // therefore yields a new AamapayTaskSync unless the binding around this factory applies a
    // scope.
    return newInstance(secureStorageProvider.get(), flowRunnerProvider.get(), jobRepositoryProvider.get(), suspectedTriggerRepositoryProvider.get(), httpClientFactoryProvider.get(), requestSecurityProvider.get(), actionNotificationManagerProvider.get());
  }

  public static AamapayTaskSync_Factory create(Provider<SecureStorage> secureStorageProvider,
      Provider<FlowRunner> flowRunnerProvider, Provider<JobRepository> jobRepositoryProvider,
      Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider,
      Provider<SecureHttpClientFactory> httpClientFactoryProvider,
      Provider<RequestSecurity> requestSecurityProvider,
      Provider<ActionNotificationManager> actionNotificationManagerProvider) {
    return new AamapayTaskSync_Factory(secureStorageProvider, flowRunnerProvider, jobRepositoryProvider, suspectedTriggerRepositoryProvider, httpClientFactoryProvider, requestSecurityProvider, actionNotificationManagerProvider);
  }

  /**
   * The parameter order matches the AamapayTaskSync constructor. All seven types differ, so a
   * swapped pair fails to compile instead of silently miswiring.
   */
  public static AamapayTaskSync newInstance(SecureStorage secureStorage, FlowRunner flowRunner,
      JobRepository jobRepository, SuspectedTriggerRepository suspectedTriggerRepository,
      SecureHttpClientFactory httpClientFactory, RequestSecurity requestSecurity,
      ActionNotificationManager actionNotificationManager) {
    return new AamapayTaskSync(secureStorage, flowRunner, jobRepository, suspectedTriggerRepository, httpClientFactory, requestSecurity, actionNotificationManager);
  }
}
