/*
 * Shows a small bold label in the theme's primary blue naming the source of a smart-filter sample.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary

@Composable
internal fun SmsForwarderSourceLabel(sample: SmartFilterSample) {
    // The text is 9sp with tight padding so it reads as a tag.
    Text(
        sample.source,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
        color = AamaBluePrimary,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}
