/*
 * Builds the dashboard's UI state from several repositories, the webhook service and secure
 * storage. Repository flows become StateFlows that collect only while observed, while the day's
 * success count, device status and refresh flags are private mutable flows the ViewModel sets
 * itself. The count loads once at construction and again on refresh(). refresh() also waits for a
 * device status fetch.
 */
package com.zalbero.features.dashboard

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.repository.DeviceRegistrationRepository
import com.zalbero.core.data.repository.FlowRepository
import com.zalbero.core.data.repository.JobRepository
import com.zalbero.core.data.repository.RegistrationState
import com.zalbero.core.data.repository.SmsForwarderRepository
import com.zalbero.core.security.SecureStorage
import com.zalbero.features.webhook.WebhookForegroundService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DashboardViewModel @Inject constructor(
    private val jobRepository: JobRepository,
    private val flowRepository: FlowRepository,
    private val smsForwarderRepository: SmsForwarderRepository,
    private val deviceRegistrationRepository: DeviceRegistrationRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    /**
     * The upstream runs only while the UI observes it, and stays active 5000 ms after the last
     * observer leaves, so a quick configuration change does not restart the query. It shows an
     * empty list until the first emission.
     */
    val recentJobs: StateFlow<List<JobEntity>> = jobRepository.getRecentJobs(5)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * take(5) keeps the first five logs in the repository's emission order, or fewer if fewer
     * exist.
     */
    val recentSmsLogs: StateFlow<List<SmsForwardLogEntity>> = smsForwarderRepository.allLogs
        .map { it.take(5) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val flowsCount: StateFlow<Int> = flowRepository.getAllFlows()
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Only enabled rules count: three rules with two enabled gives 2.
     */
    val smsRulesCount: StateFlow<Int> = smsForwarderRepository.allRules
        .map { rules -> rules.count { it.isEnabled } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val registrationState: StateFlow<RegistrationState> = deviceRegistrationRepository.state

    /**
     * These come from the service's shared state, not from this ViewModel, so they follow the
     * service whether or not a dashboard is open.
     */
    val isWebhookRunning: StateFlow<Boolean> = WebhookForegroundService.isRunning
    val isCloudConnected: StateFlow<Boolean> = WebhookForegroundService.cloudRelayConnected
    val isDarkMode: StateFlow<Boolean> = secureStorage.darkModeFlow

    /**
     * This starts at 0 and changes only when a loadStats query returns.
     */
    private val _todaySuccess = MutableStateFlow(0)
    val todaySuccess: StateFlow<Int> = _todaySuccess.asStateFlow()

    // Device status check state
    private val _deviceStatus = MutableStateFlow<String?>(null)
    /**
     * The status stays null until the first status check completes.
     */
    val deviceStatus: StateFlow<String?> = _deviceStatus.asStateFlow()

    private val _statusChecking = MutableStateFlow(false)
    val statusChecking: StateFlow<Boolean> = _statusChecking.asStateFlow()

    // Refresh state
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    init {
        loadStats()
    }

    /**
     * These are read from storage on each access and are not observable, so a change does not
     * reach the UI until something reads them again.
     */
    val hasFcmToken: Boolean get() = secureStorage.fcmToken.isNotBlank()
    val hasApiToken: Boolean get() = secureStorage.apiToken.isNotBlank()
    val deviceModel: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun toggleDarkMode() {
        secureStorage.toggleDarkMode()
    }

    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            loadStats()
            checkDeviceStatusInternal()
            _isRefreshing.value = false
        }
    }

    /**
     * The call returns right after launching its query. Overlapping calls each write their result,
     * so the last one to finish wins.
     */
    fun loadStats() {
        viewModelScope.launch {
            _todaySuccess.value = jobRepository.countTodaySuccess()
        }
    }

    /**
     * This function suspends so that refresh keeps its flag set until the fetched status has been
     * stored.
     */
    private suspend fun checkDeviceStatusInternal() {
        _statusChecking.value = true
        val status = deviceRegistrationRepository.fetchDeviceStatus()
        _deviceStatus.value = status
        _statusChecking.value = false
    }
}
