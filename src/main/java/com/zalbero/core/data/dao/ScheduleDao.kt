package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalbero.core.data.entities.ScheduleEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ScheduleDao {
    @Query("SELECT * FROM schedules ORDER BY createdAt DESC")
    fun getAllSchedules(): Flow<List<ScheduleEntity>>

    /**
     * Soonest first. Disabled schedules are left out.
     */
    @Query("SELECT * FROM schedules WHERE enabled = 1 ORDER BY nextRunAt ASC")
    suspend fun getActiveSchedules(): List<ScheduleEntity>

    @Query("SELECT * FROM schedules WHERE enabled = 1")
    suspend fun getAllEnabledSchedules(): List<ScheduleEntity>

    @Query("SELECT * FROM schedules WHERE id = :id")
    suspend fun getById(id: String): ScheduleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(schedule: ScheduleEntity)

    @Query("UPDATE schedules SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: String, enabled: Boolean)

    /**
     * Also clears isRunning, so rescheduling releases a schedule left marked as running.
     */
    @Query("UPDATE schedules SET nextRunAt = :nextRunAt, isRunning = 0 WHERE id = :id")
    suspend fun updateNextRunAt(id: String, nextRunAt: Long)

    /**
     * Records the run and clears isRunning in one statement.
     */
    @Query("UPDATE schedules SET lastRunAt = :lastRunAt, lastJobStatus = :lastStatus, nextRunAt = :nextRunAt, isRunning = 0 WHERE id = :id")
    suspend fun updateAfterRun(id: String, nextRunAt: Long, lastStatus: String, lastRunAt: Long)

    @Delete
    suspend fun delete(schedule: ScheduleEntity)
}
