package com.zalbero;

import com.zalbero.core.security.SecureStorage;
import com.zalbero.features.webhook.AamapayTaskSync;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Writes SecureStorage and AamapayTaskSync into MainActivity's fields. The fields are assigned
 * directly from this package, so they cannot be private in MainActivity.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<AamapayTaskSync> taskSyncProvider;

  public MainActivity_MembersInjector(Provider<SecureStorage> secureStorageProvider,
      Provider<AamapayTaskSync> taskSyncProvider) {
    this.secureStorageProvider = secureStorageProvider;
    this.taskSyncProvider = taskSyncProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<SecureStorage> secureStorageProvider, Provider<AamapayTaskSync> taskSyncProvider) {
    return new MainActivity_MembersInjector(secureStorageProvider, taskSyncProvider);
  }

  /**
   * Each call asks both providers again. Whether that returns the same object or a new one depends
   * on the bindings' scope, not on this class.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectSecureStorage(instance, secureStorageProvider.get());
    injectTaskSync(instance, taskSyncProvider.get());
  }

  /**
   * Static so that a subclass injector can reuse the assignment without holding providers.
   */
  public static void injectSecureStorage(MainActivity instance, SecureStorage secureStorage) {
    instance.secureStorage = secureStorage;
  }

  public static void injectTaskSync(MainActivity instance, AamapayTaskSync taskSync) {
    instance.taskSync = taskSync;
  }
}
