/*
 * Renders a card that shows a given response text under a bold "Response" heading, inside a
 * LiquidGlassCard. The class only holds the text. Its composable invoke draws the heading and then
 * a rounded, padded block with the text in a small monospace font. The block's background and text
 * colours both switch on the dark-theme flag from LocalIsDarkTheme.
 */
package com.zalbero.features.otp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.theme.LocalIsDarkTheme

class OtpDocsResponseCard(
    private val responseSnippet: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LiquidGlassCard(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = 4.dp,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(14.dp)) {
                Text(
                    "Response",
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Read once and used for both the background and the text colour, so the two
                // always change together when the theme flag changes.
                val respDark = LocalIsDarkTheme.current
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (respDark) Color(0xFF0D1520) else Color(0xFFEBF2FC),
                            RoundedCornerShape(8.dp)
                        )
                        .padding(10.dp),
                ) {
                    // The text is shown as given, with no line limit or truncation.
                    Text(
                        responseSnippet,
                        fontSize = 10.5.sp,
                        fontFamily = FontFamily.Monospace,
                        color = if (respDark) Color(0xFF98FB98) else Color(0xFF166534),
                        lineHeight = 15.sp,
                    )
                }
            }
        }
    }
}
