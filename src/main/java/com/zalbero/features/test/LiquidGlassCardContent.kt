/*
 * Renders a card that lets the user pick a flow template, fill in the inputs it needs and start
 * it. The caller computes the selected flow and the needsNumber, needsAmount and canRun flags, so
 * the card makes no validity decisions of its own. It reads those values and the UI state, and
 * passes user actions to TestViewModel through setFlowId, setNumber, setAmount and runFlow. A new
 * selection shows up only once the caller passes a new selectedFlow and flags, since setFlowId
 * changes nothing in this function directly. The only state the card owns is whether the dropdown
 * is open, while the clipboard dialog flag is shared with the caller and is only ever set to true
 * here.
 */
package com.zalbero.features.test

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.AamaBlueLight

/**
 * The opt-in covers the experimental ExposedDropdownMenuBox API. The BoxScope receiver means this
 * can only be called inside a Box content lambda, though the body uses no BoxScope member. flows
 * and uiState arrive as State objects and are read through .value, so the reads happen in this
 * composable rather than at the call site.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoxScope.LiquidGlassCardContent(
    viewModel: TestViewModel,
    flows: State<List<FlowTemplateEntity>>,
    selectedFlow: FlowTemplateEntity?,
    uiState: State<TestUiState>,
    context: Context,
    showClipboardPermissionDialog: MutableState<Boolean>,
    accentBlue: Color,
    needsNumber: Boolean,
    needsAmount: Boolean,
    canRun: Boolean
) {
    // The card stacks a header, the flow selector, the optional input fields and the run button
    // with 12dp gaps. Hidden fields are simply not emitted, so toggling needsNumber or needsAmount
    // moves the button up or down.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Flow Configuration",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
            )

            // Order matters: a missing selection wins over the flags, so selectedFlow == null with
            // needsNumber true still reads "Select flow".
            val summaryText = when {
                selectedFlow == null -> "Select flow"
                // The combined case is tested before the single ones, otherwise both flags true
                // would stop at "Number Only".
                needsNumber && needsAmount -> "Number & Amount"
                needsNumber -> "Number Only"
                needsAmount -> "Amount Only"
                else -> "No Inputs Needed"
            }

            Surface(
                shape = RoundedCornerShape(50),
                color = accentBlue.copy(alpha = 0.14f)
            ) {
                // Keyed on the label string, so the 180 ms crossfade runs only when the text
                // changes. Switching between two flows that both need only a number shows no
                // animation.
                AnimatedContent(
                    targetState = summaryText,
                    transitionSpec = {
                        fadeIn(animationSpec = tween(180)) togetherWith
                            fadeOut(animationSpec = tween(180))
                    },
                    label = "flowConfigSummary"
                ) { label ->
                    Text(
                        text = label,
                        color = accentBlue,
                        fontWeight = FontWeight.Bold,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }

        // Held with remember rather than rememberSaveable, so the menu comes back closed after a
        // configuration change or when the card leaves composition.
        var expanded by remember { mutableStateOf(false) }

        // The callback's argument is ignored and the flag is toggled instead, so a tap on the
        // anchor opens a closed menu and closes an open one.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {
            // A read-only field serves as the menu anchor and ignores onValueChange, so typing
            // cannot change it. With no selection the value is empty and the placeholder shows.
            // menuAnchor ties the menu's position and width to this field.
            OutlinedTextField(
                value = selectedFlow?.displayName ?: "",
                onValueChange = {},
                readOnly = true,
                label = null,
                placeholder = { Text("Select flow", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                leadingIcon = {
                    val icon = when (selectedFlow?.category?.toString()) {
                        "SEND_MONEY" -> "💸"
                        "CHECK_BALANCE" -> "💰"
                        "PAYMENT" -> "💳"
                        "RECHARGE" -> "📱"
                        "BONUS" -> "📞"
                        "THIRD_PARTY_TRANSFER" -> "🔁"
                        "REVERSAL" -> "🔙"
                        "CASH_OUT" -> "🏧"
                        "BALANCE_ENQUIRY" -> "📊"
                        "CUSTOM" -> "🛠️"
                        else -> "📋"
                    }
                    val animatedIconSize by animateDpAsState(
                        targetValue = if (expanded) 22.dp else 20.dp,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy)
                    )
                    Box(
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .size(animatedIconSize),
                        contentAlignment = Alignment.Center
                    ) {
                        // The glyph stays at 14sp while its box springs from 20dp to 22dp when the
                        // menu opens, so only the space around it grows.
                        Text(text = icon, fontSize = 14.sp)
                    }
                },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth()
                    .border(0.dp, Color.Transparent, RoundedCornerShape(14.dp)),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = accentBlue,
                    unfocusedBorderColor = accentBlue.copy(alpha = 0.28f),
                    focusedContainerColor = accentBlue.copy(alpha = 0.06f),
                    unfocusedContainerColor = accentBlue.copy(alpha = 0.09f),
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    cursorColor = accentBlue
                ),
                singleLine = true,
                textStyle = TextStyle(fontSize = 14.sp)
            )
            // A dismiss request, such as a tap outside the menu, closes the menu, and choosing an
            // item below closes it as well.
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Items keep the order of the flows list, and an empty list gives an empty menu.
                // Choosing an item only calls setFlowId with that flow's id, and the field's text
                // changes once the caller passes the new selectedFlow.
                flows.value.filter { it.isActive }.forEach { flow ->
                    DropdownMenuItem(
                        text = { Text(flow.displayName, fontSize = 14.sp) },
                        onClick = {
                            viewModel.setFlowId(flow.id)
                            expanded = false
                        }
                    )
                }
            }
        }

        // A controlled field: it always shows uiState.number, so whatever setNumber stores is what
        // the user sees. If setNumber rejects or reformats input, the field shows that result
        // rather than the raw keystrokes.
        if (needsNumber) {
            // KeyboardType.Phone picks only the soft keyboard layout, and both typed and pasted
            // text end up in setNumber.
            OutlinedTextField(
                value = uiState.value.number,
                onValueChange = viewModel::setNumber,
                label = { Text("Number", fontSize = 13.sp) },
                enabled = true,
                placeholder = { Text("012XXXXXXXX", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                leadingIcon = {
                    val animatedIconSize by animateDpAsState(
                        targetValue = 20.dp,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy)
                    )
                    Text("📱", fontSize = 14.sp, color = accentBlue, modifier = Modifier.size(animatedIconSize))
                },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            // Paste a number from the clipboard; without clip text, ask about clipboard access
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            val pasted = clipboard?.primaryClip
                                ?.takeIf { it.itemCount > 0 }
                                ?.getItemAt(0)
                                ?.text
                                ?.toString()

                            if (!pasted.isNullOrBlank()) {
                                // Pasted text goes through setNumber, the same path as typed
                                // input.
                                viewModel.setNumber(pasted)
                            } else {
                                // Reached when the clipboard service is unavailable, there is no
                                // primary clip, it has zero items, the first item has no text, or
                                // that text is blank. This code only sets the flag to true and
                                // never clears it.
                                showClipboardPermissionDialog.value = true
                            }
                        }
                    ) {
                        // The "Paste" description gives the icon-only button a spoken label for
                        // accessibility services.
                        Icon(
                            imageVector = Icons.Default.ContentPaste,
                            contentDescription = "Paste",
                            tint = accentBlue,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier
                    .fillMaxWidth()
            )
        }

        // KeyboardType.Decimal only picks the soft keyboard; pasted or hardware-typed text still
        // reaches setAmount unchanged.
        if (needsAmount) {
            // Like the number field, this one is controlled by uiState.amount, but it has no paste
            // shortcut.
            OutlinedTextField(
                value = uiState.value.amount,
                onValueChange = viewModel::setAmount,
                label = { Text("Amount", fontSize = 13.sp) },
                enabled = true,
                placeholder = { Text("Amount (EGP)", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                leadingIcon = {
                    val animatedIconSize by animateDpAsState(
                        targetValue = 20.dp,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy)
                    )
                    Text("💰", fontSize = 14.sp, color = accentBlue, modifier = Modifier.size(animatedIconSize))
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
        }

        // One shape instance is shared by shadow, clip and border, so all three follow the same
        // 14dp corners.
        val buttonShape = RoundedCornerShape(14.dp)

        // Modifier order matters. The shadow comes before clip so it is drawn outside the clipped
        // area, clip comes before background so the gradient gets rounded corners, and clickable
        // comes last so its ripple stays inside the shape. clickable(enabled = canRun) drops taps
        // when canRun is false.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .shadow(
                    elevation = if (canRun) 8.dp else 0.dp,
                    shape = buttonShape,
                    ambientColor = AamaBluePrimary,
                    spotColor = AamaBlueLight
                )
                .clip(buttonShape)
                .background(
                    brush = Brush.linearGradient(
                        colors = if (canRun) {
                            // With default start and end offsets, linearGradient runs diagonally
                            // from the top-left to the bottom-right corner.
                            listOf(AamaBluePrimary, AamaBlueLight)
                        } else {
                            // Two identical colors make the same gradient call produce a flat
                            // disabled fill.
                            listOf(
                                MaterialTheme.colorScheme.surfaceVariant,
                                MaterialTheme.colorScheme.surfaceVariant
                            )
                        }
                    )
                )
                .border(
                    width = 1.dp,
                    color = if (canRun) Color.White.copy(alpha = 0.35f) else MaterialTheme.colorScheme.outlineVariant,
                    shape = buttonShape
                )
                .clickable(enabled = canRun) {
                    // Only canRun gates this call. Nothing here checks isRunning, so whether a tap
                    // during a run is ignored depends on the canRun value the caller passes.
                    viewModel.runFlow()
                },
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // isRunning is independent of canRun, so a run in progress with canRun false still
                // shows the white spinner and text, but on the surfaceVariant background.
                if (uiState.value.isRunning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    // The label is fixed white, unlike the idle label, so it does not switch
                    // colors with canRun.
                    Text("Running...", fontWeight = FontWeight.Bold, fontSize = 14.5.sp, color = Color.White)
                } else {
                    // In the idle state, the icon and label tint follow canRun, turning white on
                    // the gradient and onSurfaceVariant on the flat fill.
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (canRun) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        "Run",
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.5.sp,
                        color = if (canRun) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

// FlowTemplateEntity has no display name, category or active flag: the card shows the flow's
// name, every stored flow counts as active, and no category means the clipboard icon.
private val FlowTemplateEntity.displayName: String get() = name
private val FlowTemplateEntity.category: String? get() = null
private val FlowTemplateEntity.isActive: Boolean get() = true
