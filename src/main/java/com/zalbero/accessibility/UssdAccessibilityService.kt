package com.zalbero.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.zalbero.core.ussd.UssdSessionBridge
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Log tag of 20 characters, within Android's 23-character tag limit.
 */
private const val TAG = "UssdAccessibilitySvc"

/**
 * Reads the phone's USSD dialogs and answers them for the running job.
 *
 * While the bridge reports an active session (or waits for the final result), each new message text of
 * the phone/dialer's USSD dialog is posted to [UssdSessionBridge.postResponse], never the same text twice
 * in a row. Each reply the engine queues on [UssdSessionBridge.replyChannel] is typed into the dialog's
 * input field and sent with its send button. A dialog without an input field ends the session and is
 * dismissed once its text is posted.
 */
class UssdAccessibilityService : AccessibilityService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var bridge: UssdSessionBridge? = null

    /** Last text posted to the bridge; cleared when a new session starts. */
    private var lastPosted: String? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        val b = EntryPointAccessors.fromApplication(
            applicationContext,
            UssdAccessibilityEntryPoint::class.java
        ).ussdSessionBridge()
        bridge = b
        _isEnabled.value = true
        Log.i(TAG, "Accessibility service connected")

        // Every attempt starts with sessionActive = true, so the same first menu may be posted again.
        scope.launch { b.sessionActive.collect { if (it) lastPosted = null } }
        scope.launch { for (reply in b.replyChannel) typeReply(reply) }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val b = bridge ?: return
        if (event == null) return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return
        if (!b.sessionActive.value && !b.waitingForSmsResult.value) return
        if (!isPhoneDialog(event.packageName?.toString())) return

        val root = rootInActiveWindow
        val text = (root?.let { messageText(it) } ?: event.text.joinToString("\n")).trim()
        if (text.isBlank() || text == lastPosted) return
        lastPosted = text
        Log.d(TAG, "USSD dialog: ${text.take(80)}")
        b.postResponse(text)

        // A dialog with nothing to type into is the session's last one.
        if (root != null && findNode(root, ::isInput) == null) dismiss(root)
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        _isEnabled.value = false
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        _isEnabled.value = false
        scope.cancel()
        super.onDestroy()
    }

    // ── Replies ───────────────────────────────────────────────────────────────

    private fun typeReply(reply: String) {
        val root = rootInActiveWindow
        val input = root?.let { findNode(it, ::isInput) }
        if (root == null || input == null) {
            Log.w(TAG, "No USSD input field to type the reply into")
            return
        }
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, reply)
        }
        input.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        val send = findNode(root) { isButton(it) && (it.viewIdResourceName == POSITIVE_BUTTON_ID || label(it) in SEND_LABELS) }
        if (send == null) Log.w(TAG, "No send button in the USSD dialog")
        send?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    private fun dismiss(root: AccessibilityNodeInfo) {
        val button = findNode(root) { isButton(it) && (it.viewIdResourceName == POSITIVE_BUTTON_ID || label(it) in DISMISS_LABELS) }
        if (button?.performAction(AccessibilityNodeInfo.ACTION_CLICK) != true) {
            performGlobalAction(GLOBAL_ACTION_BACK)
        }
    }

    // ── Dialog tree ───────────────────────────────────────────────────────────

    /** The dialog's message: the android:id/message node, else every plain text node joined by lines. */
    private fun messageText(root: AccessibilityNodeInfo): String? {
        findNode(root) { it.viewIdResourceName == MESSAGE_ID }?.text?.let { return it.toString() }
        val texts = mutableListOf<String>()
        walk(root) { n ->
            if (!isInput(n) && !isButton(n)) n.text?.toString()?.takeIf { it.isNotBlank() }?.let(texts::add)
        }
        return texts.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    private fun walk(node: AccessibilityNodeInfo, visit: (AccessibilityNodeInfo) -> Unit) {
        visit(node)
        for (i in 0 until node.childCount) node.getChild(i)?.let { walk(it, visit) }
    }

    private fun findNode(root: AccessibilityNodeInfo, match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        var found: AccessibilityNodeInfo? = null
        walk(root) { if (found == null && match(it)) found = it }
        return found
    }

    private fun isInput(n: AccessibilityNodeInfo) = n.isEditable || n.className?.toString()?.endsWith("EditText") == true
    private fun isButton(n: AccessibilityNodeInfo) = n.className?.toString()?.endsWith("Button") == true
    private fun label(n: AccessibilityNodeInfo) = n.text?.toString()?.trim()?.lowercase()

    private fun isPhoneDialog(pkg: String?): Boolean =
        pkg != null && pkg != packageName && PHONE_PACKAGE_HINTS.any { pkg.contains(it, ignoreCase = true) }

    companion object {
        private const val MESSAGE_ID = "android:id/message"
        private const val POSITIVE_BUTTON_ID = "android:id/button1"
        private val SEND_LABELS = setOf("send", "reply", "ok", "submit", "yes")
        private val DISMISS_LABELS = setOf("ok", "dismiss", "close", "cancel")
        /** The USSD dialog comes from the phone process or the OEM's dialer/telephony UI. */
        private val PHONE_PACKAGE_HINTS = listOf("phone", "dialer", "telephony", "telecom")

        private val _isEnabled = MutableStateFlow(false)

        /** True while the system has this service connected. */
        fun isEnabled(): StateFlow<Boolean> = _isEnabled.asStateFlow()
    }
}
