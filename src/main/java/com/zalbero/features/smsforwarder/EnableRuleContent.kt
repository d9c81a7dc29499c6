package com.zalbero.features.smsforwarder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary

/** Body for the [EnableRuleCardItem] composable. */
class EnableRuleContent(
    private val enabledState: MutableState<Boolean>,
) {
    /**
     * ColumnScope receiver matches Card's content lambda, so this can be called only from within a
     * Card or Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // SpaceBetween pins the text column to the start and the switch to the end at any width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text("Enable Rule", fontWeight = FontWeight.SemiBold)
                Text(
                    "Rule will forward messages when enabled.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Toggling writes straight into the shared state with no check, so every reader of
            // enabledState recomposes. Only the checked colours are overridden: the thumb is full
            // AamaBluePrimary and the track the same colour at 40% alpha. Unchecked colours stay
            // default.
            Switch(
                checked = enabledState.value,
                onCheckedChange = { enabledState.value = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = AamaBluePrimary,
                    checkedTrackColor = AamaBluePrimary.copy(alpha = 0.4f),
                ),
            )
        }
    }
}
