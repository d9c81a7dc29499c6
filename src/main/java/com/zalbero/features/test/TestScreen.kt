/*
 * Builds a Compose screen for picking a stored flow, filling in the phone number and amount that
 * flow needs, starting a run and watching its trace. State comes from TestViewModel's uiState and
 * FlowViewModel's flows, both collected as Compose state. User edits and the run button feed back
 * through the view model's setters and runFlow, and the screen redraws from the new uiState. The
 * paste button reads the clipboard through pastePhoneFromClipboard, which checks the clipboard
 * app-op first and raises a settings dialog through a shared MutableState flag. logLineColor picks
 * each trace line's color from its bracketed prefix.
 */
package com.zalbero.features.test

import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.features.flows.FlowViewModel
import com.zalbero.ui.components.AamapayHeaderCard
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush
import com.zalbero.ui.theme.AamaBlueLight
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.LocalIsDarkTheme

/**
 * flowId preselects a flow only while nothing is selected yet, so a blank default leaves the
 * choice to the first loaded flow; both view models come from Hilt, so the screen shares whatever
 * instances that scope provides.
 */
@Composable
fun TestScreen(
    flowId: String = "",
    onNavigateBack: () -> Unit,
    viewModel: TestViewModel = hiltViewModel(),
    flowViewModel: FlowViewModel = hiltViewModel()
) {
    // Every new emission of uiState or flows recomposes the screen, and all of the derived values
    // below are recomputed from these two snapshots.
    val uiState by viewModel.uiState.collectAsState()
    val flows by flowViewModel.flows.collectAsState()
    // The list state is hoisted here so the auto-scroll effect and the LazyColumn drive the same
    // scroll position.
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val isDarkTheme = LocalIsDarkTheme.current
    val accentBlue = if (isDarkTheme) AamaBlueLight else AamaBluePrimary
    // A remembered flag rather than local state, because the non-composable paste helper must be
    // able to open the dialog by setting it.
    val showClipboardPermissionDialog = remember { mutableStateOf(false) }

    // Initialize selected flow if prop is passed or when flows load
    LaunchedEffect(flowId, flows) {
        // The effect restarts whenever flowId or the flow list changes, and both branches only act
        // while no flow is selected, so a user's later pick is never overwritten. With flowId
        // blank and flows arriving as [a, b], flow a is selected; with flowId "x", it is set even
        // before the flows have loaded.
        if (flowId.isNotBlank() && uiState.selectedFlowId.isBlank()) {
            viewModel.setFlowId(flowId)
        } else if (uiState.selectedFlowId.isBlank() && flows.isNotEmpty()) {
            viewModel.setFlowId(flows.first().id)
        }
    }

    // Auto-scroll logs when updated
    LaunchedEffect(uiState.logLines.size) {
        // Keyed on the line count, so it fires once per appended batch; the guard is needed
        // because lastIndex is -1 for an empty list.
        if (uiState.logLines.isNotEmpty()) {
            listState.animateScrollToItem(uiState.logLines.lastIndex)
        }
    }

    // This is null when the selected id has no match in the current list, for example before flows
    // load, and that alone keeps the run button disabled.
    val selectedFlow = flows.firstOrNull { it.id == uiState.selectedFlowId }
    // Keyed on selectedFlow, so the requirement checks run again only when the chosen flow
    // changes, not on every keystroke.
    val needsNumber = remember(selectedFlow) { TestViewModel.requiresNumber(selectedFlow) }
    val needsAmount = remember(selectedFlow) { TestViewModel.requiresAmount(selectedFlow) }
    // A run needs no run in progress, a resolved flow, and every field the flow requires to be
    // non-blank. Example: needsNumber true with number "" gives false, and needsAmount false
    // ignores the amount entirely.
    val canRun = !uiState.isRunning && selectedFlow != null &&
        (!needsNumber || uiState.number.isNotBlank()) &&
        (!needsAmount || uiState.amount.isNotBlank())

    // Only shown while the flag is true; confirming, cancelling or dismissing each clear it, so
    // the dialog never stays open after any choice.
    if (showClipboardPermissionDialog.value) {
        AlertDialog(
            onDismissRequest = { showClipboardPermissionDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showClipboardPermissionDialog.value = false
                        // Open this app's settings page so clipboard access can be allowed
                        try {
                            // Opens the system app-details page for this package so the user can
                            // re-allow clipboard access. NEW_TASK is added because the start goes
                            // through a plain Context, and any failure to start it is ignored
                            // after the dialog has already closed.
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.parse("package:" + context.packageName)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            )
                        } catch (_: Exception) {
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AamaBluePrimary)
                ) {
                    Text("Open Settings")
                }
            },
            dismissButton = {
                TextButton(onClick = { showClipboardPermissionDialog.value = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Clipboard Access Blocked") },
            text = { Text("Clipboard access is blocked for this app. Allow it in the app settings to paste numbers.") }
        )
    }

    // The Scaffold is transparent with zero insets, so the gradient brush and padding applied on
    // the inner Column are what fill the screen.
    Scaffold(
        topBar = {
            AamapayHeaderCard(
                title = "Try Flow",
                subtitle = "Run USSD Flow & Live Trace",
                onBack = onNavigateBack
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
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ── Section 1: Inputs & Selection ──
            LiquidGlassCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                accentTint = accentBlue,
                elevation = 6.dp
            ) {
                // The fields inside the card are stacked with a fixed 12dp gap, and the fields
                // that do not apply are left out of the layout rather than hidden.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                Text(
                    text = "Select USSD Flow to Run:",
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    color = accentBlue
                )

                // A choice here goes through the same setFlowId as the initial-selection effect,
                // which then changes needsNumber and needsAmount for the fields below.
                FlowDropdown(
                    selectedFlowId = uiState.selectedFlowId,
                    flows = flows,
                    onSelect = viewModel::setFlowId,
                    modifier = Modifier.fillMaxWidth()
                )

                // The number field exists only for flows that need it, and its Paste action routes
                // through the clipboard helper instead of editing the text directly.
                if (needsNumber) {
                    OutlinedTextField(
                        value = uiState.number,
                        onValueChange = viewModel::setNumber,
                        label = { Text("Phone Number (e.g. 03001234567)", fontSize = 12.sp) },
                        placeholder = { Text("03001234567", fontSize = 12.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = aamaBlueTextFieldColors(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                        trailingIcon = {
                            TextButton(
                                onClick = {
                                    pastePhoneFromClipboard(
                                        context,
                                        viewModel,
                                        showClipboardPermissionDialog
                                    )
                                },
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                            ) {
                                Text("Paste", fontSize = 11.sp, color = AamaBlueLight)
                            }
                        }
                    )
                }

                // Shown only when the selected flow needs an amount; whatever is typed goes
                // straight to setAmount, and the only check here is canRun's non-blank test.
                if (needsAmount) {
                    OutlinedTextField(
                        value = uiState.amount,
                        onValueChange = viewModel::setAmount,
                        label = { Text("Amount (PKR)", fontSize = 12.sp) },
                        placeholder = { Text("100", fontSize = 12.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = aamaBlueTextFieldColors(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Because canRun is false while isRunning is true, the button cannot start a
                // second run during one; the running branch swaps the icon for a spinner.
                Button(
                    onClick = viewModel::runFlow,
                    enabled = canRun,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AamaBluePrimary,
                        disabledContainerColor = AamaBluePrimary.copy(alpha = 0.45f)
                    ),
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (uiState.isRunning) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Running Flow…", fontWeight = FontWeight.Bold)
                    } else {
                        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Run Test Flow", fontWeight = FontWeight.Bold)
                    }
                }
            }
            }

            // This card appears only for the duration of a run and shows an indeterminate bar,
            // since no progress value is read from the state.
            if (uiState.isRunning) {
                // Progress bar
                LiquidGlassCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    accentTint = accentBlue,
                    elevation = 3.dp
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Executing USSD Flow...", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = accentBlue)
                    }
                }
            }

            // The trace panel's colors are picked from the theme once per recomposition and shared
            // by the header, the list background and the empty-state text.
            val traceBg = if (isDarkTheme) Color(0xFF0D1520) else Color(0xFFF3F7FE)
            val traceHeaderBg = if (isDarkTheme) Color(0xFF141E2E) else Color(0xFFE4EEFC)
            val traceEmptyText = if (isDarkTheme) Color(0xFF8B949E) else Color(0xFF5A6B82)

            // ── Section 2: Execution Live Trace Log ──
            LiquidGlassCard(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                accentTint = accentBlue,
                elevation = 4.dp
            ) {
                // The card above takes weight 1, so the trace panel fills whatever height the
                // inputs leave, and the list inside takes the rest after the header row.
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(traceHeaderBg)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Live Traces Log:",
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp
                        )
                    }

                    // Log list
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(traceBg)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The placeholder is a single item added only for an empty log; the items
                        // call below then adds nothing, so the two never show together.
                        if (uiState.logLines.isEmpty()) {
                            item {
                                Text(
                                    text = "No execution logs recorded yet.\nRun a flow to trace step-by-step execution.",
                                    color = traceEmptyText,
                                    fontSize = 10.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }

                        // Items are positional with no keys, which matches an append-only log;
                        // each line's color comes from its prefix.
                        items(uiState.logLines) { line ->
                            val color = logLineColor(line, isDarkTheme)
                            Text(
                                text = line,
                                color = color,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 10.sp,
                                lineHeight = 14.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads the first clipboard item as text, keeps only digits and '+', and stores the result as the
 * number. The app-op check comes first so a blocked clipboard opens the settings dialog instead of
 * a toast. Example: "+92 300-1234567" becomes "+923001234567", while "abc" has no digits, so the
 * trimmed "abc" is stored unchanged.
 */
private fun pastePhoneFromClipboard(
    context: Context,
    viewModel: TestViewModel,
    showClipboardPermissionDialog: MutableState<Boolean>
) {
    // A blocked op returns early here, so no clipboard read is attempted at all in that case.
    if (isClipboardBlocked(context)) {
        showClipboardPermissionDialog.value = true
        return
    }
    try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Without a primary clip the user sees "Clipboard is empty" and the number is left as it
        // was.
        if (!cm.hasPrimaryClip()) {
            Toast.makeText(context, "Clipboard is empty", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the first item is read; a missing clip, zero items or null text all collapse to "",
        // which the blank check below rejects.
        val text = (cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(context) ?: "").toString().trim()
        if (text.isBlank()) {
            Toast.makeText(context, "Clipboard does not contain text", Toast.LENGTH_SHORT).show()
            return
        }
        // ifBlank falls back to the trimmed raw text when filtering strips everything, so
        // non-numeric content still reaches the field.
        val cleaned = text.filter { it.isDigit() || it == '+' }.ifBlank { text }
        viewModel.setNumber(cleaned)
        Toast.makeText(context, "Pasted: $cleaned", Toast.LENGTH_SHORT).show()
    } catch (e: SecurityException) {
        showClipboardPermissionDialog.value = true
    } catch (e: Exception) {
        Toast.makeText(context, "Could not read clipboard", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Reports the clipboard as blocked only when the read_clipboard app-op mode is MODE_ERRORED or
 * MODE_IGNORED on API 29 and above. Below API 29, or if the lookup throws anything, it answers
 * false, so the caller still tries the read and relies on its SecurityException catch.
 */
private fun isClipboardBlocked(context: Context): Boolean {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and above use unsafeCheckOpNoThrow, and API 29 to 32 use the deprecated
                // checkOpNoThrow; both check the op for this app's own uid and package.
                appOps.unsafeCheckOpNoThrow(
                    "android:read_clipboard",
                    Process.myUid(),
                    context.packageName
                )
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(
                    "android:read_clipboard",
                    Process.myUid(),
                    context.packageName
                )
            }
            mode == AppOpsManager.MODE_ERRORED || mode == AppOpsManager.MODE_IGNORED
        } else {
            false
        }
    } catch (_: Throwable) {
        false
    }
}

/**
 * Matches case-sensitive prefixes in order and returns the first hit, with a dark and a light
 * color for each tag; [DONE] shares [SUCCESS]'s pair. A line must start exactly with the tag, so "
 * [DONE]" with a leading space falls through to the default pair.
 */
internal fun logLineColor(line: String, isDark: Boolean): Color = when {
    line.startsWith("[DIAL]")     -> Color(if (isDark) 0xFF79C0FF else 0xFF0B57D0)
    line.startsWith("[RESPONSE]") -> Color(if (isDark) 0xFFE6EDF3 else 0xFF1F2937)
    line.startsWith("[REPLY]")    -> Color(if (isDark) 0xFFFFB74D else 0xFFB45309)
    line.startsWith("[SUCCESS]")  -> Color(if (isDark) 0xFF56D364 else 0xFF15803D)
    line.startsWith("[FAILED]")   -> Color(if (isDark) 0xFFF85149 else 0xFFB91C1C)
    line.startsWith("[TIMEOUT]")  -> Color(if (isDark) 0xFFFF7B72 else 0xFFC2410C)
    line.startsWith("[RETRY]")    -> Color(if (isDark) 0xFFFFA657 else 0xFFD97706)
    line.startsWith("[DONE]")     -> Color(if (isDark) 0xFF56D364 else 0xFF15803D)
    line.startsWith("[SMS]")      -> Color(if (isDark) 0xFF39D353 else 0xFF047857)
    line.startsWith("[WAITING]")  -> Color(if (isDark) 0xFFE3B341 else 0xFFA16207)
    line.startsWith("[INFO]")     -> Color(if (isDark) 0xFF8B949E else 0xFF475569)
    else                         -> Color(if (isDark) 0xFFCDD5DF else 0xFF334155)
}
