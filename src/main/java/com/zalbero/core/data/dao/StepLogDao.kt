package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalbero.core.data.entities.StepLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StepLogDao {
    @Query("SELECT * FROM step_logs WHERE jobId = :jobId ORDER BY stepIndex ASC")
    fun getStepLogsForJob(jobId: String): Flow<List<StepLogEntity>>

    /**
     * One-shot read of the same query, for callers that need a list now rather than a Flow.
     */
    @Query("SELECT * FROM step_logs WHERE jobId = :jobId ORDER BY stepIndex ASC")
    suspend fun getStepLogsForJobOnce(jobId: String): List<StepLogEntity>

    /**
     * Overwrites any row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(stepLog: StepLogEntity)

    @Query("DELETE FROM step_logs WHERE jobId = :jobId")
    suspend fun deleteAllForJob(jobId: String)
}
