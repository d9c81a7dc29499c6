package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalbero.core.data.entities.FlowTemplateEntity
import kotlinx.coroutines.flow.Flow

// ── DAOs ──────────────────────────────────────────────────────────────────────

@Dao
interface FlowDao {
    /**
     * Sorted by name. The name lookup below ignores case, so "Balance" and "balance" find the same
     * flow.
     */
    @Query("SELECT * FROM flow_templates ORDER BY name ASC")
    fun getAllFlows(): Flow<List<FlowTemplateEntity>>

    @Query("SELECT * FROM flow_templates WHERE id = :id")
    suspend fun getFlowById(id: String): FlowTemplateEntity?

    @Query("SELECT * FROM flow_templates WHERE name = :name COLLATE NOCASE LIMIT 1")
    suspend fun getFlowByName(name: String): FlowTemplateEntity?

    @Query("SELECT COUNT(*) FROM flow_templates")
    suspend fun count(): Int

    /**
     * On an id conflict the whole row is replaced, so every column must be supplied, not only the
     * changed ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(flow: FlowTemplateEntity)

    @Delete
    suspend fun delete(flow: FlowTemplateEntity)
}
