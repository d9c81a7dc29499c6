package com.zalbero.features.webhook

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

private const val TAG = "TaskPollingWorker"

@HiltWorker
class TaskPollingWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted workerParams: WorkerParameters,
    private val taskSync: AamapayTaskSync
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        Log.i(TAG, "Executing periodic task polling & online heartbeat")
        return try {
            // Success is reported only when this call returns without throwing.
            taskSync.fetchAndExecutePendingTasks()
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Error in TaskPollingWorker: ${e.message}", e)
            // Any exception makes WorkManager rerun this work later under its backoff policy.
            Result.retry()
        }
    }
}
