package com.zalbero.features.registration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.core.data.repository.DeviceRegistrationStatus
import com.zalbero.ui.components.AamapayHeaderCard
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.ColorFailed
import com.zalbero.ui.theme.ColorPending
import com.zalbero.ui.theme.ColorSuccess

/**
 * Registers this device with the gateway and follows the admin's decision: register, pending
 * (polled), approved, rejected, and reset with a new device id.
 */
@Composable
fun RegistrationScreen(
    onNavigateBack: () -> Unit,
    viewModel: RegistrationViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    // Read on every state change, so a reset shows the new device id.
    val deviceId = viewModel.deviceId
    val pushId = viewModel.pushId

    // Poll for the admin's decision while the registration waits for approval.
    LaunchedEffect(state.status) {
        if (state.status == DeviceRegistrationStatus.PENDING) viewModel.startPolling()
    }

    Scaffold(
        topBar = {
            AamapayHeaderCard(title = "Register Device", subtitle = "Gateway approval", onBack = onNavigateBack) {
            }
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(brush = liquidGlassScreenBrush())
                .padding(paddingValues)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    RegistrationInfoLine("Device ID", deviceId)
                    RegistrationInfoLine("Push ID", pushId.ifBlank { "Fetching push ID..." })
                    RegistrationInfoLine("Model", viewModel.deviceModel)
                }
            }

            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        state.status.name,
                        fontWeight = FontWeight.Bold,
                        color = when (state.status) {
                            DeviceRegistrationStatus.ACTIVE -> ColorSuccess
                            DeviceRegistrationStatus.PENDING -> ColorPending
                            DeviceRegistrationStatus.REJECTED, DeviceRegistrationStatus.ERROR -> ColorFailed
                            DeviceRegistrationStatus.UNREGISTERED -> MaterialTheme.colorScheme.onSurface
                        }
                    )
                    if (state.message.isNotBlank()) Text(state.message, fontSize = 13.sp)
                    if (state.isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    when (state.status) {
                        DeviceRegistrationStatus.UNREGISTERED, DeviceRegistrationStatus.ERROR -> Button(
                            onClick = { viewModel.register() },
                            enabled = !state.isLoading,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = AamaBluePrimary)
                        ) { Text("Register device") }
                        else -> OutlinedButton(
                            onClick = { viewModel.resetAndRegisterNew() },
                            enabled = !state.isLoading,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Reset and register a new ID") }
                    }
                }
            }
        }
    }
}

@Composable
private fun RegistrationInfoLine(label: String, value: String) {
    Column {
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}
