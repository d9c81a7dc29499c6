/*
 * Renders the Queue tab's three lists from a QueueViewModel. QueueScreen collects the view model's
 * queue entries, running job name, schedules and pending SMS logs as Compose state, and keeps the
 * selected tab index in saveable state. It hands each list to one private tab composable. Schedule
 * toggles and deletes go back to the view model, while edit and create requests go up through the
 * callbacks. Every tab shows the shared empty-state text instead of a list when it has nothing to
 * display.
 */
package com.zalbero.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.ussd.QueueEntry
import com.zalbero.features.scheduler.ScheduleCard
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.ColorPending
import com.zalbero.ui.theme.ColorRunning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Queue tab: tab 0 the live USSD queue with the running job, tab 1 the schedules (toggle,
 * edit, delete, add), tab 2 the SMS forwards still waiting to be sent.
 */
@Composable
fun QueueScreen(
    initialTab: Int,
    onEditSchedule: (String) -> Unit,
    onCreateSchedule: () -> Unit,
    viewModel: QueueViewModel = hiltViewModel(),
) {
    // initialTab is read only on first composition, and rememberSaveable keeps the user's later
    // choice across recreation. The clamp keeps TabRow's selectedTabIndex on one of the three
    // tabs: 5 becomes 2 and -1 becomes 0.
    val selectedTab = rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, 2)) }
    // Each collectAsState recomposes the screen whenever the view model emits a new value.
    val entries by viewModel.queueEntries.collectAsState()
    val currentJobName by viewModel.currentJobName.collectAsState()
    val schedules by viewModel.schedules.collectAsState()
    val pendingSms by viewModel.pendingSmsLogs.collectAsState()

    Box(Modifier.fillMaxSize().background(brush = liquidGlassScreenBrush())) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "Queue",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp)
            )
            TabRow(selectedTabIndex = selectedTab.intValue, containerColor = Color.Transparent) {
                listOf("USSD Queue", "Schedules", "SMS").forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.intValue == index,
                        onClick = { selectedTab.intValue = index },
                        text = { QueueTabTitle(title, index, selectedTab)() }
                    )
                }
            }
            // Any index other than 0 or 1 falls through to the SMS tab.
            when (selectedTab.intValue) {
                0 -> UssdQueueTab(entries, currentJobName)
                1 -> SchedulesTab(schedules, viewModel, onEditSchedule)
                else -> PendingSmsTab(pendingSms)
            }
        }
        // The add button floats over the content only on the schedules tab. SchedulesTab's 96dp
        // bottom padding leaves room for it, so the last card can be scrolled clear of the button.
        if (selectedTab.intValue == 1) {
            FloatingActionButton(
                onClick = onCreateSchedule,
                containerColor = AamaBluePrimary,
                contentColor = Color.White,
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp)
            ) {
                Icon(Icons.Default.Add, contentDescription = "New schedule")
            }
        }
    }
}

/** The running job first (it stays in the entries until it ends), then the waiting ones in order. */
@Composable
private fun UssdQueueTab(entries: List<QueueEntry>, currentJobName: String?) {
    // The empty text is shown only when there are no entries and nothing is running. A running job
    // with no waiting entries still gets its card.
    if (entries.isEmpty() && currentJobName == null) {
        QueueEmptyText("The USSD queue is empty.")
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The running job gets its own card, keyed "current", above the numbered entries.
        if (currentJobName != null) {
            item(key = "current") {
                LiquidGlassCard(modifier = Modifier.fillMaxWidth(), accentTint = ColorRunning) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = ColorRunning, strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text("Running now", fontSize = 11.sp, color = ColorRunning, fontWeight = FontWeight.Bold)
                            Text(currentJobName, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        // Rows are keyed by jobId so Compose keeps each row's identity while the list shifts. The
        // badge is the position plus one, so the first entry reads "#1".
        itemsIndexed(entries, key = { _, e -> e.jobId }) { index, entry ->
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("#${index + 1}", fontWeight = FontWeight.Bold, color = ColorPending, fontSize = 14.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(entry.flowName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "${entry.source} • ${entry.jobId.take(8)}",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SchedulesTab(
    schedules: List<ScheduleEntity>,
    viewModel: QueueViewModel,
    onEditSchedule: (String) -> Unit,
) {
    if (schedules.isEmpty()) {
        QueueEmptyText("No schedules yet. Tap + to add one.")
        return
    }
    // The extra bottom padding lets the last schedule scroll above the floating add button.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each card's callbacks capture the schedule entity for that row, so toggle and delete act
        // on the row as it was last composed.
        items(schedules, key = { it.id }) { schedule ->
            ScheduleCard(
                schedule = schedule,
                onToggleActive = { viewModel.toggleScheduleEnabled(schedule) },
                onEdit = { onEditSchedule(schedule.id) },
                onDelete = { viewModel.deleteSchedule(schedule) }
            )
        }
    }
}

@Composable
private fun PendingSmsTab(logs: List<SmsForwardLogEntity>) {
    if (logs.isEmpty()) {
        QueueEmptyText("No SMS forwards waiting.")
        return
    }
    // The formatter is created once per composition of this tab and uses the device locale. The
    // pattern gives day, short month name and 24-hour time with seconds.
    val timeFormat = remember { SimpleDateFormat("dd MMM, HH:mm:ss", Locale.getDefault()) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keyed by log id so rows keep their identity as logs are sent and drop out of the list.
        items(logs, key = { it.id }) { log ->
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(log.sender, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // The status enum name is shown as it is.
                        Text(log.status.name, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ColorPending)
                    }
                    // The message body is clipped to two lines with an ellipsis.
                    Text(
                        log.body,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // receivedAt is passed to Date(long), so it is read as epoch milliseconds.
                    Text(
                        "${log.ruleName} • ${log.msgType} • ${timeFormat.format(Date(log.receivedAt))}",
                        fontSize = 11.sp,
                        color = AamaBluePrimary
                    )
                }
            }
        }
    }
}

@Composable
private fun QueueEmptyText(text: String) {
    // Shared empty-state text for all three tabs.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().padding(32.dp)
    )
}
