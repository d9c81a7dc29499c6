package com.zalbero.features.smsforwarder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of SmsBroadcastReceiver. The first onReceive injects its fields from SingletonC; the
 * subclass calls super.onReceive before using them.
 */
public abstract class Hilt_SmsBroadcastReceiver extends BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((SmsBroadcastReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectSmsBroadcastReceiver(UnsafeCasts.<SmsBroadcastReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}
