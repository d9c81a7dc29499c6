/*
 * Shows a curl command in small monospace text, with a full-width outlined button below it that
 * passes the same string to copyToClipboard along with the caller's Context. The caller supplies
 * all three colors, so the block follows the code-surface palette of the screen around it.
 */
package com.zalbero.features.settings

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FullCurlBlock(
    fullCurl: String,
    codeSurfaceFg: Color,
    context: Context,
    codeAccent: Color,
    codeBorder: Color
) {
    // The 10 dp padding wraps the text and the button together, so both share the same inset.
    Column(
        modifier = Modifier.padding(10.dp)
    ) {
        Text(
            fullCurl,
            color = codeSurfaceFg,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 15.sp
        )
        Spacer(Modifier.height(8.dp))
        // The click handler uses the fullCurl value from the latest composition under the label
        // "Full curl", so what is copied always matches the text shown above.
        OutlinedButton(
            onClick = { copyToClipboard(context, "Full curl", fullCurl) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = codeAccent),
            border = BorderStroke(1.dp, codeBorder)
        ) { Text("Copy the full curl command", fontSize = 12.sp) }
    }
}
