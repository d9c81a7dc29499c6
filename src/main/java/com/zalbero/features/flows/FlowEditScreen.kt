package com.zalbero.features.flows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.ui.components.AamapayHeaderCard
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush
import com.zalbero.ui.theme.AamaBluePrimary
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Creates a flow when flowId is "new", otherwise loads and edits that flow. Save checks the
 * template rule shown under the field (starts with * and contains {number}), stores the flow and
 * calls onSaved once the write has finished.
 */
@Composable
fun FlowEditScreen(
    flowId: String,
    onSaved: () -> Unit,
    onNavigateBack: () -> Unit,
    viewModel: FlowViewModel = hiltViewModel(),
) {
    val isNew = flowId == "new"
    val name = remember { mutableStateOf("") }
    val ussdTemplate = remember { mutableStateOf("") }
    val templateError = remember { mutableStateOf(false) }
    val replySteps = remember { mutableStateListOf<String>() }
    val successKeywords = remember { mutableStateOf("") }
    val failureKeywords = remember { mutableStateOf("") }
    val showAdvanced = remember { mutableStateOf(false) }
    val timeoutSeconds = remember { mutableIntStateOf(25) }
    val retryCount = remember { mutableIntStateOf(0) }
    val subscriptionId = remember { mutableIntStateOf(-1) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(flowId) {
        if (isNew) return@LaunchedEffect
        val flow = viewModel.getFlowById(flowId) ?: return@LaunchedEffect
        name.value = flow.name
        ussdTemplate.value = flow.ussdTemplate
        replySteps.clear()
        replySteps.addAll(viewModel.parseReplySteps(flow.replyStepsJson))
        successKeywords.value = flow.successKeywords
        failureKeywords.value = flow.failureKeywords
        timeoutSeconds.intValue = flow.timeoutSeconds
        retryCount.intValue = flow.retryCount
        subscriptionId.intValue = flow.subscriptionId
    }

    Scaffold(
        topBar = {
            AamapayHeaderCard(
                title = if (isNew) "New Flow" else "Edit Flow",
                subtitle = "USSD template, replies and keywords",
                onBack = onNavigateBack
            ) {
            }
        },
        containerColor = Color.Transparent,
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
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    FlowEditTextField(name, "Flow Name", "e.g. Send Money")
                }
            }
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column { with(FlowEditCardContent(ussdTemplate, templateError)) { Content() } }
            }
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column { ReplyStepsContent(replySteps) }
            }
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Result Keywords", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Comma-separated words looked for in the final response.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    FlowEditTextField(successKeywords, "Success Keywords", "successful, confirmed")
                    Spacer(Modifier.height(8.dp))
                    FlowEditTextField(failureKeywords, "Failure Keywords", "failed, insufficient")
                }
            }
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column { AdvancedSettingsColumn(showAdvanced, timeoutSeconds, retryCount, subscriptionId) }
            }
            Button(
                onClick = {
                    val template = ussdTemplate.value
                    if (!template.startsWith("*") || !template.contains("{number}")) {
                        templateError.value = true
                    } else scope.launch {
                        viewModel.saveFlow(
                            id = if (isNew) UUID.randomUUID().toString() else flowId,
                            name = name.value,
                            ussdTemplate = template,
                            replySteps = replySteps.toList(),
                            successKeywords = successKeywords.value,
                            failureKeywords = failureKeywords.value,
                            timeoutSeconds = timeoutSeconds.intValue,
                            retryCount = retryCount.intValue,
                            subscriptionId = subscriptionId.intValue
                        ).join()
                        onSaved()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = AamaBluePrimary),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                Text("Save Flow", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun FlowEditTextField(state: MutableState<String>, label: String, placeholder: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
