package com.zalbero.features.smsforwarder

import android.util.Log
import androidx.work.WorkManager
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsForwardMode
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.core.data.repository.SmsForwarderRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Runs one incoming message (SMS or captured notification) against the enabled forwarder rules.
 * Each matching rule gets a PENDING forward-log row and a [SmsForwardWorker] that sends it.
 */
@Singleton
class SmsForwardDispatcher @Inject constructor(
    private val repository: SmsForwarderRepository,
    private val workManager: WorkManager,
) {
    companion object {
        private const val TAG = "SmsForwardDispatcher"
        const val SOURCE_SMS = "SMS"
        const val SOURCE_SMS_OUT = "SMS_OUT"
        const val SOURCE_NOTIFICATION = "NOTIFICATION"

        /**
         * Source flag first; then, in FILTER mode: the sender must equal one of the comma-separated
         * senders (case-insensitive; for notifications the sender is the app package), the body
         * must contain one of the comma-separated keywords, and must contain none of the
         * not-contains keywords. A blank filter field lets everything through.
         */
        fun matches(rule: SmsForwarderRuleEntity, sender: String, body: String, source: String): Boolean {
            val sourceOn = when (source) {
                SOURCE_NOTIFICATION -> rule.srcNotification
                SOURCE_SMS_OUT -> rule.srcOutgoing
                else -> rule.srcIncoming
            }
            if (!sourceOn) return false
            if (rule.forwardMode == SmsForwardMode.ALL) return true
            val senders = keywords(rule.filterSender)
            if (senders.isNotEmpty() && senders.none { it.equals(sender.trim(), ignoreCase = true) }) return false
            val contains = keywords(rule.filterContains)
            if (contains.isNotEmpty() && contains.none { body.contains(it, ignoreCase = true) }) return false
            return keywords(rule.filterNotContains).none { body.contains(it, ignoreCase = true) }
        }

        private fun keywords(csv: String) = csv.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Returns the number of forwards queued. */
    suspend fun dispatch(sender: String, body: String, source: String, simSubscriptionId: Int = -1): Int {
        var queued = 0
        for (rule in repository.enabledRules.first()) {
            if (!matches(rule, sender, body, source)) continue
            val log = SmsForwardLogEntity(
                ruleId = rule.id,
                ruleName = rule.name,
                sender = sender,
                body = body,
                msgType = source,
                simSubscriptionId = simSubscriptionId,
            )
            val logId = repository.insertLog(log)
            workManager.enqueue(SmsForwardWorker.request(log.copy(id = logId)))
            queued++
        }
        Log.d(TAG, "$source from $sender: $queued forward(s) queued")
        return queued
    }
}
