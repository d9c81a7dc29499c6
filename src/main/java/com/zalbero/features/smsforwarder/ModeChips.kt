/*
 * Shows a row of two filter chips, one for all messages and one for a custom filter, and writes
 * the tapped option into the caller's mode state. Each chip is selected when the state equals its
 * option, and selected chips use the blue container with a white label.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zalbero.core.data.entities.SmsForwardMode
import com.zalbero.ui.theme.AamaBluePrimary

@Composable
internal fun LazyItemScope.ModeChips(mode: MutableState<SmsForwardMode>) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        listOf(
            SmsForwardMode.ALL to "All Messages",
            SmsForwardMode.FILTER to "Custom Filter",
        ).forEach { (m, lbl) ->
            val selected = mode.value == m
            // remember keyed on the chip's option keeps the same click lambda for that chip across
            // recompositions, so each chip only ever assigns its own option.
            FilterChip(
                selected  = selected, onClick = remember(m) { { mode.value = m } },
                label     = { Text(lbl) },
                colors    = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = AamaBluePrimary, selectedLabelColor = Color.White,
                ),
            )
        }
    }
}
