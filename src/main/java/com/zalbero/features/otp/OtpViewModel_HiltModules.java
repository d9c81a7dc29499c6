package com.zalbero.features.otp;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OtpViewModel_HiltModules {
  private OtpViewModel_HiltModules() {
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
    @LazyClassKey(OtpViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(OtpViewModel vm);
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
    @LazyClassKey(OtpViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
