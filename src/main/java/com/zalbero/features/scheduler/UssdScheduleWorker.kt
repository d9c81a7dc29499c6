/*
 * Runs one stored schedule in the background when WorkManager starts it with a schedule id, then
 * writes the outcome back to the schedule and shows it to the user. The schedule row supplies the
 * flow id and placeholder JSON, FlowRunner turns these into a job, and the worker then reads that
 * job by id until it reaches a final status or the wait runs out. Failures that happen before a
 * job exists go through recordErrorAndNotify, which still advances a repeating schedule. Later
 * failures go through the normal finalize-and-notify path at the end of doWork.
 */
package com.zalbero.features.scheduler

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zalbero.core.data.dao.ScheduleDao
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.RepeatType
import com.zalbero.core.data.repository.FlowRepository
import com.zalbero.core.data.repository.JobRepository
import com.zalbero.core.data.repository.ScheduleRepository
import com.zalbero.core.system.ActionNotificationManager
import com.zalbero.core.ussd.FlowRunner
import com.zalbero.core.ussd.UssdQueue
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * WorkManager CoroutineWorker that executes a single scheduled USSD job.
 *
 * One instance = one scheduled execution. The worker:
 * 1. Loads the schedule and its flow template.
 * 2. Parses stored placeholder JSON (e.g. "number", "amount").
 * 3. Enqueues a job via [FlowRunner].
 * 4. Polls [JobRepository] until the job reaches a terminal status (max 120s).
 * 5. Computes the next run time and re-schedules via [ScheduleRepository],
 *    or disables a one-time schedule.
 * 6. Posts a notification with the result.
 */
