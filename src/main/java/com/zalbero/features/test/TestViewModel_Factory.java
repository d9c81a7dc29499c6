/*
 * Builds TestViewModel instances from four dependencies: the flow runner, the flow and job
 * repositories, and the USSD session bridge. The factory keeps one Provider per dependency. Each
 * get() call resolves all four and passes them to the static newInstance, which calls the
 * constructor in the same order. create() is a static alternative to the constructor that takes
 * the same providers.
 */
package com.zalbero.features.test;

import com.zalbero.core.data.repository.FlowRepository;
import com.zalbero.core.data.repository.JobRepository;
import com.zalbero.core.ussd.FlowRunner;
import com.zalbero.core.ussd.UssdSessionBridge;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TestViewModel_Factory implements Factory<TestViewModel> {
  private final Provider<FlowRunner> flowRunnerProvider;

  private final Provider<FlowRepository> flowRepositoryProvider;

  private final Provider<JobRepository> jobRepositoryProvider;

  private final Provider<UssdSessionBridge> bridgeProvider;

  public TestViewModel_Factory(Provider<FlowRunner> flowRunnerProvider,
      Provider<FlowRepository> flowRepositoryProvider,
      Provider<JobRepository> jobRepositoryProvider, Provider<UssdSessionBridge> bridgeProvider) {
    this.flowRunnerProvider = flowRunnerProvider;
    this.flowRepositoryProvider = flowRepositoryProvider;
    this.jobRepositoryProvider = jobRepositoryProvider;
    this.bridgeProvider = bridgeProvider;
  }

  @Override
  public TestViewModel get() {
    // Every call asks all four providers again and caches nothing here, so whether two view models
    // share a dependency depends on how that provider is bound.
    return newInstance(flowRunnerProvider.get(), flowRepositoryProvider.get(), jobRepositoryProvider.get(), bridgeProvider.get());
  }

  public static TestViewModel_Factory create(Provider<FlowRunner> flowRunnerProvider,
      Provider<FlowRepository> flowRepositoryProvider,
      Provider<JobRepository> jobRepositoryProvider, Provider<UssdSessionBridge> bridgeProvider) {
    return new TestViewModel_Factory(flowRunnerProvider, flowRepositoryProvider, jobRepositoryProvider, bridgeProvider);
  }

  /**
   * Lets code that already holds the dependencies build the view model without providers; the
   * argument order mirrors the TestViewModel constructor.
   */
  public static TestViewModel newInstance(FlowRunner flowRunner, FlowRepository flowRepository,
      JobRepository jobRepository, UssdSessionBridge bridge) {
    return new TestViewModel(flowRunner, flowRepository, jobRepository, bridge);
  }
}
