/*
 * Renders an OTP screen with two tabs: a check tab that shows balance, loading and error state
 * from OtpViewModel alongside a payment form, and a docs tab that builds example requests from the
 * gateway URL, device ID and token the same view model returns. OtpScreen collects the view
 * model's state flows and owns the selected tab index. It passes plain values down, so neither tab
 * collects flows itself. The check tab holds the form's fields in its own remembered state and
 * gives OtpCheckForm a value and change-callback pair for each one.
 */
package com.zalbero.features.otp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.ui.components.liquidGlassScreenBrush

@Composable
fun OtpScreen(
    onBack: () -> Unit = {},
    initialTab: Int = 0,
    viewModel: OtpViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // collectAsState recomposes the screen whenever a flow emits. The current values go to
    // OtpCheckTab as parameters, so the check tab always renders the latest snapshot.
    val balance by viewModel.balance.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    // The state is keyed on initialTab, so a new initialTab from the caller resets the selection.
    // coerceIn clamps it to the two tabs: 5 becomes 1 and -1 becomes 0. This keeps TabRow's
    // selectedTabIndex valid and always matches a branch of the when below, which has no else.
    var selectedTab by remember(initialTab) { mutableIntStateOf(initialTab.coerceIn(0, 1)) }

    // The transparent container lets the Column's brush background show through. The zero insets
    // mean Scaffold adds no system-bar padding beyond what the top bar takes.
    Scaffold(
        topBar = {
            Text("OTP", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(liquidGlassScreenBrush())
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TabRow(
                selectedTabIndex = selectedTab,
                containerColor = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.primary
            ) {
                // Each tab's selected flag and click handler use the same index it sets, 0 here
                // and 1 below, and the when branches dispatch on these same values.
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = { Text("OTP Check") },
                    icon = { Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp)) }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = { Text("API Docs") },
                    icon = { Icon(Icons.Default.Code, contentDescription = null, modifier = Modifier.size(18.dp)) }
                )
            }

            // Only the chosen tab is composed. Switching away disposes the other tab's remembered
            // state, so text typed into the check form is lost after visiting API Docs and coming
            // back.
            when (selectedTab) {
                0 -> OtpCheckTab(
                    context = context,
                    viewModel = viewModel,
                    balance = balance,
                    loading = loading,
                    error = error
                )
                1 -> OtpDocsTab(viewModel = viewModel)
            }
        }
    }
}

@Composable
private fun OtpCheckTab(
    context: Context,
    viewModel: OtpViewModel,
    balance: OtpBalanceState,
    loading: Boolean,
    error: String?
) {
    // The form fields start empty, with paymentMethod defaulting to "EVC+". They live here rather
    // than in the view model, so they survive recomposition but not leaving this tab.
    var amount by remember { mutableStateOf("") }
    var sendingNumber by remember { mutableStateOf("") }
    var paymentMethod by remember { mutableStateOf("EVC+") }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The items are ordered so the balance block comes first, then the form, then the sessions
        // card.
        item {
            OtpCheckBalance(balance, loading, viewModel, error)
        }

        item {
            OtpCheckForm(
                viewModel = viewModel,
                context = context,
                amount = amount,
                onAmountChange = { amount = it },
                sendingNumber = sendingNumber,
                onSendingNumberChange = { sendingNumber = it },
                paymentMethod = paymentMethod,
                onPaymentMethodChange = { paymentMethod = it }
            )
        }

        // This card shows only fixed heading and description text and lists no sessions.
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Recent OTP Sessions", style = MaterialTheme.typography.titleSmall)
                    Text("Pending OTP purchase sessions. Send SMS to complete payment.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
private fun OtpDocsTab(viewModel: OtpViewModel) {
    val context = LocalContext.current
    // These are plain getter calls rather than collected flows. The snippet is rebuilt from
    // whatever they return each time OtpDocsTab recomposes.
    val gatewayUrl = viewModel.getGatewayUrl()
    val deviceId = viewModel.getDeviceId()
    val apiToken = viewModel.getApiToken()

    // Each line but the last ends with the Kotlin escape for a backslash followed by a newline,
    // giving shell line continuations. The device ID and token are substituted directly, while
    // recipient and code stay as angle-bracket placeholders for the reader to fill in.
    val curlSnippet = buildString {
        append("curl -X POST \"$gatewayUrl/api/otp/send\" \\\n")
        append("  -H \"Authorization: Bearer $apiToken\" \\\n")
        append("  -H \"X-Device-ID: $deviceId\" \\\n")
        append("  -H \"Content-Type: application/json\" \\\n")
        append("  -d '{\n")
        append("    \"recipient\": \"<otp_phone_number>\",\n")
        append("    \"otp_code\": \"<6_digit_code>\"\n")
        append("  }'")
    }

    // A fixed sample response body that doesn't come from any network call.
    val responseSnippet = buildString {
        append("{\n")
        append("  \"success\": true,\n")
        append("  \"messageId\": \"msg_abc123\",\n")
        append("  \"status\": \"queued\"\n")
        append("}")
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text("API Documentation", style = MaterialTheme.typography.titleMedium)
        }

        item {
            // OtpDocsCurl receives the context along with the assembled command text.
            OtpDocsCurl(context, curlSnippet)
        }

        item {
            OtpDocsResponse(responseSnippet)
        }

        // The balance endpoint is described in text only, and no curl snippet is built for it.
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Balance API", style = MaterialTheme.typography.titleSmall)
                    Text("GET /api/otp/balance", style = MaterialTheme.typography.bodySmall)
                    Text("Returns project balance. Same auth headers as above.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // This item lists three header forms as monospaced text, one per line.
        item {
            Text("Allowed Auth Patterns:", style = MaterialTheme.typography.titleSmall)
            Text("  Bearer: Authorization: Bearer <jwt>", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            Text("  API Key: X-API-KEY: <key>", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            Text("  Device: X-Device-ID: <id>", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        }
    }
}
