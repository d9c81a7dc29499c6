package com.zalbero.features.webhook

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.R
import com.zalbero.ui.components.AamapayHeaderCard
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.ColorFailed
import com.zalbero.ui.theme.ColorSuccess
import com.zalbero.ui.theme.LocalIsDarkTheme

/**
 * Local webhook server screen: start/stop, the URLs and credentials a caller needs, a ready cURL
 * request, and an advanced section for port, gateway URL and API token.
 */
@Composable
fun WebhookScreen(
    onBack: () -> Unit,
    viewModel: WebhookViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val showAdvanced = remember { mutableStateOf(false) }

    // The cloud trigger is the public entry point; the gateway forwards it to this device.
    val curlCommand = buildString {
        append("curl -X POST \"${state.cloudWebhookUrl}\" \\\n")
        append("  -H \"Authorization: Bearer ${state.token}\" \\\n")
        append("  -H \"X-Device-ID: ${state.deviceId}\" \\\n")
        append("  -H \"Content-Type: application/json\" \\\n")
        append("  -d '{\"jobId\":\"<optional_id>\",\"flow\":\"evc\",\"number\":\"<number>\",\"amount\":\"<amount>\",")
        append("\"reference\":\"<optional_ref>\",\"callback_url\":\"<optional_https_url>\"}'")
    }

    Scaffold(
        topBar = {
            AamapayHeaderCard(
                title = "Webhook",
                subtitle = stringResource(if (state.isRunning) R.string.webhook_server_running else R.string.webhook_server_stopped),
                onBack = onBack
            ) {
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
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── Status and start/stop ──
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(if (state.isRunning) R.string.webhook_server_running else R.string.webhook_server_stopped),
                        fontWeight = FontWeight.Bold,
                        color = if (state.isRunning) ColorSuccess else ColorFailed
                    )
                    Text(
                        if (state.isCloudConnected) "Cloud relay: connected" else "Cloud relay: not connected",
                        fontSize = 12.sp
                    )
                    Button(
                        onClick = { if (state.isRunning) viewModel.stopServer() else viewModel.startServer() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = if (state.isRunning) ColorFailed else AamaBluePrimary)
                    ) {
                        Text(stringResource(if (state.isRunning) R.string.btn_stop_server else R.string.btn_start_server))
                    }
                }
            }

            // ── Addresses and credentials ──
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    WebhookCopyRow(stringResource(R.string.webhook_url_label), state.localWebhookUrl, clipboard, context)
                    WebhookCopyRow("Cloud URL", state.cloudWebhookUrl, clipboard, context)
                    WebhookCopyRow("Device ID", state.deviceId, clipboard, context)
                    WebhookCopyRow(stringResource(R.string.webhook_token_label), state.token, clipboard, context)
                    TextButton(onClick = { viewModel.regenerateToken() }) {
                        Text(stringResource(R.string.btn_regenerate))
                    }
                }
            }

            // ── cURL request ──
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Box {
                    WebhookCurlCardContent(
                        curlDark = LocalIsDarkTheme.current,
                        clipboard = clipboard,
                        context = context,
                        curlCommand = curlCommand
                    )
                }
            }

            // ── Advanced: port, gateway URL, API token ──
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showAdvanced.value = !showAdvanced.value },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Advanced", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Spacer(Modifier.weight(1f))
                        WebhookAdvancedToggleIcon(showAdvanced)
                    }
                    if (showAdvanced.value) {
                        WebhookAdvancedFields(state, viewModel)
                    }
                }
            }
        }
    }
}

/** Port, gateway URL and API token fields, each saved with its own button. */
@Composable
private fun WebhookAdvancedFields(state: WebhookUiState, viewModel: WebhookViewModel) {
    var port by remember(state.port) { mutableStateOf(state.port.toString()) }
    var gatewayUrl by remember(state.gatewayUrl) { mutableStateOf(state.gatewayUrl) }
    var apiToken by remember(state.token) { mutableStateOf(state.token) }

    OutlinedTextField(
        value = port,
        onValueChange = { port = it.filter(Char::isDigit) },
        label = { Text(stringResource(R.string.webhook_port_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    TextButton(onClick = { port.toIntOrNull()?.takeIf { it in 1..65535 }?.let(viewModel::updatePort) }) { Text("Save port") }
    OutlinedTextField(
        value = gatewayUrl,
        onValueChange = { gatewayUrl = it },
        label = { Text("Gateway URL") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    TextButton(onClick = { viewModel.setGatewayUrl(gatewayUrl) }) { Text("Save gateway URL") }
    OutlinedTextField(
        value = apiToken,
        onValueChange = { apiToken = it },
        label = { Text(stringResource(R.string.webhook_token_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    TextButton(onClick = { viewModel.setApiToken(apiToken) }) { Text("Save API token") }
}

/** A labelled monospace value with a copy button. */
@Composable
private fun WebhookCopyRow(label: String, value: String, clipboard: ClipboardManager, context: Context) {
    Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        IconButton(onClick = { webhookScreenCopy(clipboard, context, value, label) }, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.btn_copy), modifier = Modifier.size(14.dp))
        }
    }
}
