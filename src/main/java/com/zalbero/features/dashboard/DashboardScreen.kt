package com.zalbero.features.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalbero.core.data.entities.SmsForwardStatus
import com.zalbero.features.history.jobStatusColor
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush
import com.zalbero.ui.navigation.Screen
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.AamaEmerald
import com.zalbero.ui.theme.ColorFailed
import com.zalbero.ui.theme.ColorPending
import com.zalbero.ui.theme.ColorRunning
import com.zalbero.ui.theme.ColorSuccess
import com.zalbero.ui.theme.ColorTimeout

/**
 * Home screen: connection and subscription rows, counts, quick actions and the latest jobs and SMS
 * forwards. Refreshes on every resume and on pull.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onNavigate: (String) -> Unit,
    viewModel: DashboardViewModel = hiltViewModel()
) {
    val recentJobs by viewModel.recentJobs.collectAsState()
    val recentSmsLogs by viewModel.recentSmsLogs.collectAsState()
    val flowsCount by viewModel.flowsCount.collectAsState()
    val smsRulesCount by viewModel.smsRulesCount.collectAsState()
    val regState by viewModel.registrationState.collectAsState()
    val isWebhookRunning by viewModel.isWebhookRunning.collectAsState()
    val isCloudConnected by viewModel.isCloudConnected.collectAsState()
    val isDark by viewModel.isDarkMode.collectAsState()
    val todaySuccess by viewModel.todaySuccess.collectAsState()
    val deviceStatus by viewModel.deviceStatus.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()

    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        owner.lifecycle.addObserver(observer)
        DashboardLifecycleDisposable(owner, observer)
    }

    // Jobs and SMS forwards merged, newest first.
    val activity = remember(recentJobs, recentSmsLogs) {
        (recentJobs.map { job ->
            RecentActivityItem(
                key = "job_${job.id}",
                title = job.flowName.ifBlank { "USSD Action" },
                subtitle = listOf(job.source.name, job.number, job.amount).filter { it.isNotBlank() }.joinToString(" · "),
                statusLabel = job.status.name,
                statusColor = jobStatusColor(job.status),
                timestamp = job.createdAt,
                route = Screen.JobDetail.route(job.id)
            )
        } + recentSmsLogs.map { log ->
            RecentActivityItem(
                key = "sms_${log.id}",
                title = "SMS ${log.sender}",
                subtitle = log.ruleName.ifBlank { log.body },
                statusLabel = log.status.name,
                statusColor = when (log.status) {
                    SmsForwardStatus.SUCCESS -> ColorSuccess
                    SmsForwardStatus.FAILED -> ColorFailed
                    SmsForwardStatus.PENDING -> ColorPending
                    SmsForwardStatus.SKIPPED -> Color(0xFF757575)
                },
                timestamp = log.receivedAt,
                route = Screen.History.routeWithTab(1)
            )
        }).sortedByDescending { it.timestamp }
    }

    val quickActions = remember(onNavigate) {
        listOf(
            QuickActionItem("Flows", Screen.Setup.icon!!, AamaBluePrimary, AamaBluePrimary.copy(alpha = 0.12f)) {
                onNavigate(Screen.Setup.routeWithTab())
            },
            QuickActionItem("Queue", Screen.Queue.icon!!, ColorRunning, ColorRunning.copy(alpha = 0.12f)) {
                onNavigate(Screen.Queue.routeWithTab())
            },
            QuickActionItem("History", Screen.History.icon!!, ColorPending, ColorPending.copy(alpha = 0.12f)) {
                onNavigate(Screen.History.routeWithTab())
            },
            QuickActionItem("OTP", Screen.OtpScreen.icon!!, AamaEmerald, AamaEmerald.copy(alpha = 0.12f)) {
                onNavigate(Screen.OtpScreen.routeWithTab())
            },
            QuickActionItem("Schedules", Icons.Default.Schedule, ColorTimeout, ColorTimeout.copy(alpha = 0.12f)) {
                onNavigate(Screen.ScheduleList.route)
            },
            QuickActionItem("Settings", Screen.Settings.icon!!, Color(0xFF455A64), Color(0xFF455A64).copy(alpha = 0.12f)) {
                onNavigate(Screen.Settings.routeWithTab())
            },
        )
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Dashboard", style = MaterialTheme.typography.titleLarge)
                    Text(viewModel.deviceModel, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = { viewModel.toggleDarkMode() }) {
                    Icon(
                        if (isDark) Icons.Default.LightMode else Icons.Default.DarkMode,
                        contentDescription = "Toggle dark mode"
                    )
                }
            }
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier
                .fillMaxSize()
                .background(liquidGlassScreenBrush())
                .padding(padding)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    viewModel.WelcomeHeaderSection(isDark, isWebhookRunning, isCloudConnected, deviceStatus, regState, onNavigate)
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        StatTile("USSD Flows", flowsCount, AamaBluePrimary, Modifier.weight(1f))
                        StatTile("SMS Rules", smsRulesCount, ColorRunning, Modifier.weight(1f))
                        StatTile("Success Today", todaySuccess, ColorSuccess, Modifier.weight(1f))
                    }
                }
                item {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        quickActions.chunked(3).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                row.forEach { action -> QuickActionTile(action, Modifier.weight(1f)) }
                            }
                        }
                    }
                }
                item {
                    Text(
                        "Recent Activity",
                        modifier = Modifier.padding(horizontal = 16.dp),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                if (activity.isEmpty()) {
                    item {
                        Text(
                            "No activity yet",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                items(count = activity.size, key = { activity[it].key }) { index ->
                    DashboardActivityItemContent(activity, onNavigate, index)
                }
            }
        }
    }
}

/** A count with its label; merged so the pair reads as one node. */
@Composable
private fun StatTile(label: String, value: Int, color: Color, modifier: Modifier = Modifier) {
    LiquidGlassCard(modifier = modifier, shape = RoundedCornerShape(16.dp), elevation = 3.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp).semantics(mergeDescendants = true) {},
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(value.toString(), color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun QuickActionTile(action: QuickActionItem, modifier: Modifier = Modifier) {
    LiquidGlassCard(modifier = modifier, shape = RoundedCornerShape(16.dp), elevation = 3.dp, onClick = action.onClick) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(36.dp).background(action.bgColor, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(action.icon, contentDescription = null, tint = action.iconTint, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.size(6.dp))
            Text(action.label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
