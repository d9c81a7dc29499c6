package com.zalbero.features.smsforwarder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.SmsBodyFormat
import com.zalbero.ui.theme.AamaBluePrimary

/** Body for the [BodyFormatCardItem] composable: JSON/FORM chips and the body template. */
class BodyFormatCardContent(
    private val bodyFormat: MutableState<SmsBodyFormat>,
    private val bodyTpl: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Request Body", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SmsBodyFormat.values().forEach { f ->
                    FilterChip(
                        selected = bodyFormat.value == f,
                        // Switching format swaps a default template for the other format's default;
                        // an edited template is kept.
                        onClick = {
                            if (bodyTpl.value.isBlank() || bodyTpl.value == SmsForwardWorker.defaultTemplate(bodyFormat.value)) {
                                bodyTpl.value = SmsForwardWorker.defaultTemplate(f)
                            }
                            bodyFormat.value = f
                        },
                        label = { Text(f.name) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AamaBluePrimary, selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
            OutlinedTextField(
                value = bodyTpl.value,
                onValueChange = { bodyTpl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Body Template") },
                minLines = 3, maxLines = 8,
            )
            Text(
                "Placeholders: {sender} {body} {source} {timestamp} {sim}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}
