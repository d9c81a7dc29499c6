/*
 * Shows a collapsible "Advanced Settings" panel whose header button flips an expanded flag; when
 * expanded, it offers two sliders and a row of SIM chips. The composable holds no state of its
 * own: every value lives in the MutableState objects the caller passes in, so edits land there
 * directly and the caller reads them back. Each write causes recomposition, which redraws the
 * labels, slider positions and chip selection from the new values.
 */
package com.zalbero.features.flows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content lambda.
 */
@Composable
internal fun ColumnScope.AdvancedSettingsColumn(
    showAdvanced: MutableState<Boolean>,
    timeoutSeconds: MutableIntState,
    retryCount: MutableIntState,
    subscriptionId: MutableIntState,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = "Advanced Settings", fontWeight = FontWeight.SemiBold)
            // Writing the caller's flag recomposes this panel and keeps the expanded state
            // wherever the caller stores it.
            IconButton(onClick = { showAdvanced.value = !showAdvanced.value }) {
                Icon(
                    if (showAdvanced.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = null
                )
            }
        }

        // When collapsed, nothing below the header is composed, but the stored timeout, retry and
        // SIM values stay unchanged.
        if (showAdvanced.value) {
            Spacer(Modifier.height(8.dp))

            Text(text = "Step Timeout: ${timeoutSeconds.value}s", fontSize = 14.sp)
            // With range 10..60 and 9 steps, the slider has 11 stops 5 seconds apart: 10, 15, 20
            // and so on up to 60. toInt truncates the snapped float before it is stored.
            Slider(
                value = timeoutSeconds.value.toFloat(),
                onValueChange = { timeoutSeconds.value = it.toInt() },
                valueRange = 10f..60f,
                steps = 9
            )

            Spacer(Modifier.height(8.dp))

            Text(text = "Retry Count: ${retryCount.value}", fontSize = 14.sp)
            // Range 0..3 with 2 steps gives four stops, 0, 1, 2 and 3, one for each whole retry
            // count.
            Slider(
                value = retryCount.value.toFloat(),
                onValueChange = { retryCount.value = it.toInt() },
                valueRange = 0f..3f,
                steps = 2
            )
            Text(
                text = "⚠️ Set to 0 for PIN steps to avoid account lockout",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(8.dp))

            Text(text = "SIM Card", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))

            // -1 lets the system pick the SIM; 0 and 1 select a slot explicitly
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip shows as selected only on an exact id match, so a stored value other than
                // -1, 0 or 1 leaves all three chips unselected.
                listOf(
                    -1 to "Auto",
                    0 to "SIM 1",
                    1 to "SIM 2"
                ).forEach { (id, label) ->
                    FilterChip(
                        selected = subscriptionId.value == id,
                        onClick = { subscriptionId.value = id },
                        label = {
                            Text(text = label)
                        }
                    )
                }
            }
        }
    }
}
