/*
 * Exposes the stored schedules and flow templates as lifecycle-scoped StateFlows, and handles
 * saving, toggling and deleting schedules. Each change writes to the schedule DAO and then arms or
 * cancels the matching alarm through the schedule repository. Every change runs in its own
 * coroutine on viewModelScope.
 */
package com.zalbero.features.scheduler

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.data.dao.ScheduleDao
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.RepeatType
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.core.data.repository.FlowRepository
import com.zalbero.core.data.repository.ScheduleRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

@HiltViewModel
class SchedulerViewModel @Inject constructor(
    private val scheduleDao:      ScheduleDao,
    private val flowRepository:   FlowRepository,
    private val scheduleRepository: ScheduleRepository
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the query running for five seconds after the last collector
     * leaves, so a brief resubscription reuses it. Collectors see an empty list until the first
     * emission.
     */
    val schedules: StateFlow<List<ScheduleEntity>> = scheduleDao
        .getAllSchedules()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val flows: StateFlow<List<FlowTemplateEntity>> = flowRepository
        .getAllFlows()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each call without an id gets a fresh UUID, so it creates a new schedule. Passing an existing
     * id hands that id to upsert instead.
     */
    fun save(
        id:             String           = UUID.randomUUID().toString(),
        flowId:         String,
        flowName:       String,
        number:         String,
        amount:         String,
        subscriptionId: Int,
        nextRunAt:      Long,
        repeatType:     RepeatType,
        repeatConfig:   String           = ""
    ) = viewModelScope.launch {
        // Number and amount are kept as one JSON object string, for example
        // {"number":"123","amount":"50"}.
        val jsonParams = Json.encodeToString(mapOf("number" to number, "amount" to amount))
        val entity = ScheduleEntity(
            id             = id,
            flowId         = flowId,
            flowName       = flowName,
            subscriptionId = subscriptionId,
            nextRunAt      = nextRunAt,
            repeatType     = repeatType,
            repeatConfig   = repeatConfig,
            placeholdersJson = jsonParams,
            enabled        = true
        )
        // The row is written before the alarm is scheduled, and a saved schedule always starts
        // enabled.
        scheduleDao.upsert(entity)
        scheduleRepository.scheduleAlarm(entity)
    }

    fun toggleEnabled(schedule: ScheduleEntity) = viewModelScope.launch {
        // Flips the state held by the passed snapshot. If it was disabled, an alarm is armed from
        // a copy marked enabled. Otherwise the alarm is cancelled.
        scheduleDao.setEnabled(schedule.id, !schedule.enabled)
        if (!schedule.enabled) scheduleRepository.scheduleAlarm(schedule.copy(enabled = true))
        else scheduleRepository.cancelAlarm(schedule.id)
    }

    fun delete(schedule: ScheduleEntity) = viewModelScope.launch {
        // The alarm is cancelled before the row is removed.
        scheduleRepository.cancelAlarm(schedule.id)
        scheduleDao.delete(schedule)
    }

    /**
     * Reads the DAO directly rather than the flows, so it must be called from a coroutine.
     */
    suspend fun getById(id: String) = scheduleDao.getById(id)
}
