package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SmsForwarderRuleDao {
    @Query("SELECT * FROM sms_forwarder_rules ORDER BY createdAt ASC")
    fun getAll(): Flow<List<SmsForwarderRuleEntity>>

    @Query("SELECT * FROM sms_forwarder_rules WHERE enabled = 1")
    fun getEnabled(): Flow<List<SmsForwarderRuleEntity>>

    @Query("SELECT * FROM sms_forwarder_rules WHERE id = :id")
    suspend fun getById(id: Long): SmsForwarderRuleEntity?

    @Insert
    suspend fun insert(rule: SmsForwarderRuleEntity): Long

    /**
     * Update and delete match by primary key. A rule whose id is not stored changes nothing.
     */
    @Update
    suspend fun update(rule: SmsForwarderRuleEntity)

    @Delete
    suspend fun delete(rule: SmsForwarderRuleEntity)

    /**
     * Deletes by id without loading the entity first.
     */
    @Query("DELETE FROM sms_forwarder_rules WHERE id = :id")
    suspend fun deleteById(id: Long)
}
