package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface JobDao {
    @Query("SELECT * FROM jobs ORDER BY createdAt DESC")
    fun getAllJobs(): Flow<List<JobEntity>>

    /**
     * Newest first, with the row count capped at limit.
     */
    @Query("SELECT * FROM jobs ORDER BY createdAt DESC LIMIT :limit")
    fun getRecentJobs(limit: Int): Flow<List<JobEntity>>

    @Query("SELECT * FROM jobs WHERE id = :id")
    suspend fun getJobById(id: String): JobEntity?

    @Query("SELECT * FROM jobs WHERE externalRef = :reference LIMIT 1")
    suspend fun getJobByReference(reference: String): JobEntity?

    @Query("SELECT * FROM jobs WHERE status = :status ORDER BY createdAt ASC")
    fun getJobsByStatus(status: JobStatus): Flow<List<JobEntity>>

    @Query("SELECT * FROM jobs WHERE source = :source ORDER BY createdAt DESC")
    fun getJobsBySource(source: JobSource): Flow<List<JobEntity>>

    /**
     * REPLACE overwrites an existing job with the same primary key in full.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(job: JobEntity)

    /**
     * Changes only these columns and leaves the rest of the row as stored. An unknown id updates
     * nothing.
     */
    @Query("UPDATE jobs SET status = :status, startedAt = :startedAt WHERE id = :id")
    suspend fun updateJobStarted(id: String, status: JobStatus, startedAt: Long)

    @Query("UPDATE jobs SET status = :status, resultMessage = :resultMessage, finishedAt = :finishedAt WHERE id = :id")
    suspend fun updateJobResult(id: String, status: JobStatus, resultMessage: String, finishedAt: Long)

    /**
     * Counts jobs in a status that finished at or after since. For example, passing the start of
     * today counts today's finishes.
     */
    @Query("SELECT COUNT(*) FROM jobs WHERE status = :status AND finishedAt >= :since")
    suspend fun countByStatusSince(status: JobStatus, since: Long): Int

    @Query("SELECT COUNT(*) FROM jobs")
    suspend fun countAll(): Int
}
