package com.zalbero.features.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.data.dao.StepLogDao
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsReceivedLogEntity
import com.zalbero.core.data.entities.StepLogEntity
import com.zalbero.core.data.repository.JobRepository
import com.zalbero.core.data.repository.SmsForwarderRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class HistoryViewModel @Inject constructor(
    private val jobRepository: JobRepository,
    private val stepLogDao: StepLogDao,
    private val smsForwarderRepository: SmsForwarderRepository
) : ViewModel() {

    private val _statusFilter = MutableStateFlow<JobStatus?>(null)
    private val _sourceFilter = MutableStateFlow<JobSource?>(null)
    private val _isRefreshing = MutableStateFlow(false)

    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Recomputes whenever jobs or either filter changes, and a null filter lets every job through.
     * Sharing stops 5 seconds after the last subscriber leaves, so a brief resubscribe keeps the
     * upstream running. An empty HistoryUiState is shown until the first emission.
     */
    val uiState: StateFlow<HistoryUiState> = combine(
        jobRepository.getAllJobs(),
        _statusFilter,
        _sourceFilter
    ) { jobs, statusFilter, sourceFilter ->
        val filtered = jobs
            .filter { statusFilter == null || it.status == statusFilter }
            .filter { sourceFilter == null || it.source == sourceFilter }
        HistoryUiState(
            jobs = filtered,
            statusFilter = statusFilter,
            sourceFilter = sourceFilter
        )
    }
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HistoryUiState())

    /**
     * Passing null clears that filter.
     */
    fun setStatusFilter(status: JobStatus?) { _statusFilter.value = status }
    fun setSourceFilter(source: JobSource?) { _sourceFilter.value = source }

    /**
     * Nothing is reloaded here; this only toggles the indicator for 600 ms.
     */
    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            // The flows update on their own; only show the indicator briefly.
            delay(600)
            _isRefreshing.value = false
        }
    }

    fun getStepLogs(jobId: String): Flow<List<StepLogEntity>> =
        stepLogDao.getStepLogsForJob(jobId)

    /** The job with [jobId] as stored, or null; follows its status while it runs. */
    fun getJob(jobId: String): Flow<JobEntity?> =
        jobRepository.getAllJobs().map { jobs -> jobs.firstOrNull { it.id == jobId } }

    /** SMS forward log for the SMS tab. */
    val smsLogs: StateFlow<List<SmsForwardLogEntity>> = smsForwarderRepository.allLogs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Received SMS of the last hour for the SMS Log tab. */
    val receivedSms: StateFlow<List<SmsReceivedLogEntity>> = smsForwarderRepository.getRecentReceivedLogs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
