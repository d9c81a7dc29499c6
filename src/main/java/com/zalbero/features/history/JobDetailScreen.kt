package com.zalbero.features.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.StepLogEntity
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush

/**
 * One job's stored fields and its step logs in step order. An empty or unknown jobId shows
 * "Job not found".
 */
@Composable
fun JobDetailScreen(
    jobId: String,
    onBack: () -> Unit,
    viewModel: HistoryViewModel = hiltViewModel()
) {
    val job by remember(jobId) { viewModel.getJob(jobId) }.collectAsState(initial = null)
    val steps by remember(jobId) { viewModel.getStepLogs(jobId) }.collectAsState(initial = emptyList())

    Scaffold(
        topBar = {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text("Job Detail", style = MaterialTheme.typography.titleLarge)
            }
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(liquidGlassScreenBrush())
                .padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                val current = job
                if (current == null) {
                    Text("Job not found", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    JobFieldsCard(current)
                }
            }
            item {
                Text("Steps (${steps.size})", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
            items(steps, key = { it.id }) { step -> StepLogCard(step) }
        }
    }
}

@Composable
private fun JobFieldsCard(job: JobEntity) {
    LiquidGlassCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(job.flowName.ifBlank { "USSD Action" }, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
                jobStatusLabel(job.status),
                color = jobStatusColor(job.status),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            DetailRow("Source", job.source.name)
            DetailRow("Number", job.number)
            DetailRow("Amount", job.amount)
            DetailRow("Reference", job.reference)
            DetailRow("Result", job.resultMessage)
            DetailRow("Created", formatHistoryTime(job.createdAt))
            job.startedAt?.let { DetailRow("Started", formatHistoryTime(it)) }
            job.finishedAt?.let { DetailRow("Finished", formatHistoryTime(it)) }
            DetailRow("Job ID", job.id)
        }
    }
}

@Composable
private fun StepLogCard(step: StepLogEntity) {
    LiquidGlassCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), elevation = 2.dp) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Step ${step.stepIndex}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            DetailRow("Sent", step.sentString, mono = true)
            DetailRow("Response", step.responseText)
            DetailRow("Sent at", formatHistoryTime(step.sentAt))
            step.receivedAt?.let { DetailRow("Received at", formatHistoryTime(it)) }
        }
    }
}

/** Blank values are left out. */
@Composable
private fun DetailRow(label: String, value: String, mono: Boolean = false) {
    if (value.isBlank()) return
    Row {
        Text(
            label,
            modifier = Modifier.width(92.dp),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            value,
            fontSize = 12.sp,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default
        )
    }
}
