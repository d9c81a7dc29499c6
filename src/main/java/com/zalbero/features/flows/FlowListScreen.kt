package com.zalbero.features.flows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.features.smsforwarder.SmsForwarderViewModel
import com.zalbero.ui.components.liquidGlassScreenBrush
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.ColorFailed

/**
 * The Flows tab: tab 0 lists the USSD flows, tab 1 the SMS forwarder rules. The add button creates
 * an item of the shown tab. Deleting a flow asks for confirmation first.
 */
@Composable
fun FlowListScreen(
    onCreateFlow: () -> Unit,
    onOpenFlowEdit: (String) -> Unit,
    onOpenTestMode: (String) -> Unit,
    onCreateSchedule: (String) -> Unit,
    onCreateSmsRule: () -> Unit,
    onEditSmsRule: (Long) -> Unit,
    initialTab: Int = 0,
    viewModel: FlowViewModel = hiltViewModel(),
    smsViewModel: SmsForwarderViewModel = hiltViewModel(),
) {
    val selectedTab = rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, 1)) }
    val flows by viewModel.flows.collectAsState()
    val rules by smsViewModel.rules.collectAsState()
    val deleteTargetState = remember { mutableStateOf<FlowTemplateEntity?>(null) }

    deleteTargetState.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTargetState.value = null },
            title = { Text("Delete flow?") },
            text = { Text("\"${target.name}\" will be removed. Schedules that use it will no longer run.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteFlow(target)
                    deleteTargetState.value = null
                }) { Text("Delete", color = ColorFailed, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTargetState.value = null }) { Text("Cancel") }
            }
        )
    }

    Box(Modifier.fillMaxSize().background(brush = liquidGlassScreenBrush())) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "Automations",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp)
            )
            TabRow(selectedTabIndex = selectedTab.intValue, containerColor = Color.Transparent) {
                listOf("USSD Flows", "SMS Rules").forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.intValue == index,
                        onClick = { selectedTab.intValue = index },
                        text = { Text(title, fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Normal) }
                    )
                }
            }
            if (selectedTab.intValue == 0) {
                UssdFlowsTab(flows, viewModel, onOpenFlowEdit, onOpenTestMode, onCreateSchedule, deleteTargetState)
            } else {
                SmsRulesTab(rules, onEditSmsRule)
            }
        }
        FloatingActionButton(
            onClick = if (selectedTab.intValue == 0) onCreateFlow else onCreateSmsRule,
            containerColor = AamaBluePrimary,
            contentColor = Color.White,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp)
        ) {
            Icon(Icons.Default.Add, contentDescription = if (selectedTab.intValue == 0) "New flow" else "New SMS rule")
        }
    }
}

@Composable
private fun UssdFlowsTab(
    flows: List<FlowTemplateEntity>,
    viewModel: FlowViewModel,
    onEditFlow: (String) -> Unit,
    onTestFlow: (String) -> Unit,
    onScheduleFlow: (String) -> Unit,
    deleteTargetState: MutableState<FlowTemplateEntity?>,
) {
    if (flows.isEmpty()) {
        FlowListEmptyText("No USSD flows yet. Tap + to create one.")
        return
    }
    val itemContent = UssdFlowsTabItemContent(flows, viewModel, onEditFlow, onTestFlow, onScheduleFlow, deleteTargetState)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(
            count = flows.size,
            key = UssdFlowsTabItemKey({ it.id }, flows),
            contentType = UssdFlowsTabItemContentType(UssdFlowsTabDefaultContentType, flows)
        ) { index -> itemContent(this, index) }
    }
}

@Composable
private fun SmsRulesTab(rules: List<SmsForwarderRuleEntity>, onEditSmsRule: (Long) -> Unit) {
    if (rules.isEmpty()) {
        FlowListEmptyText("No SMS forwarding rules yet. Tap + to create one.")
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(rules, key = { it.id }) { rule -> SmsRuleCard(rule, onEdit = { onEditSmsRule(rule.id) }) }
    }
}

@Composable
private fun FlowListEmptyText(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().padding(32.dp)
    )
}
