package com.zalbero.features.smsforwarder;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SmsForwarderViewModel_HiltModules {
  private SmsForwarderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the view model to the ViewModel map, keyed by class without forcing that class to load
     * up front.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SmsForwarderViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SmsForwarderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Registers the class in a key set. Only the key matters, and the value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(SmsForwarderViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
