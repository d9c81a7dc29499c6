package com.zalbero.features.history

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import com.zalbero.features.smsforwarder.SmsForwardWorker

/**
 * BroadcastReceiver that fires when an SMS is forwarded successfully.
 * Auto-switches the history tab to SMS.
 */
internal class HistoryScreenReceiver(
    private val selectedTab: MutableIntState,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Other actions delivered here are ignored; index 1 must stay the SMS tab's position in
        // HistoryScreenTabs.
        if (intent.action == SmsForwardWorker.ACTION_FORWARD_SUCCESS) {
            selectedTab.intValue = 1 // Switch to SMS
        }
    }
}
