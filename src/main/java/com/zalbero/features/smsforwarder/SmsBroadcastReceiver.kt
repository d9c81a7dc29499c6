package com.zalbero.features.smsforwarder

import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.zalbero.core.data.entities.SmsReceivedLogEntity
import com.zalbero.core.data.repository.SmsForwarderRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SMS_RECEIVED: logs each received message (joined from its parts) and hands it to the forwarder
 * rules.
 */
@AndroidEntryPoint
class SmsBroadcastReceiver : Hilt_SmsBroadcastReceiver() {

    @Inject lateinit var repository: SmsForwarderRepository
    @Inject lateinit var dispatcher: SmsForwardDispatcher

    companion object {
        private const val TAG = "SmsBroadcastReceiver"
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val parts = try {
            Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Unreadable SMS intent", e)
            return
        }
        // A long SMS arrives as several parts from the same sender.
        val messages = parts.groupBy { it.originatingAddress.orEmpty() }
            .map { (sender, ps) -> sender to ps.joinToString("") { it.messageBody.orEmpty() } }
        if (messages.isEmpty()) return
        val subId = intent.getIntExtra("subscription", -1)

        val pending = goAsync()
        scope.launch {
            try {
                for ((sender, body) in messages) {
                    repository.insertReceivedLog(SmsReceivedLogEntity(sender = sender, body = body))
                    dispatcher.dispatch(sender, body, SmsForwardDispatcher.SOURCE_SMS, subId)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to handle received SMS", e)
            } finally {
                pending.finish()
            }
        }
    }
}