@HiltWorker
class UssdScheduleWorker @AssistedInject constructor(
    @Assisted private val context: Context,
    @Assisted workerParams: WorkerParameters,
    private val scheduleDao: ScheduleDao,
    private val flowRepository: FlowRepository,
    private val jobRepository: JobRepository,
    private val flowRunner: FlowRunner,
    private val ussdQueue: UssdQueue,
    private val scheduleRepository: ScheduleRepository,
    private val actionNotificationManager: ActionNotificationManager
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val KEY_SCHEDULE_ID = "SCHEDULE_ID"
        const val CHANNEL_ID = "schedule_results"

        private const val TAG = "UssdScheduleWorker"
        /**
         * Polls are spaced by POLL_INTERVAL inside this window, so one run makes at most about 60
         * reads of the job (120000 / 2000).
         */
        private const val MAX_WAIT_MS = 120_000L
        private const val POLL_INTERVAL = 2_000L
    }

    /**
     * Every return path yields Result.success(), so WorkManager never retries this work. Problems
     * show up only in the log, the schedule row and the notification.
     */
    override suspend fun doWork(): Result {
        val scheduleId = inputData.getString(KEY_SCHEDULE_ID)
        if (scheduleId == null) {
            Log.e(TAG, "No SCHEDULE_ID provided in input data")
            // Without an id there is no row to update or name to show, so the run ends after
            // logging, with no notification.
            return Result.success()
        }

        // 1. Try to find the schedule in the database
        val schedule = try {
            scheduleDao.getById(scheduleId)
        } catch (e: Exception) {
            Log.e(TAG, "DB error loading schedule $scheduleId", e)
            // A failed schedule read is only logged, because no flow name is known for a
            // notification.
            return Result.success()
        }
        if (schedule == null) {
            Log.d(TAG, "Schedule $scheduleId not found — no-op")
            return Result.success()
        }
        if (!schedule.enabled) {
            Log.d(TAG, "Schedule $scheduleId is disabled — skipping")
            return Result.success()
        }

        // 2. Load the flow
        val flow = try {
            flowRepository.getFlowById(schedule.flowId)
        } catch (e: Exception) {
            Log.e(TAG, "DB error loading flow ${schedule.flowId}", e)
            recordErrorAndNotify(scheduleId, schedule.flowName, "Flow lookup failed: ${e.message}")
            return Result.success()
        }
        if (flow == null) {
            Log.e(TAG, "Flow ${schedule.flowId} not found for schedule $scheduleId")
            recordErrorAndNotify(scheduleId, schedule.flowName, "Flow '${schedule.flowId}' not found")
            return Result.success()
        }

        // 3. Parse placeholders from JSON
        val placeholders = parsePlaceholders(schedule.placeholdersJson)
        // Missing keys become empty strings, so a flow that needs no number or amount still runs.
        val number = placeholders["number"] ?: ""
        val amount = placeholders["amount"] ?: ""

        // 4. Enqueue the job
        val jobId = try {
            // The idempotency key joins the schedule id with the current millis, so schedule "s1"
            // run at 5000 ms gets "s1_5000". Each separate run therefore gets its own key.
            flowRunner.execute(
                flow = flow,
                number = number,
                amount = amount,
                source = JobSource.SCHEDULE,
                idempotencyKey = "${schedule.id}_${System.currentTimeMillis()}",
                interactive = false
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create job for schedule $scheduleId", e)
            recordErrorAndNotify(scheduleId, schedule.flowName, "Job creation failed: ${e.message}")
            return Result.success()
        }

        Log.d(TAG, "Job $jobId enqueued for schedule $scheduleId")

        // 5. Poll for job completion (max 120s, 2s intervals)
        var finalStatus = JobStatus.TIMEOUT
        var resultMsg = "Job timed out waiting for a result"
        // The deadline is checked before each delay, so the last read can land up to one poll
        // interval after it.
        val deadline = System.currentTimeMillis() + MAX_WAIT_MS

        while (System.currentTimeMillis() < deadline) {
            // Delaying before the first read gives the job time to progress, so the job is never
            // read right after it is enqueued.
            delay(POLL_INTERVAL)
            // A lookup error and a missing job are both treated as "still running", so the loop
            // just tries again on the next poll.
            val job = try {
                jobRepository.getJobById(jobId)
            } catch (e: Exception) {
                null
            } ?: continue

            when (job.status) {
                JobStatus.SUCCESS, JobStatus.FAILED, JobStatus.TIMEOUT, JobStatus.CANCELLED -> {
                    finalStatus = job.status
                    // A blank result message falls back to the status name, so a failed job with
                    // no message reports "FAILED".
                    resultMsg = job.resultMessage.ifBlank { job.status.name }
                    break
                }
                else -> { /* still running */ }
            }
        }

        // Only SUCCESS counts as success; TIMEOUT and CANCELLED are reported to the user as
        // failures.
        val isSuccess = finalStatus == JobStatus.SUCCESS

        // 6. Finalize the schedule
        val now = System.currentTimeMillis()
        if (schedule.repeatType != RepeatType.ONCE) {
            // Repeating schedule: compute next run and re-register alarm
            try {
                // The next run is computed from the finish time, not from the planned time, so a
                // long poll shifts it later.
                val nextRunAt = scheduleRepository.getNextRunAt(schedule, now)
                scheduleDao.updateAfterRun(scheduleId, nextRunAt, finalStatus.name, now)

                // The row is read again after the update so the alarm uses the stored nextRunAt.
                // Checking enabled keeps a schedule that was turned off during the run from being
                // re-armed.
                val updated = scheduleDao.getById(scheduleId)
                if (updated != null && updated.enabled) {
                    scheduleRepository.scheduleAlarm(updated)
                    Log.d(TAG, "Schedule $scheduleId rescheduled, nextRunAt=$nextRunAt")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to reschedule $scheduleId", e)
            }
        } else {
            // One-time schedule: mark as disabled after execution
            try {
                // A one-time schedule keeps its old nextRunAt; only the status and last run time
                // change before it is disabled.
                scheduleDao.updateAfterRun(scheduleId, schedule.nextRunAt, finalStatus.name, now)
                // Disable so it won't run again
                scheduleDao.setEnabled(scheduleId, false)
                Log.d(TAG, "One-time schedule $scheduleId disabled after execution")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to finalize one-time schedule $scheduleId", e)
            }
        }

        // 7. Notify user with the result
        sendNotification(scheduleId, schedule.flowName, isSuccess, resultMsg)

        return Result.success()
    }

    /**
     * A value that is not a JSON primitive, such as an array, makes jsonPrimitive throw and the
     * whole map falls back to empty. A number such as "amount":5 is kept as the text "5".
     */
    private fun parsePlaceholders(json: String?): Map<String, String> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val element = Json.parseToJsonElement(json)
            element.jsonObject.entries
                .associate { it.key to it.value.jsonPrimitive.content }
        } catch (e: Exception) {
            Log.w(TAG, "Could not parse placeholdersJson: $json", e)
            emptyMap()
        }
    }

    /**
     * The database step is wrapped on its own, so the user is still notified even when recording
     * the failure throws.
     */
    private suspend fun recordErrorAndNotify(scheduleId: String, name: String, msg: String) {
        try {
            // A repeating schedule moves on to its next run and its alarm is set again, so one
            // failed run does not end it; otherwise the current time is passed as nextRunAt and
            // no alarm is registered.
            val now = System.currentTimeMillis()
            val schedule = scheduleDao.getById(scheduleId)?.takeIf { it.enabled && it.repeatType != RepeatType.ONCE }
            val nextRunAt = schedule?.let { scheduleRepository.getNextRunAt(it, now) } ?: now
            scheduleDao.updateAfterRun(scheduleId, nextRunAt, "FAILED", now)
            // The alarm is built from a copy carrying the new nextRunAt, not from a fresh read as
            // in doWork.
            schedule?.let { scheduleRepository.scheduleAlarm(it.copy(nextRunAt = nextRunAt)) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to record error status", e)
        }
        sendNotification(scheduleId, name, false, msg)
    }

    /**
     * The action id is derived only from the schedule id, so every run of one schedule reports
     * under the same id. A blank schedule name is shown as "Scheduled Flow".
     */
    private fun sendNotification(
        scheduleId: String,
        scheduleName: String,
        success: Boolean,
        message: String
    ) {
        actionNotificationManager.notifyActionResult(
            actionId = "schedule_$scheduleId",
            actionTitle = scheduleName.ifBlank { "Scheduled Flow" },
            sourceLabel = "Schedule",
            isSuccess = success,
            statusLabel = if (success) "Completed" else "Failed",
            message = message
        )
    }
}
