package com.zalbero.features.flows;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FlowViewModel_HiltModules {
  private FlowViewModel_HiltModules() {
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
    @LazyClassKey(FlowViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FlowViewModel vm);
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
    @LazyClassKey(FlowViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
