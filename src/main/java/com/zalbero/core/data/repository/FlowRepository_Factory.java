/*
 * Supplies FlowRepository objects for dependency injection by wrapping a single FlowDao provider.
 * get asks that provider for a DAO on each call and passes it through newInstance to the
 * repository constructor.
 */
package com.zalbero.core.data.repository;

import com.zalbero.core.data.dao.FlowDao;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class FlowRepository_Factory implements Factory<FlowRepository> {
  private final Provider<FlowDao> daoProvider;

  public FlowRepository_Factory(Provider<FlowDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public FlowRepository get() {
    return newInstance(daoProvider.get());
  }

  public static FlowRepository_Factory create(Provider<FlowDao> daoProvider) {
    return new FlowRepository_Factory(daoProvider);
  }

  // Callers that already have a FlowDao can build the repository here without a provider.
  public static FlowRepository newInstance(FlowDao dao) {
    return new FlowRepository(dao);
  }
}
