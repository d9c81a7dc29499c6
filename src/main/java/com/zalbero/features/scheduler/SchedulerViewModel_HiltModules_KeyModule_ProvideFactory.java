package com.zalbero.features.scheduler;

import dagger.internal.Factory;

/**
 * Holds no state, so create() always returns one shared instance.
 */
public final class SchedulerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SchedulerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SchedulerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder delays creating the instance until create() is first called. JVM class
   * initialisation makes that creation thread safe.
   */
  private static final class InstanceHolder {
    private static final SchedulerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SchedulerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
