package com.zalbero.sms

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.data.AppDatabase
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsForwardMode
import com.zalbero.core.data.entities.SmsForwardStatus
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.core.data.repository.SmsForwarderRepository
import com.zalbero.features.notifications.NotificationCatcherService
import com.zalbero.features.smsforwarder.SmsBroadcastReceiver
import com.zalbero.flows.launchPastSetup
import com.zalbero.flows.waitForNode
import com.zalbero.flows.openBottomTab
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 13-15: forwarder rules made on the screen, SMS and notification forwarding, notification capture. */
@RunWith(RobolectricTestRunner::class)
class SmsForwarderTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    private val endpoint = HttpsWebhookReceiver()
    // The graph's repository, through the receiver's own injection.
    private val repository: SmsForwarderRepository by lazy {
        SmsBroadcastReceiver().apply { onReceive(app, Intent("none")) }.repository
    }

    @Before fun setUp() = freshDatabaseAndWorkManager(app)

    @After fun tearDown() = endpoint.close()

    /** The edit screen is a lazy list: bring the node into view first. */
    private fun show(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)
        return compose.onNode(matcher)
    }

    @Test
    fun ruleMadeOnScreenForwardsMatchingSmsOnly() = launchPastSetup().use {
        compose.openBottomTab("Flows")
        compose.onNodeWithText("SMS Rules").performClick()
        compose.onNodeWithContentDescription("New SMS rule").performClick()
        compose.onNode(field("Rule Name")).performTextInput("Bank")
        show(hasText("Custom Filter")).performClick()
        show(field("Sender / App Package ID")).performTextInput("+15550001")
        show(field("Message Contains")).performTextInput("credited, deposit")
        show(field("Webhook URL")).performTextInput("ftp://nowhere")
        show(hasText("Save Rule")).performClick()
        show(hasText("Enter a valid HTTP or HTTPS URL.")).assertExists()
        show(field("Webhook URL")).performTextReplacement(endpoint.url("/hook"))
        show(hasText("Save Rule")).performClick()
        compose.waitUntil(10_000) { runBlocking { repository.allRules.first() }.isNotEmpty() }
        // Saving brings the user back to the SMS rules tab.
        compose.waitForNode(hasText("SMS Rules") and isSelected())

        receiveSms("+15550001", "Account credited with 50 \"USD\"")
        receiveSms("+15550002", "Account credited with 70")   // other sender
        val log = awaitLogs(1).single()
        assertEquals(SmsForwardStatus.SUCCESS to 200, log.status to log.responseCode)
        assertEquals("""{"received":1}""", log.responseBody)
        val request = endpoint.received.single()
        assertEquals("POST" to "application/json; charset=utf-8", request.method to request.getHeader("Content-Type"))
        val sent = JSONObject(request.body.readUtf8())
        assertEquals(listOf("+15550001", "Account credited with 50 \"USD\"", "SMS"),
            listOf(sent.getString("sender"), sent.getString("message"), sent.getString("source")))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.zalbero.SMS_FORWARD_SUCCESS" && it.`package` == app.packageName })
        awaitTrue { runBlocking { repository.getRecentReceivedLogs().first() }.size == 2 }
        assertEquals(1, runBlocking { repository.allLogs.first() }.size)
    }

    @Test
    fun listenerBannerIsCheckedAgainWhenTheScreenResumes() = launchPastSetup().use { scenario ->
        compose.openBottomTab("Flows")
        compose.onNodeWithText("SMS Rules").performClick()
        compose.onNodeWithContentDescription("New SMS rule").performClick()
        show(hasText("Incoming SMS")).performClick()
        show(hasText("App Notifications")).performClick()
        show(hasText("Custom Filter")).performClick()
        val banner = hasText("Notification Listener not enabled. Tap to enable in Settings.")
        show(banner).assertExists()
        // The user enables the listener in Settings and comes back.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${NotificationCatcherService::class.java.name}")
        scenario.moveToState(Lifecycle.State.STARTED)
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        compose.onNode(banner).assertDoesNotExist()
    }

    @Test
    fun filtersAndSourcesDecideAndFailingEndpointLogsFailed() {
        runBlocking {
            repository.upsertRule(SmsForwarderRuleEntity(name = "Fail", webhookUrl = endpoint.url("/fail"),
                forwardMode = SmsForwardMode.FILTER, filterNotContains = "otp", headers = """{"X-Key":"k1"}"""))
            repository.upsertRule(SmsForwarderRuleEntity(name = "Notif only", webhookUrl = endpoint.url("/n"),
                srcIncoming = false, srcNotification = true))
            repository.upsertRule(SmsForwarderRuleEntity(name = "Off", webhookUrl = endpoint.url("/off"), isEnabled = false))
        }
        receiveSms("+15550003", "Your OTP is 1234")      // blocked by not-contains
        receiveSms("+15550003", "Balance 10")
        val log = awaitLogs(1).single()
        assertEquals(listOf("Fail", SmsForwardStatus.FAILED, 500, """{"error":"rejected"}"""),
            listOf(log.ruleName, log.status, log.responseCode, log.responseBody))
        assertEquals("k1", endpoint.received.single().getHeader("X-Key"))
    }

    @Test
    fun postedNotificationIsLoggedOnceAndForwardedByNotificationRule() {
        runBlocking {
            repository.upsertRule(SmsForwarderRuleEntity(name = "Wallet", webhookUrl = endpoint.url("/n"), srcIncoming = false,
                srcNotification = true, forwardMode = SmsForwardMode.FILTER, filterSender = "com.wallet.app"))
        }
        val service = Robolectric.buildService(NotificationCatcherService::class.java).create().get()
        fun post(pkg: String, id: Int, text: String) = service.onNotificationPosted(StatusBarNotification(
            pkg, pkg, id, null, 10001, 0,
            Notification.Builder(app, "c").setContentTitle("Wallet").setContentText(text).build(),
            Process.myUserHandle(), null, System.currentTimeMillis()))
        post("com.wallet.app", 1, "Received 20")
        post("com.wallet.app", 1, "Received 20")          // same key within 4 s
        post("com.wallet.app", 2, "Received 20")          // same content within 5 min
        post("com.other.app", 3, "Received 20")           // logged, but no rule takes it
        val log = awaitLogs(1).single()
        assertEquals(listOf("com.wallet.app", "Wallet: Received 20", "NOTIFICATION", SmsForwardStatus.SUCCESS),
            listOf(log.sender, log.body, log.msgType, log.status))
        val captured = runBlocking { AppDatabase.getInstance(app).notificationLogDao().getAllOnce() }
        assertEquals(listOf("com.other.app", "com.wallet.app"), captured.map { it.packageName }.sorted())
    }

    /** The carrier's SMS_RECEIVED broadcast with one GSM deliver PDU (UCS-2 text). */
    private fun receiveSms(from: String, text: String) {
        val digits = from.removePrefix("+")
        val bcd = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).map { "${it[1]}${it[0]}" }.joinToString("")
        val body = text.toByteArray(Charsets.UTF_16BE)
        val hex = "0004" + "%02X91".format(digits.length) + bcd + "0008" + "42101121436500" + "%02X".format(body.size)
        val pdu = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + body
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS)
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu) as java.io.Serializable).putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until [count] forward logs exist and none is PENDING. */
    private fun awaitLogs(count: Int): List<SmsForwardLogEntity> {
        var logs = emptyList<SmsForwardLogEntity>()
        awaitTrue {
            logs = runBlocking { repository.allLogs.first() }
            logs.size >= count && logs.none { it.status == SmsForwardStatus.PENDING }
        }
        Thread.sleep(300)   // nothing more arrives
        assertEquals(logs.size, runBlocking { repository.allLogs.first() }.size)
        return logs
    }

    private fun field(label: String) = hasText(label) and hasSetTextAction()

    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
