package com.zalbero.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.zalbero.accessibility.UssdAccessibilityEntryPoint
import dagger.hilt.android.EntryPointAccessors

/**
 * Captures carrier response SMS messages during a USSD session and
 * delivers them to the UssdSessionBridge.
 *
 * Activation:  only responds when the bridge reports an active session
 *              or is waiting for an SMS result.
 *
 * Filter: only the first message (its parts joined) whose sender or body
 *         matches a known carrier identifier is posted to the bridge.
 */
class SmsResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        try {
            val entryPoint = EntryPointAccessors.fromApplication(
                context.applicationContext,
                UssdAccessibilityEntryPoint::class.java
            )
            val bridge = entryPoint.ussdSessionBridge()

            // Only intercept when a USSD session is active or waiting for an SMS response
            val sessionActive = bridge.sessionActive.value
            val smsWaiting    = bridge.waitingForSmsResult.value
            if (!sessionActive && !smsWaiting) {
                Log.d(TAG, "Ignoring SMS — no active USSD session")
                return
            }

            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
            // A long message arrives as several parts in one broadcast; its parts are joined.
            for ((sender, parts) in messages.groupBy { it.originatingAddress ?: "" }) {
                val body   = parts.joinToString("") { it.messageBody ?: "" }

                Log.d(TAG, "SMS from '$sender': ${body.take(80)}")

                // Match against known carrier senders or body keywords.
                val isCarrierSender = CARRIER_SENDERS.any { sender.contains(it, ignoreCase = true) }
                val isCarrierBody   = CARRIER_KEYWORDS.any { body.contains(it, ignoreCase = true) }

                if (isCarrierSender || isCarrierBody) {
                    Log.i(TAG, "Carrier SMS captured — posting to bridge: ${body.take(80)}")
                    bridge.postSmsResponse(body)
                    return  // handle only the first carrier message
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in SmsResultReceiver", e)
        }
    }
}

/** Known carrier sender identifiers */
internal val CARRIER_SENDERS = setOf(
    "EVCPLUS", "EVC", "Hormuud", "HORMUUD",
    "711", "712", "710",
    "WAAFI", "15020", "15030",
)

/** Body keywords that indicate a carrier response message */
internal val CARRIER_KEYWORDS = setOf(
    "EVCPLUS", "evcplus", "EVC-PLUS", "evc-plus",
    "uwareejisay", "Uwareejisay", "uwareeji",
    "lacag", "Lacag", "Haraagaagu", "haraagaagu",
    "WAAFI", "waafi",
    "Hormuud", "HORMUUD",
)

internal const val TAG = "SmsResultReceiver"
