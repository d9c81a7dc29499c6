package com.zalbero.features.scheduler

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.RepeatType
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.ui.theme.AamaBluePrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** One schedule: flow, placeholders, next run and repeat, with enable switch, edit and delete. */
@Composable
fun ScheduleCard(
    schedule: ScheduleEntity,
    onToggleActive: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val params = schedulePlaceholders(schedule.placeholdersJson)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(schedule.flowName, fontWeight = FontWeight.SemiBold)
                Text(
                    listOfNotNull(
                        params["number"]?.takeIf { it.isNotBlank() },
                        params["amount"]?.takeIf { it.isNotBlank() }
                    ).joinToString(" • ").ifBlank { "No parameters" },
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "Next: ${formatScheduleTime(schedule.nextRunAt)} • ${repeatLabel(schedule)}",
                    fontSize = 12.sp,
                    color = AamaBluePrimary
                )
                if (schedule.lastStatus.isNotBlank()) {
                    Text(
                        "Last: ${schedule.lastStatus}" +
                            (schedule.lastRunAt?.let { " at ${formatScheduleTime(it)}" } ?: ""),
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Switch(
                checked = schedule.enabled,
                onCheckedChange = { onToggleActive() },
                colors = SwitchDefaults.colors(checkedTrackColor = AamaBluePrimary)
            )
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Edit") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete") }
        }
    }
}

internal fun formatScheduleTime(ms: Long): String =
    SimpleDateFormat("EEE dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))

private fun repeatLabel(schedule: ScheduleEntity): String = when (schedule.repeatType) {
    RepeatType.ONCE -> "Once"
    RepeatType.DAILY -> "Daily"
    RepeatType.WEEKLY -> "Weekly"
    RepeatType.INTERVAL -> "Every ${schedulePlaceholders(schedule.repeatConfig)["intervalHours"] ?: "24"} h"
}

/** Reads a flat JSON object ({"number": .., "amount": ..} or a repeat config) into strings. */
internal fun schedulePlaceholders(json: String?): Map<String, String> = try {
    Json.parseToJsonElement(json.orEmpty().ifBlank { "{}" }).jsonObject
        .mapValues { it.value.jsonPrimitive.content }
} catch (e: Exception) {
    emptyMap()
}
