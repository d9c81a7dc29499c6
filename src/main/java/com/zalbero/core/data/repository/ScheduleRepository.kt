package com.zalbero.core.data.repository

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.zalbero.core.data.dao.ScheduleDao
import com.zalbero.core.data.entities.RepeatType
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.features.scheduler.ScheduleAlarmReceiver

import java.util.Calendar

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Single source of truth for schedules.
 * Responsible for DB operations, AlarmManager scheduling/cancellation,
 * and recurrence advancement.
 */
@Singleton
class ScheduleRepository @Inject constructor(
    private val scheduleDao: ScheduleDao,
    private val flowRepository: FlowRepository,
    private val context: Application
) {
    // AlarmManager is resolved on each access via the context.
    private val alarmManager: AlarmManager
        get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    val allSchedules: Flow<List<ScheduleEntity>>
        get() = scheduleDao.getAllSchedules()

    // --- Database Operations ---

    suspend fun getAllEnabledSchedules(): List<ScheduleEntity> = scheduleDao.getAllEnabledSchedules()

    suspend fun getScheduleById(id: String): ScheduleEntity? = scheduleDao.getById(id)

    /**
     * Persists the schedule without touching the alarm system.
     * Callers must call [scheduleAlarm] separately when the schedule should actually run.
     */
    suspend fun upsert(schedule: ScheduleEntity) {
        scheduleDao.upsert(schedule)
    }

    /**
     * Cancels the alarm and deletes the schedule from the database.
     */
    suspend fun delete(scheduleId: String) {
        // Cancelling needs only the id, so it runs even when no row exists, and the row lookup
        // afterwards can then be a no-op.
        cancelAlarm(scheduleId)
        scheduleDao.getById(scheduleId)?.let { scheduleDao.delete(it) }
    }

    /**
     * Enables or disables a schedule. When disabling, the pending alarm is cancelled.
     * Callers are responsible for calling [scheduleAlarm] when re-enabling.
     */
    suspend fun setEnabled(scheduleId: String, enabled: Boolean) {
        scheduleDao.setEnabled(scheduleId, enabled)
        // Enabling only flips the stored flag. No alarm is set here, so a re-enabled schedule
        // stays silent until scheduleAlarm is called.
        if (!enabled) cancelAlarm(scheduleId)
    }

    // --- Alarm Management ---

    /**
     * Schedules an exact alarm for [entity]'s next run time.
     * PI flags: FLAG_UPDATE_CURRENT ensures the PendingIntent is refreshed when the
     * schedule parameters change; FLAG_IMMUTABLE is required on API 31+.
     *
     * On API 31+, exact alarms require the SCHEDULE_EXACT_ALARM permission. If
     * [AlarmManager.canScheduleExactAlarms] reports it is missing, a warning is logged and an
     * inexact alarm is set instead.
     */
    fun scheduleAlarm(entity: ScheduleEntity) {
        val triggerAtMs = entity.nextRunAt

        // API 31+ guard: warn if exact-alarm permission has not been granted.
        val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        if (!exactAllowed) {
            android.util.Log.w(
                "ScheduleRepository",
                "SCHEDULE_EXACT_ALARM not granted — alarm for schedule ${entity.id} " +
                "is inexact. Direct the user to App Settings > Alarms & Reminders."
            )
        }

        val pendingIntent = buildPendingIntent(entity.id)

        // RTC_WAKEUP takes wall-clock epoch ms and wakes the device, and AllowWhileIdle lets it
        // fire during Doze. A trigger time already in the past fires as soon as possible. Without
        // the exact-alarm permission the platform refuses an exact alarm, so it is set inexact.
        if (exactAllowed) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
        }
        android.util.Log.d("ScheduleRepository", "Alarm set for schedule ${entity.id} at $triggerAtMs")
    }

    /**
     * Cancels a previously set alarm. Safe to call even if no alarm exists.
     */
    fun cancelAlarm(scheduleId: String) {
        try {
            // The PendingIntent is rebuilt with the same request code, action and component as in
            // scheduleAlarm. Extras are not part of the match, so this targets the alarm set for
            // the same id.
            alarmManager.cancel(buildPendingIntent(scheduleId))
            android.util.Log.d("ScheduleRepository", "Alarm cancelled for schedule $scheduleId")
        } catch (e: Exception) {
            android.util.Log.e("ScheduleRepository", "Failed to cancel alarm for $scheduleId", e)
        }
    }

    // --- Recurrence calculation ---

    /**
     * Returns the absolute epoch time (ms) for the next run of [entity].
     *
     * @param fromTime The reference point (usually now). Calculations advance from this point.
     */
    fun getNextRunAt(entity: ScheduleEntity, fromTime: Long = System.currentTimeMillis()): Long {
        return when (entity.repeatType) {
            // fromTime is ignored, and the stored time comes back unchanged.
            RepeatType.ONCE -> entity.nextRunAt

            // Adds a fixed 24 h to fromTime, not to nextRunAt. When the local clock changes by an
            // hour, the wall-clock time shifts too. Example: fromTime 1,000 gives 86,401,000.
            RepeatType.DAILY -> fromTime + 24L * 60 * 60 * 1000

            RepeatType.WEEKLY -> {
                // Read the target day-of-week from repeatConfig JSON: {"dayOfWeek": 2}
                // (Calendar.MONDAY = 2). Falls back to Monday if not set.
                val targetDow = parseRepeatConfigInt(entity.repeatConfig, "dayOfWeek", Calendar.MONDAY)

                val cal = Calendar.getInstance()
                cal.timeInMillis = fromTime

                // Advance to the next occurrence of targetDow that is strictly after fromTime.
                cal.add(Calendar.DAY_OF_MONTH, 1)
                // Because one day is already added, a schedule whose target is today's weekday
                // moves a full week ahead. For days 1..7 the total step is 1 to 7 days.
                while (cal.get(Calendar.DAY_OF_WEEK) != targetDow) {
                    cal.add(Calendar.DAY_OF_MONTH, 1)
                }

                // Restore the original hour/minute so the user's chosen time is preserved.
                val original = Calendar.getInstance().also { it.timeInMillis = entity.nextRunAt }
                // Hour and minute come from nextRunAt in the default time zone. The result falls
                // on a later calendar day, so any time of day still lands after fromTime.
                cal.set(Calendar.HOUR_OF_DAY, original.get(Calendar.HOUR_OF_DAY))
                cal.set(Calendar.MINUTE, original.get(Calendar.MINUTE))
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)

                cal.timeInMillis
            }

            RepeatType.INTERVAL -> {
                // Read interval in hours from repeatConfig JSON: {"intervalHours": 6}
                val intervalHours = parseRepeatConfigInt(entity.repeatConfig, "intervalHours", 24)
                // The Int is widened by 60L before multiplying, so large hour values do not
                // overflow Int. Example: 6 gives 21,600,000 ms.
                fromTime + intervalHours * 60L * 60 * 1000
            }
        }
    }

    // --- Private helpers ---

    private fun buildPendingIntent(scheduleId: String): PendingIntent {
        val intent = Intent(context, ScheduleAlarmReceiver::class.java).apply {
            action = "com.zalbero.SCHEDULE_ALARM"
            putExtra("SCHEDULE_ID", scheduleId)
        }
        // The request code comes from the id, so each schedule maps to one broadcast slot.
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing slot, so no second entry is
        // created.
        return PendingIntent.getBroadcast(
            context,
            scheduleId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Safely extracts an integer value from a JSON repeatConfig string.
     * Returns [default] silently on blank input, and logs a warning on parse error.
     */
    private fun parseRepeatConfigInt(json: String?, key: String, default: Int): Int {
        if (json.isNullOrBlank()) return default
        return try {
            // Accepts both 6 and "6". A missing key yields default, and a non-integer value throws
            // and is caught below.
            Json.parseToJsonElement(json).jsonObject[key]?.jsonPrimitive?.content?.toInt()
                ?: default
        } catch (e: Exception) {
            android.util.Log.w(
                "ScheduleRepository",
                "Failed to parse '$key' from repeatConfig: $json",
                e
            )
            default
        }
    }
}
