/*
 * Renders one settings row that shows the device ID from the settings UI state in bold monospace
 * text, with a copy button beside it. The composable reads the state while composing. The button's
 * click handler passes the same State object to a private helper, which reads the current value
 * again at click time and hands it to copyToClipboard with the label "Device ID".
 */
package com.zalbero.features.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Copies whatever value is present, including a blank one, because there is no placeholder check
 * here as there is for the push ID.
 */
private fun copyDeviceId(context: Context, state: State<SettingsUiState>) {
    copyToClipboard(context, "Device ID", state.value.deviceId)
}

@Composable
internal fun DeviceIdRowContent(
    context: Context,
    state: State<SettingsUiState>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val deviceId: String = state.value.deviceId
        // A blank or whitespace-only ID is replaced on screen by a placeholder, and only the
        // displayed text changes.
        Text(
            text = if (deviceId.isBlank()) "dev_loading..." else deviceId,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        IconButton(
            onClick = { copyDeviceId(context, state) },
            modifier = Modifier.size(28.dp),
        ) {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy",
            )
        }
    }
}
