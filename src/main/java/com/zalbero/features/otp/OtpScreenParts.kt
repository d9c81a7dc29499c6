package com.zalbero.features.otp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.R
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.theme.LocalIsDarkTheme

/** Balance card: the glass card around [OtpCheckTabContent]. */
@Composable
internal fun OtpCheckBalance(balance: OtpBalanceState, loading: Boolean, viewModel: OtpViewModel, error: String?) {
    LiquidGlassCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        OtpCheckTabContent(balance, loading, viewModel, error)
    }
}

/**
 * Order form card around [OtpCheckCardContent]. The caller keeps each field as a value plus a
 * change callback; [ForwardingState] presents each pair as the MutableState the content edits.
 */
@Composable
internal fun OtpCheckForm(
    viewModel: OtpViewModel,
    context: Context,
    amount: String,
    onAmountChange: (String) -> Unit,
    sendingNumber: String,
    onSendingNumberChange: (String) -> Unit,
    paymentMethod: String,
    onPaymentMethodChange: (String) -> Unit
) {
    val content = OtpCheckCardContent(
        viewModel,
        context,
        ForwardingState(amount, onAmountChange),
        ForwardingState(sendingNumber, onSendingNumberChange),
        ForwardingState(paymentMethod, onPaymentMethodChange)
    )
    LiquidGlassCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        with(content) { OtpCheckCardContent() }
    }
}

/** Reads the caller's current value; writes go to the caller's callback. */
private class ForwardingState(
    private val current: String,
    private val onChange: (String) -> Unit
) : MutableState<String> {
    override var value: String
        get() = current
        set(next) = onChange(next)

    override fun component1(): String = value
    override fun component2(): (String) -> Unit = onChange
}

/** Request card: the curl snippet, selectable, with a button that copies all of it. */
@Composable
internal fun OtpDocsCurl(context: Context, curlSnippet: String) {
    val dark = LocalIsDarkTheme.current
    LiquidGlassCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Send OTP", fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("cURL command", curlSnippet))
                    Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show()
                }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.ContentCopy, contentDescription = "Copy cURL", modifier = Modifier.size(14.dp))
                }
            }
            SelectionContainer {
                Text(
                    curlSnippet,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (dark) Color(0xFF0D1520) else Color(0xFFEBF2FC), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    fontSize = 10.5.sp,
                    fontFamily = FontFamily.Monospace,
                    color = if (dark) Color(0xFFB8FFD0) else Color(0xFF1B5E20),
                    lineHeight = 15.sp
                )
            }
        }
    }
}

/** Response example card (see [OtpDocsResponseCard]). */
@Composable
internal fun LazyItemScope.OtpDocsResponse(responseSnippet: String) {
    with(OtpDocsResponseCard(responseSnippet)) { invoke() }
}
