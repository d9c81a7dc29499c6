package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsForwardStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface SmsForwardLogDao {
    @Insert
    suspend fun insert(log: SmsForwardLogEntity): Long

    @Update
    suspend fun update(log: SmsForwardLogEntity)

    /**
     * Capped at the 200 newest rows. Older rows stay in the table but are not emitted.
     */
    @Query("SELECT * FROM sms_forward_log ORDER BY createdAt DESC LIMIT 200")
    fun getAll(): Flow<List<SmsForwardLogEntity>>

    @Query("SELECT * FROM sms_forward_log WHERE status = :status ORDER BY createdAt DESC LIMIT 100")
    fun getByStatus(status: SmsForwardStatus): Flow<List<SmsForwardLogEntity>>

    @Query("DELETE FROM sms_forward_log")
    suspend fun deleteAll()

    /**
     * An empty ids list deletes nothing.
     */
    @Query("DELETE FROM sms_forward_log WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
