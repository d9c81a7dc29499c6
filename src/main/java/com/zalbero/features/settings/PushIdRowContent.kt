/*
 * Renders the settings row for the push token: a shortened monospace preview of the token from the
 * settings UI state and a copy button. While the token is blank, the row shows a fetching message
 * in a fixed color instead of the theme's onSurface, and clicking copy shows a short toast instead
 * of copying. Once a token is present, the click copies the full token labelled "Push ID", not the
 * shortened text shown on screen.
 */
package com.zalbero.features.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun copyPushId(context: Context, state: State<SettingsUiState>) {
    // The token is read from State at click time, so the check and the copy use the latest value,
    // not the one from the last composition.
    val fcmToken: String = state.value.fcmToken
    if (!fcmToken.isBlank()) {
        copyToClipboard(context, "Push ID", state.value.fcmToken)
    } else {
        Toast.makeText(context, "Push ID still loading...", Toast.LENGTH_SHORT).show()
    }
}

@Composable
internal fun PushIdRowContent(
    state: State<SettingsUiState>,
    context: Context,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val fcmToken: String = state.value.fcmToken
        // Long tokens are shortened to their first 24 and last 8 characters
        val text: String = if (fcmToken.isBlank()) {
            "Fetching push ID..."
        } else {
            // For a 100-character token this gives 24 + 3 + 8 = 35 characters on screen.
            fcmToken.take(24) + "..." + fcmToken.takeLast(8)
        }
        val color: Color =
            if (fcmToken.isBlank()) Color(0xFFE65100) else MaterialTheme.colorScheme.onSurface
        // Weight 1 gives the text all the width left after the 28 dp button, so the button keeps
        // its place at the end of the row.
        Text(
            text = text,
            modifier = Modifier.weight(1.0f),
            color = color,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        IconButton(
            onClick = { copyPushId(context, state) },
            modifier = Modifier.size(28.dp),
        ) {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy",
            )
        }
    }
}
