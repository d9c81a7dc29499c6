/*
 * Supplies SuspectedTriggerRepository objects for dependency injection from a single Context
 * provider. get reads the Context on each call and passes it to newInstance, which calls the
 * repository constructor.
 */
package com.zalbero.core.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SuspectedTriggerRepository_Factory implements Factory<SuspectedTriggerRepository> {
  private final Provider<Context> contextProvider;

  public SuspectedTriggerRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SuspectedTriggerRepository get() {
    return newInstance(contextProvider.get());
  }

  public static SuspectedTriggerRepository_Factory create(Provider<Context> contextProvider) {
    return new SuspectedTriggerRepository_Factory(contextProvider);
  }

  // Callers that already hold a Context can build the repository here without going through a
  // provider.
  public static SuspectedTriggerRepository newInstance(Context context) {
    return new SuspectedTriggerRepository(context);
  }
}
