// STAND-IN (tests only): the phone's dialer/USSD dialog and the carrier network behind it, which can't be
// had under Robolectric. It catches the dial the app starts (ACTION_CALL tel:, or LockedScreenDialActivity,
// which it launches so that activity places the call), shows the carrier's menu to UssdAccessibilityService
// as accessibility events on a dialog node tree (message, input, Send/OK button), reads what the service
// types (ACTION_SET_TEXT) and clicks, and answers from the menu data in stubs/resources/ussd/ and its own
// account state (PIN, balance). After a final screen it can send the carrier's SMS (an SMS_RECEIVED
// broadcast with a real SMS-DELIVER PDU) to the app's receivers.
package com.zalbero.stubs.device

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.zalbero.accessibility.UssdAccessibilityService
import com.zalbero.features.overlay.LockedScreenDialActivity
import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UssdPhoneDevice(
    private val app: Application,
    private val service: UssdAccessibilityService,
) {
    private val menu: JsonObject = Json.parseToJsonElement(
        javaClass.classLoader!!.getResource("ussd/carrier_menu.json")!!.readText()
    ).jsonObject
    private val screens = menu["screens"]!!.jsonObject
    private val pin = menu["account"]!!.jsonObject["pin"]!!.jsonPrimitive.content
    private var balance = BigDecimal(menu["account"]!!.jsonObject["balance"]!!.jsonPrimitive.content)

    /** Every code dialed, in order, and how many dials came through the lock-screen activity. */
    val dialed = mutableListOf<String>()
    var lockScreenLaunches = 0
        private set

    private var vars = mutableMapOf<String, String>()
    private var screen: String? = null
    private var typed = ""
    private var sendPressed = false
    private var okPressed = false
    private var smsDue: Pair<Long, String>? = null

    /** The system enabling the accessibility service: listed in settings, then connected. */
    fun connect() {
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${UssdAccessibilityService::class.java.name}"
        )
        UssdAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
    }

    /** One tick of the device, on the main thread: catch dials, act on pressed buttons, run the main looper. */
    fun pump() {
        // A dialog dismissed with OK closes before the next dial can open a new one.
        if (okPressed) {
            okPressed = false
            screen = null
            shadowOf(service).setRootInActiveWindow(null)
        }
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            when {
                intent.action == Intent.ACTION_CALL && intent.data?.scheme == "tel" ->
                    dial(intent.data!!.schemeSpecificPart)
                intent.component?.className == LockedScreenDialActivity::class.java.name -> {
                    lockScreenLaunches++
                    Robolectric.buildActivity(LockedScreenDialActivity::class.java, intent).setup()
                }
            }
        }
        if (sendPressed) {
            sendPressed = false
            answer(typed.trim())
        }
        smsDue?.let { (at, body) ->
            if (System.currentTimeMillis() >= at) { smsDue = null; sendSms(body) }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dial(code: String) {
        dialed += code
        for (entry in menu["codes"]!!.jsonArray) {
            val pattern = entry.jsonObject["code"]!!.jsonPrimitive.content
            val names = PLACEHOLDER.findAll(pattern).map { it.groupValues[1] }.toList()
            val regex = Regex(buildString {
                PLACEHOLDER.split(pattern).forEachIndexed { i, part ->
                    append(Regex.escape(part))
                    if (i < names.size) append(if (names[i] == "amount") """(\d+(?:\*\d{1,2})?)""" else """(\+?\d+)""")
                }
            })
            val m = regex.matchEntire(code) ?: continue
            vars = names.zip(m.groupValues.drop(1)).toMap().toMutableMap()
            // The carrier reads '*' inside the amount as its decimal point.
            vars["amount"]?.let { vars["amount"] = it.replace('*', '.') }
            return show(entry.jsonObject["screen"]!!.jsonPrimitive.content)
        }
        show("invalid")
    }

    private fun answer(input: String) {
        val options = screens[screen]?.jsonObject?.get("options")?.jsonObject ?: return
        val next = options.entries.firstOrNull { (k, _) -> k == input || (k == "{pin}" && input == pin) }?.value
            ?: options["*"] ?: return show("invalid")
        show(next.jsonPrimitive.content)
    }

    private fun show(name: String) {
        val s = screens[name]!!.jsonObject
        if (s["debit"]?.jsonPrimitive?.boolean == true) {
            val amount = BigDecimal(vars["amount"])
            val ok = amount <= balance
            if (ok) balance -= amount
            return show((if (ok) s["ok"] else s["short"])!!.jsonPrimitive.content)
        }
        screen = name
        typed = ""
        val message = fill(s["text"]!!.jsonPrimitive.content)
        val hasInput = s["options"] != null
        s["sms"]?.let { smsDue = System.currentTimeMillis() + 300 to fill(it.jsonPrimitive.content) }

        val root = node("android.widget.FrameLayout")
        shadowOf(root).addChild(node("android.widget.TextView", message).apply { viewIdResourceName = "android:id/message" })
        if (hasInput) {
            val input = node("android.widget.EditText").apply { isEditable = true }
            shadowOf(input).setOnPerformActionListener { action, args ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    typed = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString().orEmpty()
                }
                true
            }
            shadowOf(root).addChild(input)
        }
        val button = node("android.widget.Button", if (hasInput) "Send" else "OK").apply { viewIdResourceName = "android:id/button1" }
        shadowOf(button).setOnPerformActionListener { action, _ ->
            if (action == AccessibilityNodeInfo.ACTION_CLICK) { if (hasInput) sendPressed = true else okPressed = true }
            true
        }
        shadowOf(root).addChild(button)
        shadowOf(service).setRootInActiveWindow(root)

        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = PHONE_PACKAGE
            className = "android.app.AlertDialog"
            text.add(message)
        }
        service.onAccessibilityEvent(event)
    }

    private fun fill(text: String): String =
        PLACEHOLDER.replace(text) { m ->
            if (m.groupValues[1] == "balance") balance.setScale(2).toPlainString() else vars[m.groupValues[1]] ?: m.value
        }

    private fun node(cls: String, label: String? = null): AccessibilityNodeInfo =
        AccessibilityNodeInfo.obtain().apply {
            className = cls
            packageName = PHONE_PACKAGE
            if (label != null) text = label
        }

    /**
     * The carrier's SMS as the modem delivers it: SMS_RECEIVED with 3GPP SMS-DELIVER PDUs (UCS-2
     * text). A body longer than one SMS goes as several parts, each with a concatenation header.
     */
    private fun sendSms(body: String) {
        val sender = menu["sms_sender"]!!.jsonPrimitive.content
        val digits = (if (sender.length % 2 == 1) sender + "F" else sender).chunked(2).map { it.reversed() }
        val parts = if (body.length <= 70) listOf(body) else body.chunked(67)
        val pdus = parts.mapIndexed { i, part ->
            val header = if (parts.size == 1) byteArrayOf() else byteArrayOf(0x05, 0x00, 0x03, 0x2A, parts.size.toByte(), (i + 1).toByte())
            val ud = header + part.toByteArray(Charsets.UTF_16BE)
            // First octet: SMS-DELIVER, no more messages to send, and the header flag for parts.
            byteArrayOf(0x00, (if (parts.size == 1) 0x04 else 0x44).toByte(), sender.length.toByte(), 0x81.toByte()) +
                digits.map { it.toInt(16).toByte() } +
                byteArrayOf(0x00, 0x08) +
                // Timestamp 2024-01-15 12:00:00 +00, in swapped semi-octets.
                byteArrayOf(0x42, 0x10, 0x51, 0x21, 0x00, 0x00, 0x00) +
                byteArrayOf(ud.size.toByte()) + ud
        }
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).apply {
            putExtra("pdus", pdus.toTypedArray<Any>())
            putExtra("format", "3gpp")
        }
        // The modem's broadcast comes from the system, which holds BROADCAST_SMS (the receivers require it).
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS)
        app.sendBroadcast(intent)
    }

    private companion object {
        const val PHONE_PACKAGE = "com.android.phone"
        val PLACEHOLDER = Regex("""\{(\w+)\}""")
    }
}
