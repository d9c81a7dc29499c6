/*
 * Renders the cURL card as a tinted column: a bold title row with a copy button pushed to the
 * right edge, then the command in small monospace text that can be selected. curlDark picks every
 * colour from one of two palettes, so the whole card switches theme together. The copy button
 * passes the clipboard, the context, the full command and the label "cURL command" to
 * webhookScreenCopy. The card holds no state of its own.
 */
package com.zalbero.features.webhook

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary

/** Content of the cURL card: a header row with a copy button, followed by the selectable command. */
@Composable
internal fun BoxScope.WebhookCurlCardContent(
    curlDark: Boolean,
    clipboard: ClipboardManager,
    context: Context,
    curlCommand: String
) {
    // Background is applied before padding, so the 14 dp inset stays inside the tinted area and
    // the colour reaches the card's edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (curlDark) Color(0xFF0D1520) else Color(0xFFEBF2FC))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "cURL Request (Public Worldwide)",
                color = if (curlDark) Color(0xFF79C0FF) else AamaBluePrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 12.5.sp
            )
            // The weighted spacer takes the row's leftover width, which pushes the copy button to
            // the far right whatever the title's length.
            Spacer(Modifier.weight(1f))
            // The command string is captured in the click lambda, so a recomposition with a new
            // command copies the new text.
            IconButton(
                onClick = { webhookScreenCopy(clipboard, context, curlCommand, "cURL command") },
                modifier = Modifier.size(28.dp)
            ) {
                Icon(
                    Icons.Filled.ContentCopy,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (curlDark) Color(0xFFD0DBEA) else Color(0xFF455A64)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The selection container lets the user select part of the command, as an alternative to
        // copying all of it with the button.
        SelectionContainer {
            Text(
                curlCommand,
                color = if (curlDark) Color(0xFFB8FFD0) else Color(0xFF1B5E20),
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp,
                lineHeight = 16.sp
            )
        }
    }
}
