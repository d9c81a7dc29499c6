package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.zalbero.core.data.entities.NotificationLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationLogDao {
    /**
     * Returns the new row id. A primary-key conflict throws instead of replacing.
     */
    @Insert
    suspend fun insert(log: NotificationLogEntity): Long

    @Query("SELECT * FROM notification_log WHERE receivedAtMs >= :sinceMs ORDER BY receivedAtMs DESC")
    fun getSince(sinceMs: Long): Flow<List<NotificationLogEntity>>

    @Query("SELECT * FROM notification_log ORDER BY receivedAtMs DESC")
    suspend fun getAllOnce(): List<NotificationLogEntity>

    /**
     * Strictly older: rows exactly at beforeMs are kept.
     */
    @Query("DELETE FROM notification_log WHERE receivedAtMs < :beforeMs")
    suspend fun deleteOlderThan(beforeMs: Long)

    @Query("DELETE FROM notification_log")
    suspend fun deleteAll()
}
