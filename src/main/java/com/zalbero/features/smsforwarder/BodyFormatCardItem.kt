/*
 * Wraps the body-format editor in a Material 3 card with 14 dp corners and 1 dp elevation. Both
 * states go by reference to BodyFormatCardContent, so its edits land in state the caller owns.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.zalbero.core.data.entities.SmsBodyFormat

/** Card for the message body format and body template. */
class BodyFormatCardItem(
    private val bodyFormat: MutableState<SmsBodyFormat>,
    private val bodyTpl: MutableState<String>,
) {
    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            shape = RoundedCornerShape(14.dp),
            elevation = CardDefaults.cardElevation(1.dp),
            content = { with(BodyFormatCardContent(bodyFormat, bodyTpl)) { invoke() } },
        )
    }
}
