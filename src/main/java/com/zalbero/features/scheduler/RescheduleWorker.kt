package com.zalbero.features.scheduler

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.zalbero.core.data.dao.ScheduleDao
import com.zalbero.core.data.entities.RepeatType
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.core.data.repository.ScheduleRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * Restores the AlarmManager alarms of all enabled USSD schedules.
 *
 * Behaviour per schedule:
 *  - nextRunAt is still in the future  → re-register the AlarmManager alarm
 *  - nextRunAt has passed, ONCE type   → mark as disabled (missed one-time)
 *  - nextRunAt has passed, repeating   → advance to the next future occurrence,
 *                                        update the DB, then register the alarm
 */
@HiltWorker
class RescheduleWorker @AssistedInject constructor(
    @Assisted private val context: Context,
    @Assisted workerParams: WorkerParameters,
    private val scheduleDao: ScheduleDao,
    private val scheduleRepository: ScheduleRepository
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "RescheduleWorker"
    }

    override suspend fun doWork(): Result {
        Log.i(TAG, "RescheduleWorker started")

        // One timestamp for the whole run, so every schedule is judged against the same instant.
        val now = System.currentTimeMillis()

        val activeSchedules = try {
            scheduleDao.getAllEnabledSchedules()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load active schedules", e)
            // Returns success, not retry, so WorkManager does not rerun this request after a
            // failed load.
            return Result.success()
        }

        Log.d(TAG, "Found ${activeSchedules.size} active schedule(s) to process")

        for (schedule in activeSchedules) {
            try {
                processSchedule(schedule, now)
            } catch (e: Exception) {
                Log.e(TAG, "Error processing schedule ${schedule.id}", e)
                // Continue with the rest.
            }
        }

        Log.i(TAG, "RescheduleWorker finished")
        return Result.success()
    }

    private suspend fun processSchedule(schedule: ScheduleEntity, now: Long) {
        // Branch order matters: a schedule still in the future keeps its alarm whatever its repeat
        // type, and a nextRunAt equal to now counts as missed.
        when {
            // ── Still in the future → just re-register the alarm ─────────
            schedule.nextRunAt > now -> {
                scheduleAlarmDirect(schedule, schedule.nextRunAt)
                Log.d(TAG, "Restored alarm for ${schedule.id} at ${schedule.nextRunAt}")
            }

            // ── Missed one-time run → disable it ─────────────────────────
            schedule.repeatType == RepeatType.ONCE -> {
                scheduleDao.setEnabled(schedule.id, false)
                Log.d(TAG, "Disabled missed one-time schedule ${schedule.id}")
            }

            // ── Missed repeating run → advance to next future occurrence ─
            else -> {
                var nextRunAt = schedule.nextRunAt
                // Advance until we find the first occurrence in the future; each step starts from
                // the previous occurrence, so the schedule keeps its time of day.
                while (nextRunAt <= now) {
                    nextRunAt = scheduleRepository.getNextRunAt(
                        schedule.copy(nextRunAt = nextRunAt), nextRunAt
                    )
                }
                // The database is updated before the alarm, so a failure while registering still
                // leaves a future nextRunAt stored.
                scheduleDao.updateNextRunAt(schedule.id, nextRunAt)
                // Re-register with the updated nextRunAt
                val updated = schedule.copy(nextRunAt = nextRunAt)
                scheduleAlarmDirect(updated, nextRunAt)
                Log.d(TAG, "Advanced repeating schedule ${schedule.id} to $nextRunAt")
            }
        }
    }

    /** The same alarm the repository sets when a schedule is saved: one broadcast slot per schedule id. */
    private fun scheduleAlarmDirect(schedule: ScheduleEntity, triggerAtMs: Long) {
        scheduleRepository.scheduleAlarm(schedule.copy(nextRunAt = triggerAtMs))
    }
}
