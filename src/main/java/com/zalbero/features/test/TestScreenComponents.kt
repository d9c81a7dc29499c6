package com.zalbero.features.test

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.ui.theme.AamaBluePrimary

/** Outlined field colours in the brand blue, used by the test screen's inputs. */
@Composable
internal fun aamaBlueTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = AamaBluePrimary,
    unfocusedBorderColor = AamaBluePrimary.copy(alpha = 0.3f),
    focusedLabelColor = AamaBluePrimary,
    cursorColor = AamaBluePrimary,
)

/**
 * Read-only field showing the selected flow's name; its menu lists every flow and reports the
 * picked id. An id that matches no flow shows an empty field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FlowDropdown(
    selectedFlowId: String,
    flows: List<FlowTemplateEntity>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        OutlinedTextField(
            value = flows.firstOrNull { it.id == selectedFlowId }?.name ?: "",
            onValueChange = {},
            readOnly = true,
            placeholder = { Text("Select flow", fontSize = 13.sp) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = aamaBlueTextFieldColors(),
            modifier = Modifier.menuAnchor().fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            flows.forEach { flow ->
                DropdownMenuItem(
                    text = { Text(flow.name, fontSize = 14.sp) },
                    onClick = {
                        onSelect(flow.id)
                        expanded = false
                    }
                )
            }
        }
    }
}

/** One line of the live trace, monospace and coloured by its leading tag. */
@Composable
internal fun TraceLogLine(lines: List<String>, idx: Int, isDark: Boolean) {
    val line = lines[idx]
    Text(
        text = line,
        color = logLineColor(line, isDark),
        fontFamily = FontFamily.Monospace,
        fontSize = 10.sp,
        lineHeight = 14.sp
    )
}
