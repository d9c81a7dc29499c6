/*
 * Registers TestViewModel with Hilt's view-model lookup through two Dagger modules. BindsModule
 * puts the instance into the ViewModel map under the class key. KeyModule adds the same class key
 * to the key set, which marks the class as a Hilt view model.
 */
package com.zalbero.features.test;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TestViewModel_HiltModules {
  /**
   * The private constructor keeps this class a holder for the two nested modules, not something to
   * instantiate.
   */
  private TestViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TestViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TestViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TestViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
