/*
 * Renders a fixed reference of the API's response statuses and JSON shapes as one monospace text
 * block, tinted with the caller's foreground color.
 */
package com.zalbero.features.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The text is a single literal joined with \n, so its column alignment relies on the monospace
 * font. Color is the only input, and the 10 dp padding matches the padding of the full curl
 * block's column.
 */
@Composable
internal fun ResponseFormatBlock(
    codeSurfaceFg: Color
) {
    // Summary of the HTTP status codes and JSON response shapes
    Text(
        "200  { \"status\": \"SUCCESS\"|\"FAILED\", \"resultMessage\": \"…\" }\n" +
        "202  { \"status\": \"PROCESSING\", \"jobId\": \"…\" }\n" +
        "     → poll GET /api/jobs/<jobId>\n" +
        "503  { \"status\": \"DEVICE_OFFLINE\" }\n" +
        "504  { \"status\": \"FAILED\" }  (never dialed)\n" +
        "\n" +
        "# \"wait\": false → returns 202 at once;\n" +
        "# result arrives at callback_url only.\n" +
        "# Results kept 24 hours.\n" +
        "# Set HTTP timeout ≥ 100 s (phone has 90 s).",
        modifier = Modifier.padding(10.dp),
        color = codeSurfaceFg,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 15.sp
    )
}
