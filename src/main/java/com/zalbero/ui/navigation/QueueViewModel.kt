/*
 * Exposes the USSD queue, the name of the current job, all schedules and the pending SMS forward
 * logs to the UI as StateFlows. Schedule toggles and deletions update the database row and the
 * matching alarm through the repository in one coroutine each.
 */
package com.zalbero.ui.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.data.dao.ScheduleDao
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.repository.ScheduleRepository
import com.zalbero.core.data.repository.SmsForwarderRepository
import com.zalbero.core.ussd.QueueEntry
import com.zalbero.core.ussd.UssdQueue
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class QueueViewModel @Inject constructor(
    private val ussdQueue: UssdQueue,
    private val scheduleDao: ScheduleDao,
    private val scheduleRepository: ScheduleRepository,
    private val smsForwarderRepository: SmsForwarderRepository,
) : ViewModel() {

    /**
     * Each flow stays shared while collected and for 5 seconds after the last collector leaves, so
     * a brief configuration change does not restart the upstream; until the first emission the UI
     * sees the empty list or null given here.
     */
    val queueEntries: StateFlow<List<QueueEntry>> = ussdQueue.queueEntries
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val currentJobName: StateFlow<String?> = ussdQueue.currentJobName
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val schedules: StateFlow<List<ScheduleEntity>> = scheduleDao.getAllSchedules()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val pendingSmsLogs: StateFlow<List<SmsForwardLogEntity>> =
        smsForwarderRepository.pendingLogs
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The new state is the inverse of the passed snapshot's flag, not a value read back from the
     * database; for enabled = false the row becomes true and the alarm is set.
     */
    fun toggleScheduleEnabled(schedule: ScheduleEntity): Job = viewModelScope.launch {
        val newEnabled = !schedule.enabled
        scheduleDao.setEnabled(schedule.id, newEnabled)
        if (newEnabled) {
            // A copy with enabled = true is passed so the alarm is built from the new state rather
            // than from the snapshot's old false value.
            scheduleRepository.scheduleAlarm(schedule.copy(enabled = true))
        } else {
            scheduleRepository.cancelAlarm(schedule.id)
        }
    }

    fun deleteSchedule(schedule: ScheduleEntity): Job = viewModelScope.launch {
        // The alarm is cancelled by id before the row is deleted, so the alarm is cancelled even
        // if the later delete throws.
        scheduleRepository.cancelAlarm(schedule.id)
        scheduleDao.delete(schedule)
    }
}
