/*
 * Renders a rule's HTTP method as a bold label in AamaBluePrimary, with the same padding and 9.5sp
 * size as the other rule-card labels.
 */
package com.zalbero.features.flows

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.ui.theme.AamaBluePrimary

@Composable
internal fun SmsRuleCardHttpMethodText(rule: SmsForwarderRuleEntity) {
    // The label shows the enum constant's name exactly as declared, for example GET or POST.
    Text(
        text = rule.httpMethod.name,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = AamaBluePrimary,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold
    )
}
