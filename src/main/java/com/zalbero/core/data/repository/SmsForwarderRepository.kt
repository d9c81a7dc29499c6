/*
 * Wraps three DAOs, for forwarding rules, forward logs and received-SMS logs, exposing Flow
 * queries as getters and suspend functions for writes. Received logs are trimmed to the last hour
 * on each insert, which matches the default window of getRecentReceivedLogs.
 */
package com.zalbero.core.data.repository

import com.zalbero.core.data.dao.SmsForwardLogDao
import com.zalbero.core.data.dao.SmsForwarderRuleDao
import com.zalbero.core.data.dao.SmsReceivedLogDao
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsForwardStatus
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.core.data.entities.SmsReceivedLogEntity

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow

@Singleton
class SmsForwarderRepository @Inject constructor(
    private val ruleDao: SmsForwarderRuleDao,
    private val logDao: SmsForwardLogDao,
    private val receivedLogDao: SmsReceivedLogDao
) {
    /**
     * Each getter calls the DAO on every access, so every read gets a new Flow.
     */
    val allRules: Flow<List<SmsForwarderRuleEntity>> get() = ruleDao.getAll()
    val enabledRules: Flow<List<SmsForwarderRuleEntity>> get() = ruleDao.getEnabled()
    val allLogs: Flow<List<SmsForwardLogEntity>> get() = logDao.getAll()
    /**
     * Only logs whose status is PENDING are emitted.
     */
    val pendingLogs: Flow<List<SmsForwardLogEntity>> get() = logDao.getByStatus(SmsForwardStatus.PENDING)

    /**
     * Returns the DAO's generated row id on insert, or the entity's own id after an update, so
     * callers get the row id either way.
     */
    suspend fun upsertRule(rule: SmsForwarderRuleEntity): Long {
        // Id 0 = insert; non-zero id = update of the existing row.
        return if (rule.id == 0L) {
            ruleDao.insert(rule)
        } else {
            ruleDao.update(rule)
            rule.id
        }
    }

    suspend fun deleteRule(rule: SmsForwarderRuleEntity) {
        ruleDao.delete(rule)
    }

    suspend fun insertLog(log: SmsForwardLogEntity): Long = logDao.insert(log)

    suspend fun updateLog(log: SmsForwardLogEntity) {
        logDao.update(log)
    }

    suspend fun clearLogs() {
        logDao.deleteAll()
    }

    suspend fun deleteLogs(ids: List<Long>) {
        logDao.deleteByIds(ids)
    }

    // Received SMS log — purges entries older than 1 hour after each insert
    fun getRecentReceivedLogs(windowMs: Long = 3_600_000L): Flow<List<SmsReceivedLogEntity>> =
        receivedLogDao.getSince(System.currentTimeMillis() - windowMs)

    suspend fun insertReceivedLog(log: SmsReceivedLogEntity) {
        receivedLogDao.insert(log)
        // 3_600_000 ms is one hour, the same as the default window in getRecentReceivedLogs; the
        // cutoff is read from the clock after the insert.
        val cutoff = System.currentTimeMillis() - 3_600_000L
        receivedLogDao.deleteOlderThan(cutoff)
    }

    suspend fun clearReceivedLogs() {
        receivedLogDao.deleteAll()
    }
}
