/*
 * Renders a collapsible settings section where the user enters a numeric PIN and saves it through
 * the view model. The caller owns all three mutable holders (open flag, typed text, reveal
 * toggle), so this composable flips them in place and the caller sees each change. Tapping the
 * header row toggles the open flag, which both swaps the chevron icon and drives the
 * AnimatedVisibility around the form. Each edit calls clearStatus, Save calls onSavePin, and the
 * pinError and pinSuccess texts read from SettingsUiState appear beneath the field.
 */
package com.zalbero.features.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.ColorFailed
import com.zalbero.ui.theme.ColorSuccess

/**
 * Writes go straight into the passed MutableState objects rather than through callbacks. context
 * is used only as the second argument to onSavePin.
 */
@Composable
internal fun BoxScope.PinSettingsCardContent(
    pinDropdownOpen: MutableState<Boolean>,
    state: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    context: Context,
    pinInput: MutableState<String>,
    showPin: MutableState<Boolean>
) {
    // The outer column holds the header row and the animated form. The 8.dp spacing applies
    // between those two children.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Trigger row
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable { pinDropdownOpen.value = !pinDropdownOpen.value },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The same colour literal is used for the circle background at 12% alpha and at
                // full strength for the lock tint, so both must change together.
                Surface(
                    shape = CircleShape,
                    color = Color(0xFF689F38).copy(alpha = 0.12f),
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        Icons.Default.Lock,
                        contentDescription = null,
                        tint = Color(0xFF689F38),
                        modifier = Modifier.padding(5.dp).size(18.dp)
                    )
                }
                // The subtitle and its colour branch on the same hasPin flag. ColorSuccess pairs
                // with the configured text and ColorFailed with the unset text.
                Column {
                    Text("3. Security PIN Fill", fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
                    Text(
                        if (state.value.hasPin) "✓ PIN is configured" else "No PIN set yet",
                        fontSize = 10.5.sp,
                        color = if (state.value.hasPin) ColorSuccess else ColorFailed
                    )
                }
            }
            // The chevron reflects the current open flag, so it updates on the same recomposition
            // that starts the expand or collapse animation.
            Icon(
                if (pinDropdownOpen.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Animated content
        AnimatedVisibility(
            visible = pinDropdownOpen.value,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // The divider sits inside the animated block, so it appears and disappears with the
            // form instead of staying under the header.
            Column {
                HorizontalDivider()
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "Your phone PIN is stored encrypted and used to auto-fill when a USSD dialog asks for it. Each number can be marked to require PIN.",
                        fontSize = 10.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Non-digits are filtered out before truncating, so they never use up the
                        // 8-character budget. For example, pasting "12a34-5678901" gives
                        // "12345678901" after filtering and "12345678" after take(8). Only the
                        // upper bound from the label is enforced here. Every change, including one
                        // the filter leaves unchanged, calls clearStatus.
                        OutlinedTextField(
                            value = pinInput.value,
                            onValueChange = {
                                pinInput.value = it.filter(Char::isDigit).take(8)
                                viewModel.clearStatus()
                            },
                            label = { Text("PIN (4–8 digits)") },
                            visualTransformation = if (showPin.value) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                IconButton(
                                    { showPin.value = !showPin.value }) {
                                    // The icon shows the action a tap would take: VisibilityOff
                                    // while the digits are visible, and Visibility while they are
                                    // masked by PasswordVisualTransformation.
                                    Icon(
                                        if (showPin.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                        null
                                    )
                                }
                            },
                            singleLine = true,
                            modifier = Modifier.weight(1f).testTag("pinField")
                        )
                        // The input holds only digits, so a non-empty value means at least one
                        // digit. Any length from 1 to 8 is passed to onSavePin as typed, and
                        // pinInput is not cleared here after saving.
                        FilledTonalButton(
                            onClick = {
                                viewModel.onSavePin(pinInput.value, context)
                            },
                            enabled = pinInput.value.isNotEmpty(),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Text("Save")
                        }
                    }
                    // The null check makes the following !! hold. The error and success messages
                    // are checked independently, so if both are non-null they stack, error first.
                    if (state.value.pinError != null) {
                        Text(
                            state.value.pinError!!,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 10.5.sp
                        )
                    }
                    // Success text uses the primary colour to set it apart from the error line
                    // above. It disappears when the state's pinSuccess becomes null.
                    if (state.value.pinSuccess != null) {
                        Text(
                            state.value.pinSuccess!!,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 10.5.sp
                        )
                    }
                    // This footer always renders when the section is open, whatever the PIN or
                    // status state.
                    Text(
                        "PIN fill is controlled per-number from the Numbers tab. Enable global auto-fill in Preferences.",
                        fontSize = 9.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
