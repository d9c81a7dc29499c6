package com.zalbero.features.webhook;

import dagger.internal.Factory;

public final class WebhookViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WebhookViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // A single shared instance serves every caller, since the factory holds no state; the holder
    // class defers creating it until first use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WebhookViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final WebhookViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WebhookViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
