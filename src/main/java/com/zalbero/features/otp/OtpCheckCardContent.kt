/*
 * Shows an order form of amount, sending number and a choice of two payment methods, then builds
 * an order image from the entries and passes it on to be shared. The three inputs live in
 * MutableState holders supplied by the caller, so every edit writes straight into the caller's
 * state and the form recomposes from it. The button calls generateOrderImage on the view model and
 * then hands the file it returns to shareOrderImage. The button is enabled only when amount and
 * number hold non-blank text, and the payment method is never checked.
 */
package com.zalbero.features.otp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary

/**
 * Holds the view model, the context and the three state holders only as references. The caller
 * creates them and keeps them across recomposition.
 */
class OtpCheckCardContent(
    private val viewModel: OtpViewModel,
    private val context: Context,
    private val amount: MutableState<String>,
    private val sendingNumber: MutableState<String>,
    private val paymentMethod: MutableState<String>
) {
    /**
     * Declared as a BoxScope extension, so it can only be called inside a Box content lambda,
     * though the body uses no BoxScope member.
     */
    @Composable
    fun BoxScope.OtpCheckCardContent() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Create Order", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Every keystroke is stored as the raw string without validation. The decimal keyboard
            // only suggests the input type, so pasted text such as "12,5" or letters still reach
            // generateOrderImage unchanged.
            OutlinedTextField(
                value = amount.value,
                onValueChange = { amount.value = it },
                label = { Text("Amount", fontSize = 11.sp) },
                leadingIcon = { Text("$", fontSize = 13.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(fontSize = 13.sp)
            )
            // Like the amount, this text is stored as typed. The phone keyboard does not restrict
            // the characters it accepts.
            OutlinedTextField(
                value = sendingNumber.value,
                onValueChange = { sendingNumber.value = it },
                label = { Text("Sending Number", fontSize = 11.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(fontSize = 13.sp)
            )
            Text("Payment Method", fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip shows as selected by exact string match. If paymentMethod starts empty or
                // holds any other value, no chip is highlighted, yet that value is still sent on.
                // A click sets exactly one of the two.
                listOf("EVC+", "eDahab").forEach { method ->
                    FilterChip(
                        selected = paymentMethod.value == method,
                        onClick = { paymentMethod.value = method },
                        label = { Text(method, fontSize = 12.sp) },
                        modifier = Modifier.height(32.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AamaBluePrimary,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }
            // The order matters because shareOrderImage needs the file that generateOrderImage has
            // just returned. isNotBlank treats whitespace as empty, so "  " keeps the button
            // disabled.
            Button(
                onClick = {
                    val outputFile = viewModel.generateOrderImage(
                        context,
                        amount.value,
                        sendingNumber.value,
                        paymentMethod.value
                    )
                    viewModel.shareOrderImage(context, outputFile)
                },
                modifier = Modifier.fillMaxWidth().height(38.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AamaBluePrimary),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                enabled = amount.value.isNotBlank() && sendingNumber.value.isNotBlank()
            ) { Text("Generate & Share Order", fontSize = 13.sp) }
        }
    }
}
