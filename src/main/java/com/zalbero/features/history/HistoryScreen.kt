package com.zalbero.features.history

import android.content.IntentFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.SmsForwardStatus
import com.zalbero.features.notifications.NotificationViewModel
import com.zalbero.features.smsforwarder.SmsForwardWorker
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush
import com.zalbero.ui.theme.ColorFailed
import com.zalbero.ui.theme.ColorPending
import com.zalbero.ui.theme.ColorSuccess
import kotlin.jvm.internal.Ref

/**
 * History with four tabs: USSD jobs (filtered by status and source), SMS forwards, received SMS
 * and captured notifications. A successful SMS forward broadcast switches to the SMS tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    onOpenJob: (String) -> Unit,
    initialTab: Int = 0,
    viewModel: HistoryViewModel = hiltViewModel(),
    notificationViewModel: NotificationViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Passed on as State, so the chips read the filters at click time.
    val uiState = viewModel.uiState.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val selectedTab = remember(initialTab) { mutableIntStateOf(initialTab.coerceIn(0, 3)) }

    // Registered not exported: only the app's own SMS forwarder sends this action.
    DisposableEffect(context) {
        val receiver = HistoryScreenReceiver(selectedTab)
        val registered = Ref.BooleanRef()
        try {
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter(SmsForwardWorker.ACTION_FORWARD_SUCCESS),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered.element = true
        } catch (e: Exception) { }
        HistoryScreenReceiverDisposable(registered, context, receiver)
    }

    Scaffold(
        topBar = {
            Text("History", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(liquidGlassScreenBrush())
                .padding(padding)
        ) {
            ScrollableTabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.primary,
                edgePadding = 8.dp
            ) {
                HistoryScreenTabs(selectedTab)
            }

            when (selectedTab.intValue) {
                0 -> PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize()
                ) {
                    UssdJobsTab(viewModel, uiState, onOpenJob)
                }
                1 -> SmsForwardTab(viewModel)
                2 -> ReceivedSmsTab(viewModel)
                else -> NotificationsTab(notificationViewModel)
            }
        }
    }
}

@Composable
private fun UssdJobsTab(
    viewModel: HistoryViewModel,
    uiState: State<HistoryUiState>,
    onOpenJob: (String) -> Unit
) {
    val sources = remember { JobSource.entries.toList() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            LazyRow(
                modifier = Modifier.testTag("historyFilters"),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                item { AllFilterChip(viewModel, uiState) }
                items(JobStatus.entries.toList()) { status ->
                    FilterChip(
                        selected = uiState.value.statusFilter == status,
                        onClick = remember(viewModel, status, uiState) { StatusFilterToggle(viewModel, status, uiState) },
                        label = { Text(status.name, fontSize = 9.sp, fontWeight = FontWeight.Bold) },
                        modifier = Modifier.height(30.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = jobStatusColor(status),
                            selectedLabelColor = Color.White
                        )
                    )
                }
                items(count = sources.size) { index ->
                    HistoryScreenFilterChipItem(sources, viewModel, uiState, index)
                }
            }
        }
        val jobs = uiState.value.jobs
        if (jobs.isEmpty()) {
            item { EmptyHistoryText("No USSD jobs") }
        }
        items(jobs, key = { it.id }) { job ->
            JobCard(job = job, onClick = { onOpenJob(job.id) })
        }
    }
}

@Composable
private fun SmsForwardTab(viewModel: HistoryViewModel) {
    val logs by viewModel.smsLogs.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (logs.isEmpty()) item { EmptyHistoryText("No SMS forwards") }
        items(logs, key = { it.id }) { log ->
            val color = when (log.status) {
                SmsForwardStatus.SUCCESS -> ColorSuccess
                SmsForwardStatus.FAILED -> ColorFailed
                SmsForwardStatus.PENDING -> ColorPending
                SmsForwardStatus.SKIPPED -> Color(0xFF757575)
            }
            HistoryLogCard(
                title = log.sender,
                badge = log.status.name,
                badgeColor = color,
                lines = listOf(
                    log.ruleName,
                    log.body,
                    if (log.responseCode != 0) "HTTP ${log.responseCode} ${log.responseBody}" else ""
                ),
                time = log.receivedAt
            )
        }
    }
}

@Composable
private fun ReceivedSmsTab(viewModel: HistoryViewModel) {
    val received by viewModel.receivedSms.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (received.isEmpty()) item { EmptyHistoryText("No SMS received in the last hour") }
        items(received) { sms ->
            HistoryLogCard(
                title = sms.sender,
                badge = null,
                badgeColor = ColorPending,
                lines = listOf(sms.body),
                time = sms.receivedAtMs
            )
        }
    }
}

@Composable
private fun NotificationsTab(viewModel: NotificationViewModel) {
    val notifications by viewModel.notifications.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "${notifications.size} captured",
                    modifier = Modifier.weight(1f),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                TextButton(onClick = { viewModel.clearAll() }, enabled = notifications.isNotEmpty()) {
                    Text("Clear all")
                }
            }
        }
        if (notifications.isEmpty()) item { EmptyHistoryText("No captured notifications") }
        items(notifications, key = { it.id }) { n ->
            HistoryLogCard(
                title = n.title.ifBlank { n.appLabel.ifBlank { n.packageName } },
                badge = n.appLabel.ifBlank { null },
                badgeColor = ColorPending,
                lines = listOf(n.body),
                time = n.receivedAt
            )
        }
    }
}

@Composable
private fun HistoryLogCard(title: String, badge: String?, badgeColor: Color, lines: List<String>, time: Long) {
    LiquidGlassCard(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = RoundedCornerShape(14.dp),
        elevation = 2.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (badge != null) {
                    Text(badge, color = badgeColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            lines.filter { it.isNotBlank() }.forEach { line ->
                Text(
                    line,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(formatHistoryTime(time), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun EmptyHistoryText(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
