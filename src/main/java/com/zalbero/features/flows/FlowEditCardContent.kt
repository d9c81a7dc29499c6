/*
 * Renders the USSD dial-template editor for a flow card. It shows a monospace text field bound to
 * a template state, chips that append placeholder tokens, and a live preview with sample values
 * filled in. Both MutableState objects come from the constructor, so the caller owns them. Typing
 * clears the error flag. Setting the flag to true happens elsewhere, and when it is true the
 * helper text switches to the validation message.
 */
package com.zalbero.features.flows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalbero.ui.theme.AamaBluePrimary

/** USSD dial template input section of the flow edit screen card. */
internal class FlowEditCardContent(
    private val ussdTemplate: MutableState<String>,
    private val templateError: MutableState<Boolean>,
) {
    /**
     * Declared on ColumnScope, so it can only be called inside a column. It emits one padded
     * Column and reads both states, so it recomposes when either changes.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Phone, null, tint = AamaBluePrimary); Spacer(Modifier.width(8.dp))
                Text("USSD Dial Code", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            // onValueChange stores the new text and resets templateError, so an error shown after
            // validation disappears on the first keystroke. supportingText and isError both follow
            // that flag.
            OutlinedTextField(
                value           = ussdTemplate.value,
                onValueChange   = { ussdTemplate.value = it; templateError.value = false },
                label           = { Text("USSD Template") },
                placeholder     = { Text("*234*2*{number}*{pin}#") },
                supportingText  = if (templateError.value) {
                    { Text("Must start with * and contain {number}", color = MaterialTheme.colorScheme.error) }
                } else {
                    { Text("Use {number}, {pin}, {amount} as placeholders", fontSize = 11.sp) }
                },
                isError         = templateError.value,
                modifier        = Modifier.fillMaxWidth(),
                singleLine      = true,
                textStyle       = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            )
            Spacer(Modifier.height(10.dp))
            Text("Insert placeholder:", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.Top,
            ) {
                // Each chip appends its token to the end of the text, not at the cursor. For
                // example, "*234*2*" becomes "*234*2*{number}". This write does not go through
                // onValueChange, so it leaves templateError unchanged.
                listOf("{number}", "{amount}", "{pin}").forEach { ph ->
                    AssistChip(onClick = { ussdTemplate.value += ph }, label = { Text(ph) })
                }
            }
            // Preview of the template with sample values substituted
            if (ussdTemplate.value.isNotBlank()) {
                // isNotBlank hides the preview for empty or whitespace-only text.
                Spacer(Modifier.height(10.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = Color.Black.copy(alpha = 0.05f)) {
                    Column(Modifier.fillMaxWidth().padding(8.dp)) {
                        Text(ussdTemplate.value, fontFamily = FontFamily.Monospace, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // Each replace swaps every occurrence of its token, and any other braces
                        // stay as typed. For example, "*234*2*{number}*{pin}#" previews as
                        // "*234*2*2348012345678*****#".
                        Text(" → " + ussdTemplate.value
                            .replace("{number}", "2348012345678")
                            .replace("{amount}", "500")
                            .replace("{pin}", "****"),
                            fontSize = 10.sp, color = Color(0xFF2E7D32))
                    }
                }
            }
        }
    }
}
