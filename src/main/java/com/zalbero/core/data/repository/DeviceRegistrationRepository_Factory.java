/*
 * Builds DeviceRegistrationRepository instances for dependency injection from four providers: a
 * Context, a SecureStorage, a RequestSecurity and a SecureHttpClientFactory. The constructor
 * stores the providers without reading them. Each call to get pulls one value from every provider
 * and hands them to newInstance, which calls the repository constructor directly. The static
 * create method and the public constructor produce the same factory. Callers that already hold the
 * four dependencies can use newInstance and skip the providers.
 */
package com.zalbero.core.data.repository;

import android.content.Context;

import com.zalbero.core.security.RequestSecurity;
import com.zalbero.core.security.SecureHttpClientFactory;
import com.zalbero.core.security.SecureStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DeviceRegistrationRepository_Factory implements Factory<DeviceRegistrationRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<RequestSecurity> requestSecurityProvider;

  private final Provider<SecureHttpClientFactory> httpClientFactoryProvider;

  public DeviceRegistrationRepository_Factory(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<RequestSecurity> requestSecurityProvider,
      Provider<SecureHttpClientFactory> httpClientFactoryProvider) {
    this.contextProvider = contextProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.requestSecurityProvider = requestSecurityProvider;
    this.httpClientFactoryProvider = httpClientFactoryProvider;
  }

  @Override
  public DeviceRegistrationRepository get() {
    // Providers are read in constructor-parameter order on every call, so two calls build two
    // distinct repositories. Whether the underlying dependencies are shared depends on how those
    // providers are bound.
    return newInstance(contextProvider.get(), secureStorageProvider.get(), requestSecurityProvider.get(), httpClientFactoryProvider.get());
  }

  public static DeviceRegistrationRepository_Factory create(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<RequestSecurity> requestSecurityProvider,
      Provider<SecureHttpClientFactory> httpClientFactoryProvider) {
    return new DeviceRegistrationRepository_Factory(contextProvider, secureStorageProvider, requestSecurityProvider, httpClientFactoryProvider);
  }

  public static DeviceRegistrationRepository newInstance(Context context,
      SecureStorage secureStorage, RequestSecurity requestSecurity,
      SecureHttpClientFactory httpClientFactory) {
    return new DeviceRegistrationRepository(context, secureStorage, requestSecurity, httpClientFactory);
  }
}
