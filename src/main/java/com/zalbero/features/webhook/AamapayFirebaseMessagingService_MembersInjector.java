/*
 * Fills the injectable fields of an AamapayFirebaseMessagingService that already exists. The
 * injector keeps one Provider per field. injectMembers reads each provider once and passes the
 * value to a static setter that assigns the matching field on the instance. The setters are
 * public, so other code can set a single field without a full injector; this works only because
 * those fields are reachable from this package. Nothing is cached, so a second injectMembers call
 * fetches from every provider again.
 */
package com.zalbero.features.webhook;

import com.zalbero.core.data.repository.DeviceRegistrationRepository;
import com.zalbero.core.data.repository.SuspectedTriggerRepository;
import com.zalbero.core.security.RequestSecurity;
import com.zalbero.core.security.SecureHttpClientFactory;
import com.zalbero.core.security.SecureStorage;
import com.zalbero.core.ussd.FlowRunner;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AamapayFirebaseMessagingService_MembersInjector implements MembersInjector<AamapayFirebaseMessagingService> {
  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<AamapayTaskSync> taskSyncProvider;

  private final Provider<FlowRunner> flowRunnerProvider;

  private final Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider;

  private final Provider<DeviceRegistrationRepository> deviceRegistrationRepositoryProvider;

  private final Provider<RequestSecurity> requestSecurityProvider;

  private final Provider<SecureHttpClientFactory> httpClientFactoryProvider;

  /**
   * Only stores the providers and resolves none of them, so building the injector creates no
   * dependencies.
   */
  public AamapayFirebaseMessagingService_MembersInjector(
      Provider<SecureStorage> secureStorageProvider, Provider<AamapayTaskSync> taskSyncProvider,
      Provider<FlowRunner> flowRunnerProvider,
      Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider,
      Provider<DeviceRegistrationRepository> deviceRegistrationRepositoryProvider,
      Provider<RequestSecurity> requestSecurityProvider,
      Provider<SecureHttpClientFactory> httpClientFactoryProvider) {
    this.secureStorageProvider = secureStorageProvider;
    this.taskSyncProvider = taskSyncProvider;
    this.flowRunnerProvider = flowRunnerProvider;
    this.suspectedTriggerRepositoryProvider = suspectedTriggerRepositoryProvider;
    this.deviceRegistrationRepositoryProvider = deviceRegistrationRepositoryProvider;
    this.requestSecurityProvider = requestSecurityProvider;
    this.httpClientFactoryProvider = httpClientFactoryProvider;
  }

  /**
   * Returns the injector typed as the MembersInjector interface, so callers depend only on
   * injectMembers; the arguments pass through to the constructor by position.
   */
  public static MembersInjector<AamapayFirebaseMessagingService> create(
      Provider<SecureStorage> secureStorageProvider, Provider<AamapayTaskSync> taskSyncProvider,
      Provider<FlowRunner> flowRunnerProvider,
      Provider<SuspectedTriggerRepository> suspectedTriggerRepositoryProvider,
      Provider<DeviceRegistrationRepository> deviceRegistrationRepositoryProvider,
      Provider<RequestSecurity> requestSecurityProvider,
      Provider<SecureHttpClientFactory> httpClientFactoryProvider) {
    return new AamapayFirebaseMessagingService_MembersInjector(secureStorageProvider, taskSyncProvider, flowRunnerProvider, suspectedTriggerRepositoryProvider, deviceRegistrationRepositoryProvider, requestSecurityProvider, httpClientFactoryProvider);
  }

  /**
   * Must finish before the service reads any of these fields, since this is where they get
   * assigned.
   */
  @Override
  public void injectMembers(AamapayFirebaseMessagingService instance) {
    // Fields are set in provider order. If a provider throws, the sequence stops there: for
    // example, a failure in flowRunnerProvider leaves secureStorage and taskSync set while the
    // four later fields stay unset.
    injectSecureStorage(instance, secureStorageProvider.get());
    injectTaskSync(instance, taskSyncProvider.get());
    injectFlowRunner(instance, flowRunnerProvider.get());
    injectSuspectedTriggerRepository(instance, suspectedTriggerRepositoryProvider.get());
    injectDeviceRegistrationRepository(instance, deviceRegistrationRepositoryProvider.get());
    injectRequestSecurity(instance, requestSecurityProvider.get());
    injectHttpClientFactory(instance, httpClientFactoryProvider.get());
  }

  /**
   * Each setter writes one field directly with no null check, so passing null leaves the service
   * without that dependency.
   */
  public static void injectSecureStorage(AamapayFirebaseMessagingService instance,
      SecureStorage secureStorage) {
    instance.secureStorage = secureStorage;
  }

  public static void injectTaskSync(AamapayFirebaseMessagingService instance,
      AamapayTaskSync taskSync) {
    instance.taskSync = taskSync;
  }

  public static void injectFlowRunner(AamapayFirebaseMessagingService instance,
      FlowRunner flowRunner) {
    instance.flowRunner = flowRunner;
  }

  public static void injectSuspectedTriggerRepository(AamapayFirebaseMessagingService instance,
      SuspectedTriggerRepository suspectedTriggerRepository) {
    instance.suspectedTriggerRepository = suspectedTriggerRepository;
  }

  public static void injectDeviceRegistrationRepository(
      AamapayFirebaseMessagingService instance,
      DeviceRegistrationRepository deviceRegistrationRepository) {
    instance.deviceRegistrationRepository = deviceRegistrationRepository;
  }

  public static void injectRequestSecurity(AamapayFirebaseMessagingService instance,
      RequestSecurity requestSecurity) {
    instance.requestSecurity = requestSecurity;
  }

  public static void injectHttpClientFactory(AamapayFirebaseMessagingService instance,
      SecureHttpClientFactory httpClientFactory) {
    instance.httpClientFactory = httpClientFactory;
  }
}
