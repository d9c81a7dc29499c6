package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.zalbero.core.data.entities.SmsReceivedLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SmsReceivedLogDao {
    /**
     * Plain insert: a primary-key conflict aborts instead of replacing.
     */
    @Insert
    suspend fun insert(log: SmsReceivedLogEntity)

    @Query("SELECT * FROM sms_received_log WHERE receivedAtMs >= :sinceMs ORDER BY receivedAtMs DESC")
    fun getSince(sinceMs: Long): Flow<List<SmsReceivedLogEntity>>

    /**
     * Rows exactly at cutoffMs are kept.
     */
    @Query("DELETE FROM sms_received_log WHERE receivedAtMs < :cutoffMs")
    suspend fun deleteOlderThan(cutoffMs: Long)

    @Query("DELETE FROM sms_received_log")
    suspend fun deleteAll()
}
