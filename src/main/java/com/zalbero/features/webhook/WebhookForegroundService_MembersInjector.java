/*
 * Fills the nine injectable fields of WebhookForegroundService: secure storage, the USSD flow
 * runner and queue, three repositories, task sync, the HTTP client factory and request security.
 * The injector holds one Provider per field. injectMembers resolves them in a fixed order and
 * hands each value to a public static setter that writes the field directly. The setters let other
 * code set one field alone, which relies on those fields being reachable from this package. No
 * values are kept between calls, so injecting twice queries every provider again.
 */
package com.zalbero.features.webhook;

import com.zalbero.core.data.repository.FlowRepository;
import com.zalbero.core.data.repository.JobRepository;
import com.zalbero.core.data.repository.SuspectedTriggerRepository;
import com.zalbero.core.security.RequestSecurity;
import com.zalbero.core.security.SecureHttpClientFactory;
import com.zalbero.core.security.SecureStorage;
import com.zalbero.core.ussd.FlowRunner;
import com.zalbero.core.ussd.UssdQueue;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WebhookForegroundService_MembersInjector implements MembersInjector<WebhookForegroundService> {
  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<FlowRunner> flowRunnerProvider;

  private final Provider<UssdQueue> ussdQueueProvider;

  private final Provider<FlowRepository> flowRepositoryProvider;

  private final Provider<JobRepository> jobRepositoryProvider;

  private final Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider;

  private final Provider<AamapayTaskSync> taskSyncProvider;

  private final Provider<SecureHttpClientFactory> httpClientFactoryProvider;

  private final Provider<RequestSecurity> requestSecurityProvider;

  /**
   * Only stores the providers; nothing is resolved until injectMembers runs, so creating the
   * injector has no effect on the dependencies.
   */
  public WebhookForegroundService_MembersInjector(Provider<SecureStorage> secureStorageProvider,
      Provider<FlowRunner> flowRunnerProvider, Provider<UssdQueue> ussdQueueProvider,
      Provider<FlowRepository> flowRepositoryProvider,
      Provider<JobRepository> jobRepositoryProvider,
      Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider,
      Provider<AamapayTaskSync> taskSyncProvider,
      Provider<SecureHttpClientFactory> httpClientFactoryProvider,
      Provider<RequestSecurity> requestSecurityProvider) {
    this.secureStorageProvider = secureStorageProvider;
    this.flowRunnerProvider = flowRunnerProvider;
    this.ussdQueueProvider = ussdQueueProvider;
    this.flowRepositoryProvider = flowRepositoryProvider;
    this.jobRepositoryProvider = jobRepositoryProvider;
    this.suspectedTriggerRepositoryProvider = suspectedTriggerRepositoryProvider;
    this.taskSyncProvider = taskSyncProvider;
    this.httpClientFactoryProvider = httpClientFactoryProvider;
    this.requestSecurityProvider = requestSecurityProvider;
  }

  /**
   * Passes its nine providers to the constructor by position and returns the injector typed as the
   * MembersInjector interface.
   */
  public static MembersInjector<WebhookForegroundService> create(
      Provider<SecureStorage> secureStorageProvider, Provider<FlowRunner> flowRunnerProvider,
      Provider<UssdQueue> ussdQueueProvider, Provider<FlowRepository> flowRepositoryProvider,
      Provider<JobRepository> jobRepositoryProvider,
      Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider,
      Provider<AamapayTaskSync> taskSyncProvider,
      Provider<SecureHttpClientFactory> httpClientFactoryProvider,
      Provider<RequestSecurity> requestSecurityProvider) {
    return new WebhookForegroundService_MembersInjector(secureStorageProvider, flowRunnerProvider, ussdQueueProvider, flowRepositoryProvider, jobRepositoryProvider, suspectedTriggerRepositoryProvider, taskSyncProvider, httpClientFactoryProvider, requestSecurityProvider);
  }

  /**
   * Must complete before the service uses these fields, since they are assigned only when this
   * runs.
   */
  @Override
  public void injectMembers(WebhookForegroundService instance) {
    // Assignment follows the provider order. For example, if ussdQueueProvider.get() throws,
    // secureStorage and flowRunner are already set, while the field for the USSD queue and the six
    // after it stay unset.
    injectSecureStorage(instance, secureStorageProvider.get());
    injectFlowRunner(instance, flowRunnerProvider.get());
    injectUssdQueue(instance, ussdQueueProvider.get());
    injectFlowRepository(instance, flowRepositoryProvider.get());
    injectJobRepository(instance, jobRepositoryProvider.get());
    injectSuspectedTriggerRepository(instance, suspectedTriggerRepositoryProvider.get());
    injectTaskSync(instance, taskSyncProvider.get());
    injectHttpClientFactory(instance, httpClientFactoryProvider.get());
    injectRequestSecurity(instance, requestSecurityProvider.get());
  }

  /**
   * Each setter is a plain field write with no null check; a null argument leaves the service
   * without that dependency.
   */
  public static void injectSecureStorage(WebhookForegroundService instance,
      SecureStorage secureStorage) {
    instance.secureStorage = secureStorage;
  }

  public static void injectFlowRunner(WebhookForegroundService instance, FlowRunner flowRunner) {
    instance.flowRunner = flowRunner;
  }

  public static void injectUssdQueue(WebhookForegroundService instance, UssdQueue ussdQueue) {
    instance.ussdQueue = ussdQueue;
  }

  public static void injectFlowRepository(WebhookForegroundService instance,
      FlowRepository flowRepository) {
    instance.flowRepository = flowRepository;
  }

  public static void injectJobRepository(WebhookForegroundService instance,
      JobRepository jobRepository) {
    instance.jobRepository = jobRepository;
  }

  public static void injectSuspectedTriggerRepository(WebhookForegroundService instance,
      SuspectedTriggerRepository suspectedTriggerRepository) {
    instance.suspectedTriggerRepository = suspectedTriggerRepository;
  }

  /**
   * taskSync has the same AamapayTaskSync type that the polling worker and the messaging service
   * receive. Whether they share one instance depends on how its provider is bound.
   */
  public static void injectTaskSync(WebhookForegroundService instance, AamapayTaskSync taskSync) {
    instance.taskSync = taskSync;
  }

  public static void injectHttpClientFactory(WebhookForegroundService instance,
      SecureHttpClientFactory httpClientFactory) {
    instance.httpClientFactory = httpClientFactory;
  }

  public static void injectRequestSecurity(WebhookForegroundService instance,
      RequestSecurity requestSecurity) {
    instance.requestSecurity = requestSecurity;
  }
}
