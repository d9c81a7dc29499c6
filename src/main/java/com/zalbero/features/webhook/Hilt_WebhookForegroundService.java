package com.zalbero.features.webhook;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of WebhookForegroundService. Its fields are injected from ServiceC in onCreate, before the
 * subclass's own onCreate body runs.
 */
public abstract class Hilt_WebhookForegroundService extends android.app.Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((WebhookForegroundService_GeneratedInjector) generatedComponent()).injectWebhookForegroundService(UnsafeCasts.<WebhookForegroundService>unsafeCast(this));
    }
  }
}
