/*
 * Renders an SMS forwarder rule's forward mode as a small label in the theme's onSurfaceVariant
 * color.
 */
package com.zalbero.features.flows

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.SmsForwarderRuleEntity

@Composable
internal fun SmsRuleCardForwardModeText(rule: SmsForwarderRuleEntity) {
    // The text is the enum constant's declared name, so renaming a constant changes what users
    // see; padding and 9.5sp size match the other rule-card labels.
    Text(
        text = rule.forwardMode.name,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 9.5.sp
    )
}
