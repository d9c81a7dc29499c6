/*
 * Creates SmsForwarderRepository instances for dependency injection from providers of
 * SmsForwarderRuleDao, SmsForwardLogDao and SmsReceivedLogDao. get reads each provider once per
 * call in that order and hands the DAOs to newInstance, which calls the repository constructor.
 */
package com.zalbero.core.data.repository;

import com.zalbero.core.data.dao.SmsForwardLogDao;
import com.zalbero.core.data.dao.SmsForwarderRuleDao;
import com.zalbero.core.data.dao.SmsReceivedLogDao;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SmsForwarderRepository_Factory implements Factory<SmsForwarderRepository> {
  private final Provider<SmsForwarderRuleDao> ruleDaoProvider;

  private final Provider<SmsForwardLogDao> logDaoProvider;

  private final Provider<SmsReceivedLogDao> receivedLogDaoProvider;

  // The parameters follow the same order as in create, newInstance and the repository constructor:
  // the rule DAO, then the forward-log DAO, then the received-log DAO.
  public SmsForwarderRepository_Factory(Provider<SmsForwarderRuleDao> ruleDaoProvider,
      Provider<SmsForwardLogDao> logDaoProvider,
      Provider<SmsReceivedLogDao> receivedLogDaoProvider) {
    this.ruleDaoProvider = ruleDaoProvider;
    this.logDaoProvider = logDaoProvider;
    this.receivedLogDaoProvider = receivedLogDaoProvider;
  }

  @Override
  public SmsForwarderRepository get() {
    // No repository is cached here, so each call builds a fresh SmsForwarderRepository from
    // whatever the three providers return at that point.
    return newInstance(ruleDaoProvider.get(), logDaoProvider.get(), receivedLogDaoProvider.get());
  }

  public static SmsForwarderRepository_Factory create(Provider<SmsForwarderRuleDao> ruleDaoProvider,
      Provider<SmsForwardLogDao> logDaoProvider,
      Provider<SmsReceivedLogDao> receivedLogDaoProvider) {
    return new SmsForwarderRepository_Factory(ruleDaoProvider, logDaoProvider, receivedLogDaoProvider);
  }

  public static SmsForwarderRepository newInstance(SmsForwarderRuleDao ruleDao,
      SmsForwardLogDao logDao, SmsReceivedLogDao receivedLogDao) {
    return new SmsForwarderRepository(ruleDao, logDao, receivedLogDao);
  }
}
