/*
 * Builds SetupViewModel for Dagger from a single SecureStorage provider. get() resolves the
 * provider and passes the result to newInstance, which calls the constructor, while create wraps a
 * provider in a new factory.
 */
package com.zalbero.ui.setup;

import com.zalbero.core.security.SecureStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SetupViewModel_Factory implements Factory<SetupViewModel> {
  private final Provider<SecureStorage> secureStorageProvider;

  public SetupViewModel_Factory(Provider<SecureStorage> secureStorageProvider) {
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public SetupViewModel get() {
    // Each call resolves the provider again and returns a fresh view model.
    return newInstance(secureStorageProvider.get());
  }

  public static SetupViewModel_Factory create(Provider<SecureStorage> secureStorageProvider) {
    return new SetupViewModel_Factory(secureStorageProvider);
  }

  public static SetupViewModel newInstance(SecureStorage secureStorage) {
    return new SetupViewModel(secureStorage);
  }
}
