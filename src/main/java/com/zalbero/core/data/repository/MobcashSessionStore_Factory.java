/*
 * Produces MobcashSessionStore objects for dependency injection from an Application provider and a
 * SecureStorage provider. Every get call reads both providers, the Application first, and passes
 * the values to newInstance, which calls the store's constructor.
 */
package com.zalbero.core.data.repository;

import android.app.Application;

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
public final class MobcashSessionStore_Factory implements Factory<MobcashSessionStore> {
  private final Provider<Application> applicationProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  public MobcashSessionStore_Factory(Provider<Application> applicationProvider,
      Provider<SecureStorage> secureStorageProvider) {
    // Both providers are kept in final fields and are read only when get runs, so constructing the
    // factory does not obtain the Application or the storage.
    this.applicationProvider = applicationProvider;
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public MobcashSessionStore get() {
    return newInstance(applicationProvider.get(), secureStorageProvider.get());
  }

  public static MobcashSessionStore_Factory create(Provider<Application> applicationProvider,
      Provider<SecureStorage> secureStorageProvider) {
    return new MobcashSessionStore_Factory(applicationProvider, secureStorageProvider);
  }

  public static MobcashSessionStore newInstance(Application application,
      SecureStorage secureStorage) {
    return new MobcashSessionStore(application, secureStorage);
  }
}
