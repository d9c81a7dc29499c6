package com.zalbero.features.notifications

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.work.WorkManager
import com.zalbero.core.data.AppDatabase
import com.zalbero.core.data.entities.NotificationLogEntity
import com.zalbero.core.data.repository.SmsForwarderRepository
import com.zalbero.features.smsforwarder.SmsForwardDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val TAG = "NotificationCatcher"
private const val SOURCE_NOTIFICATION = "NOTIFICATION"

/**
 * All durations are in milliseconds. Dedup tracking is capped at 200 entries.
 */
private const val CALL_COOLDOWN_MS = 60_000L
private const val SAME_SIG_COOLDOWN_MS = 300_000L   // 5 min
private const val RAPID_DUP_MS = 4_000L
private const val MAX_DEDUP_ENTRIES = 200

/**
 * Captures posted notifications of other apps: each one (after the dedupe below) is written to the
 * notification log and fed to the forwarder rules that take notifications, with the app package as
 * sender and "title: text" as body.
 *
 * Dedupe: the same notification key re-posted within [RAPID_DUP_MS] (progress updates), the same
 * app/title/text within [SAME_SIG_COOLDOWN_MS], and call notifications more than once per app per
 * [CALL_COOLDOWN_MS] are dropped. Each table keeps at most [MAX_DEDUP_ENTRIES] entries.
 */
class NotificationCatcherService : NotificationListenerService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lastByKey = DedupTable()
    private val lastBySignature = DedupTable()
    private val lastCallByPackage = DedupTable()

    // Not a Hilt component: the same database instance the app graph provides.
    private val db by lazy { AppDatabase.getInstance(applicationContext) }
    private val dispatcher by lazy {
        SmsForwardDispatcher(
            SmsForwarderRepository(db.smsForwarderRuleDao(), db.smsForwardLogDao(), db.smsReceivedLogDao()),
            WorkManager.getInstance(applicationContext)
        )
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null || sbn.packageName == packageName) return
        val notification = sbn.notification ?: return
        val extras = notification.extras
        val title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty().trim()
        val text = (extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras?.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty().trim()
        if (title.isEmpty() && text.isEmpty()) return

        val now = System.currentTimeMillis()
        if (isDuplicate(sbn, notification, "${sbn.packageName}|$title|$text", now)) {
            Log.d(TAG, "Duplicate notification from ${sbn.packageName} dropped")
            return
        }

        val appLabel = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        }.getOrDefault(sbn.packageName)
        scope.launch {
            try {
                db.notificationLogDao().insert(
                    NotificationLogEntity(
                        packageName = sbn.packageName,
                        appLabel = appLabel,
                        title = title,
                        body = text,
                        channelId = notification.channelId.orEmpty()
                    )
                )
                val body = if (title.isEmpty()) text else "$title: $text"
                dispatcher.dispatch(sbn.packageName, body, SOURCE_NOTIFICATION)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to record notification from ${sbn.packageName}", e)
            }
        }
    }

    @Synchronized
    private fun isDuplicate(sbn: StatusBarNotification, n: Notification, signature: String, now: Long): Boolean {
        // Every post of a key refreshes its time, so a stream of updates stays suppressed.
        val lastKey = lastByKey.put(sbn.key, now)
        if (lastKey != null && now - lastKey < RAPID_DUP_MS) return true
        if (n.category == Notification.CATEGORY_CALL) {
            val lastCall = lastCallByPackage[sbn.packageName]
            if (lastCall != null && now - lastCall < CALL_COOLDOWN_MS) return true
            lastCallByPackage[sbn.packageName] = now
        }
        val lastSig = lastBySignature[signature]
        if (lastSig != null && now - lastSig < SAME_SIG_COOLDOWN_MS) return true
        lastBySignature[signature] = now
        return false
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Insertion-ordered map that drops its oldest entry beyond [MAX_DEDUP_ENTRIES]. */
    private class DedupTable : LinkedHashMap<String, Long>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean =
            size > MAX_DEDUP_ENTRIES
    }
}
