/*
 * Shows any string as a small rule-card label in the theme's primary color.
 */
package com.zalbero.features.flows

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SmsRuleCardTrimmedText(text: String) {
    // Leading and trailing whitespace is removed before display, so a blank string renders as an
    // empty label.
    Text(
        text = text.trim(),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 9.5.sp
    )
}
