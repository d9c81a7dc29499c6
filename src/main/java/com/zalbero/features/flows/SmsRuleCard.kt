package com.zalbero.features.flows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.SmsForwardMode
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.ColorSuccess

/**
 * One SMS forwarder rule in the Flows SMS tab: name, on/off state, method and mode badges, the
 * sender filter (FILTER mode only) and the target URL. Tapping opens the rule editor.
 */
@Composable
internal fun SmsRuleCard(rule: SmsForwarderRuleEntity, onEdit: () -> Unit) {
    LiquidGlassCard(modifier = Modifier.fillMaxWidth(), onClick = onEdit) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(8.dp).background(
                        if (rule.isEnabled) ColorSuccess else MaterialTheme.colorScheme.outlineVariant,
                        CircleShape
                    )
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    rule.name.ifBlank { "Rule #${rule.id}" },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    if (rule.isEnabled) "ON" else "OFF",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (rule.isEnabled) ColorSuccess else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SmsRuleCardBadge { SmsRuleCardHttpMethodText(rule) }
                SmsRuleCardBadge { SmsRuleCardForwardModeText(rule) }
                if (rule.forwardMode == SmsForwardMode.FILTER && rule.filterSender.isNotBlank()) {
                    SmsRuleCardBadge { SmsRuleCardTrimmedText(rule.filterSender) }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                rule.webhookUrl,
                fontSize = 12.sp,
                color = AamaBluePrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun SmsRuleCardBadge(content: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surfaceVariant, content = content)
}
