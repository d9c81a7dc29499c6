package com.zalbero.features.registration

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.zalbero.core.data.repository.DeviceRegistrationRepository
import com.zalbero.core.data.repository.DeviceRegistrationStatus
import com.zalbero.core.data.repository.RegistrationState
import com.zalbero.core.security.SecureStorage
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@HiltViewModel
class RegistrationViewModel @Inject constructor(
    private val repository: DeviceRegistrationRepository,
    private val secureStorage: SecureStorage,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Upstream stays active 5 s after the last collector leaves, so short gaps such as rotation do
     * not restart it.
     */
    val state: StateFlow<RegistrationState> = repository.state
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = RegistrationState(),
        )

    /** Device ID from secure storage. */
    val deviceId: String
        get() = secureStorage.deviceId

    /** FCM push token — used for push notifications. */
    val pushId: String
        get() = secureStorage.fcmToken

    /** Device model info */
    val deviceModel: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Fetch FCM token then call register.
     * Skips registration if no token is available after the fetch.
     */
    fun register() {
        viewModelScope.launch {
            var pushId = secureStorage.fcmToken
            if (pushId.isBlank()) {
                // Waits for the fetch to complete, however long it takes; a failed fetch leaves the
                // token blank.
                pushId = suspendCancellableCoroutine { cont ->
                    FirebaseMessaging.getInstance().token
                        .addOnSuccessListener { token ->
                            secureStorage.fcmToken = token
                            cont.resume(token)
                        }
                        .addOnFailureListener { cont.resume("") }
                }
            }
            // With no token, nothing is registered and no error is reported.
            if (pushId.isBlank()) return@launch
            repository.register(pushId)
        }
    }

    fun resetAndRegisterNew() {
        viewModelScope.launch {
            // Storage and local state are cleared before register(). register() launches its own
            // coroutine, so this one does not wait for registration.
            secureStorage.resetRegistration(generateNewDeviceId = true)
            repository.resetLocalState()
            register()
        }
    }

    /**
     * Periodically check approval status while PENDING.
     * Polls every 30 seconds until status changes.
     */
    fun startPolling() {
        viewModelScope.launch {
            // The first check comes 30 s after the call. Each call starts its own loop, and every
            // loop ends when viewModelScope is cleared.
            delay(30_000L)
            // Reads the repository state directly rather than the stateIn copy, so polling works
            // even with no UI collectors.
            while (repository.state.value.status == DeviceRegistrationStatus.PENDING) {
                repository.pollStatus()
                delay(30_000L)
            }
        }
    }
}
