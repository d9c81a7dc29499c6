/*
 * Keeps a WebhookUiState flow in sync with the running and cloud-connected flags exposed by
 * WebhookForegroundService, filling in values read from SecureStorage and the device's local IPv4
 * address. Two collectors started in init each rebuild the whole state when their flag changes,
 * taking the other flag's current value. The setters write to storage first and then copy only the
 * affected fields into the current state, so a later flag change rebuilds everything from storage.
 * Starting and stopping record the enabled flag in storage before calling the service.
 */
package com.zalbero.features.webhook

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.security.SecureStorage
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.NetworkInterface
import java.util.Collections
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@HiltViewModel
class WebhookViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(WebhookUiState())
    val uiState: StateFlow<WebhookUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest on a StateFlow delivers the current value at once, so the state is
            // built as soon as the view model is created.
            WebhookForegroundService.isRunning.collectLatest { isRunning ->
                updateState(isRunning, WebhookForegroundService.cloudRelayConnected.value)
            }
        }
        viewModelScope.launch {
            WebhookForegroundService.cloudRelayConnected.collectLatest { connected ->
                updateState(WebhookForegroundService.isRunning.value, connected)
            }
        }
    }

    private fun updateState(isRunning: Boolean, isCloudConnected: Boolean) {
        val ip = getLocalIpAddress()
        val port = secureStorage.webhookPort
        val token = secureStorage.apiToken
        val deviceId = secureStorage.deviceId
        val gatewayUrl = secureStorage.gatewayUrl
        
        _uiState.value = WebhookUiState(
            isRunning = isRunning,
            isCloudConnected = isCloudConnected,
            deviceId = deviceId,
            token = token,
            gatewayUrl = gatewayUrl,
            localIp = ip,
            port = port,
            localWebhookUrl = "http://$ip:$port/webhook",
            cloudWebhookUrl = "$gatewayUrl/api/trigger"
        )
    }

    fun startServer() {
        secureStorage.isServerEnabled = true
        WebhookForegroundService.start(context)
    }

    fun stopServer() {
        secureStorage.isServerEnabled = false
        WebhookForegroundService.stop(context)
    }

    fun setGatewayUrl(url: String) {
        secureStorage.gatewayUrl = url
        val state = _uiState.value
        // Reads the stored value back instead of using the argument, so the state shows whatever
        // storage returns.
        _uiState.value = state.copy(gatewayUrl = secureStorage.gatewayUrl, cloudWebhookUrl = "${secureStorage.gatewayUrl}/api/trigger")
    }

    fun setApiToken(token: String) {
        val cleaned = token.trim()
        secureStorage.apiToken = cleaned
        _uiState.value = _uiState.value.copy(token = cleaned)
        // Re-register the push token so the gateway knows about the new API token
        AamapayFirebaseMessagingService.registerPushToken(
            context, secureStorage
        )
    }

    fun regenerateToken() {
        val newToken = secureStorage.generateNewToken()
        _uiState.value = _uiState.value.copy(token = newToken)
    }

    fun updatePort(port: Int) {
        secureStorage.webhookPort = port
        // Reuses the IP found by the last updateState call rather than looking it up again.
        _uiState.value = _uiState.value.copy(port = port, localWebhookUrl = "http://${_uiState.value.localIp}:$port/webhook")
    }

    private fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return "127.0.0.1"
            // First non-loopback IPv4 address across all interfaces
            val address = Collections.list(interfaces)
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(':') == false }
            return address?.hostAddress ?: "127.0.0.1"
        } catch (e: Exception) {
            // Ignore
        }
        // Reached after any exception, falling back to the loopback address.
        return "127.0.0.1"
    }
}
