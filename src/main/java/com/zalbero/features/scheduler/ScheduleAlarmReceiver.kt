/*
 * Turns a schedule alarm broadcast into background work. onReceive checks the action and the
 * schedule id extra, then enqueues a one-time UssdScheduleWorker carrying that id under the same
 * key and tagged with it. Any exception while enqueuing is logged and swallowed, so the receiver
 * returns normally.
 */
package com.zalbero.features.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class ScheduleAlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Only this action is handled; any other action is logged and dropped.
         */
        const val ACTION_SCHEDULE_ALARM = "com.zalbero.SCHEDULE_ALARM"
        /**
         * The same key names the intent extra and the worker's input data entry.
         */
        const val EXTRA_SCHEDULE_ID     = "SCHEDULE_ID"
        private const val TAG = "ScheduleAlarmReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // ── Guard: only handle our own action ──────────────────────────
        if (intent.action != ACTION_SCHEDULE_ALARM) {
            Log.w(TAG, "Unexpected action: ${intent.action}")
            return
        }

        val scheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID)
        // Both a missing and a blank id stop here, so no work is enqueued.
        if (scheduleId.isNullOrBlank()) {
            Log.e(TAG, "Received alarm without SCHEDULE_ID extra — ignoring")
            return
        }

        Log.d(TAG, "Alarm fired for scheduleId=$scheduleId — enqueuing UssdScheduleWorker")

        try {
            val inputData = Data.Builder()
                .putString(EXTRA_SCHEDULE_ID, scheduleId)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(UssdScheduleWorker::class.java)
                .setInputData(inputData)
                .addTag("schedule_$scheduleId")
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue UssdScheduleWorker for schedule $scheduleId", e)
        }
    }
}
