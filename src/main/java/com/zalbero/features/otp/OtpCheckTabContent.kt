/*
 * Renders the balance panel of the OTP screen: a header row with a refresh control, then either
 * the loaded balance and message count or a fetch button, then any error text. The caller passes
 * in balance, loading and error, so this composable only reads state and does not change it. Both
 * the refresh icon and the fetch button call viewModel.checkBalance(). While loading is true,
 * neither control can be tapped, because the icon is replaced by a spinner and the button is
 * disabled.
 */
package com.zalbero.features.otp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary

@Composable
internal fun BoxScope.OtpCheckTabContent(
    balance: OtpBalanceState,
    loading: Boolean,
    viewModel: OtpViewModel,
    error: String?,
) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text("Account Balance", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // While a check is running, the spinner takes the refresh icon's place, so the header
            // offers no tap target until loading turns false.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = AamaBluePrimary, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = { viewModel.checkBalance() }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Refresh, null, tint = AamaBluePrimary, modifier = Modifier.size(16.dp))
                }
            }
        }
        // The loaded flag picks the branch. Once it is true, the fetch button is gone and the
        // header icon is the only way to check again.
        if (balance.loaded) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Balance", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The first $ is a literal dollar sign and the second opens the template. For
                    // example, a balance of 12.5 shows as "$12.50". String.format uses the default
                    // locale, so some locales show a comma as the decimal separator.
                    Text("$${"%.2f".format(balance.balance)}", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = AamaBluePrimary)
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Messages", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("${balance.messages}", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
                }
            }
        } else {
            // This button is the only entry point before a first successful load. It is disabled
            // while loading, like the header icon.
            Button(
                onClick = { viewModel.checkBalance() },
                modifier = Modifier.fillMaxWidth().height(38.dp),
                enabled = !loading,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AamaBluePrimary),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Icon(Icons.Default.AccountBalanceWallet, null)
                Spacer(Modifier.width(6.dp))
                Text("Fetch Balance", fontSize = 12.5.sp)
            }
        }
        // A null error shows nothing. A non-null error is shown below either branch, so it can
        // appear next to values that are already loaded.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.5.sp)
        }
    }
}
