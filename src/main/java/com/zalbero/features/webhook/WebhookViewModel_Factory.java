/*
 * Builds WebhookViewModel from a Context and SecureStorage. Each get() call draws both from their
 * own providers and passes them to newInstance, which calls the constructor; create() wraps the
 * same two providers in a new factory.
 */
package com.zalbero.features.webhook;

import android.content.Context;

import com.zalbero.core.security.SecureStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebhookViewModel_Factory implements Factory<WebhookViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  public WebhookViewModel_Factory(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider) {
    this.contextProvider = contextProvider;
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public WebhookViewModel get() {
    // Both values are resolved fresh on each call; which Context arrives is decided by the binding
    // behind contextProvider, not by this factory.
    return newInstance(contextProvider.get(), secureStorageProvider.get());
  }

  public static WebhookViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider) {
    return new WebhookViewModel_Factory(contextProvider, secureStorageProvider);
  }

  public static WebhookViewModel newInstance(Context context, SecureStorage secureStorage) {
    return new WebhookViewModel(context, secureStorage);
  }
}
