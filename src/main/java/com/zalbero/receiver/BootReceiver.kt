/*
 * Reacts to the two boot broadcasts by reading the stored server-enabled flag and, when it is set,
 * starting the webhook foreground service with its start action, then enqueuing a one-time
 * reschedule job through WorkManager. The two steps sit in separate try blocks, so an exception in
 * the first is logged and the second still runs. Any other action is logged and dropped before
 * either step.
 */
package com.zalbero.receiver

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalbero.core.security.SecureStorage
import com.zalbero.features.scheduler.RescheduleWorker
import com.zalbero.features.webhook.WebhookForegroundService

/**
 * BootReceiver
 *
 * Handles:
 *   android.intent.action.BOOT_COMPLETED
 *   android.intent.action.LOCKED_BOOT_COMPLETED
 *
 * Responsibilities on boot:
 * 1. Auto-start [WebhookForegroundService] if the server was left enabled (SecureStorage.isServerEnabled).
 * 2. Enqueue [RescheduleWorker].
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"

        // SharedPreferences
        const val PREFS_BOOT     = "boot_prefs"
        const val KEY_AUTO_START = "auto_start"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Both the direct-boot (locked) and the normal completion broadcast are accepted, and each
        // delivery that passes this check runs both steps below again.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            Log.w(TAG, "Ignoring unexpected action: $action")
            return
        }

        Log.i(TAG, "Boot completed — action=$action")

        // 1 ── Auto-start webhook foreground service ──────────────────────
        try {
            // The server-enabled setting WebhookViewModel writes when the server is started/stopped.
            val autoStart = SecureStorage(context.applicationContext as Application).isServerEnabled

            if (autoStart) {
                Log.i(TAG, "auto_start=true — starting WebhookForegroundService")
                val svcIntent = Intent(context, WebhookForegroundService::class.java).apply {
                    this.action = "com.zalbero.webhook.ACTION_START"
                }
                // startForegroundService obliges the started service to call startForeground
                // shortly after; if the system refuses the start here, the exception lands in the
                // catch below.
                context.startForegroundService(svcIntent)
            } else {
                Log.d(TAG, "auto_start=false — skipping service start")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start WebhookForegroundService on boot", e)
        }

        // 2 ── Enqueue RescheduleWorker ───────────────────────────────────
        try {
            // Plain enqueue is not unique, so every accepted boot broadcast adds another request;
            // the tag lets these requests be looked up or cancelled together.
            val rescheduleWork = OneTimeWorkRequest.Builder(RescheduleWorker::class.java)
                .addTag("boot_reschedule")
                .build()
            WorkManager.getInstance(context).enqueue(rescheduleWork)
            Log.i(TAG, "RescheduleWorker enqueued")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue RescheduleWorker", e)
        }
    }
}
