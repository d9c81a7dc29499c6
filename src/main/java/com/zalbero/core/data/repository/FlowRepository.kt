package com.zalbero.core.data.repository

import com.zalbero.core.data.dao.FlowDao
import com.zalbero.core.data.entities.FlowTemplateEntity
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * One shared instance per injection component.
 */
@Singleton
class FlowRepository @Inject constructor(
    private val dao: FlowDao,
) {
    fun getAllFlows(): Flow<List<FlowTemplateEntity>> = dao.getAllFlows()
    suspend fun getFlowById(id: String): FlowTemplateEntity? = dao.getFlowById(id)
    suspend fun getFlowByName(name: String): FlowTemplateEntity? = dao.getFlowByName(name)
    suspend fun save(flow: FlowTemplateEntity) { dao.upsert(flow) }
    suspend fun delete(flow: FlowTemplateEntity) { dao.delete(flow) }
    /**
     * Random UUID string; save never assigns an id, so callers set this on the flow before saving.
     */
    fun newId(): String = UUID.randomUUID().toString()

    suspend fun count(): Int = dao.count()
}
