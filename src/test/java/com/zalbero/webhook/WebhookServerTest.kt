package com.zalbero.webhook

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MainActivity
import com.zalbero.MyApplication
import com.zalbero.core.security.SecureStorage
import com.zalbero.data.resetAppDatabase
import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.flows.launchPastSetup
import com.zalbero.gateway.awaitValue
import com.zalbero.gateway.saveRunnableFlow
import com.zalbero.stubs.gateway.GatewayStandIn
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.SocketFactory
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Job 9: the local webhook server, started and stopped from the Webhook screen, called like curl. */
@RunWith(RobolectricTestRunner::class)
class WebhookServerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()

    private val http = OkHttpClient()
    /**
     * Binding port 0 lets the OS pick a free port, which is released at once and then handed to
     * the app as its webhook port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var gateway: GatewayStandIn
    private lateinit var service: ServiceController<WebhookForegroundService>
    private lateinit var token: String
    private lateinit var activity: ActivityScenario<MainActivity>
    private lateinit var storage: SecureStorage

    @Before fun startFromScreen() {
        resetAppDatabase()
        activity = launchPastSetup()
        activity.onActivity { storage = it.secureStorage }
        gateway = GatewayStandIn(app).start()
        token = gateway.approve(storage.deviceId)   // the local webhook token is the gateway-issued one
        storage.apiToken = token
        storage.gatewayUrl = gateway.url
        storage.webhookPort = port
        compose.onNodeWithText("Connection to Server").performClick()   // dashboard -> Webhook screen
        compose.onNodeWithText("Start server").performClick()
        // The host's part: Android creates the service the screen asked for.
        val started = shadowOf(app).nextStartedService
        assertEquals(WebhookForegroundService.ACTION_START, started.action)
        // Start id 1; the stop command later goes to this same controller as start id 2.
        service = Robolectric.buildService(WebhookForegroundService::class.java, started).create().startCommand(0, 1)
        // A refused connection or a non-JSON reply becomes null through runCatching, so setup
        // keeps polling until /health answers.
        awaitValue { runCatching { call("GET", "/health") }.getOrNull() }
    }

    @After fun tearDown() { activity.close(); gateway.close() }

    /** A client whose connections (its own, not pooled ones) leave from another loopback [address]. */
    private fun clientFrom(address: String) = http.newBuilder().connectionPool(ConnectionPool()).socketFactory(object : SocketFactory() {
        // Binding to port 0 fixes the source address and lets the OS choose the source port. Every
        // other overload throws, so a client that reached for one would fail loudly instead of
        // quietly leaving from the default address.
        override fun createSocket() = Socket().apply { bind(InetSocketAddress(address, 0)) }
        override fun createSocket(host: String, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = throw UnsupportedOperationException()
    }).build()

    /**
     * Returns the status code with the parsed body, so every reply checked here must carry a JSON
     * object body.
     */
    private fun call(method: String, path: String, auth: String? = null, body: String? = null, ip: String? = null, client: OkHttpClient = http): Pair<Int, JSONObject> {
        val b = Request.Builder().url("http://127.0.0.1:$port$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        auth?.let { b.header("Authorization", "Bearer $it") }
        // Lets tests show that the rate limit ignores this header.
        ip?.let { b.header("X-Forwarded-For", it) }
        return client.newCall(b.build()).execute().use { it.code to JSONObject(it.body!!.string()) }
    }

    @Test fun healthAuthChecksRateLimitAndStopFreesPort() {
        assertEquals("UP", call("GET", "/health").second.getString("status"))
        val job = """{"flow":"evc","number":"0612345678","amount":"10"}"""
        assertEquals(401, call("POST", "/webhook", "wrong", job).first)
        // With no token the reply is 401, while the same path with the token gives 404, so
        // authorization is checked before the job lookup.
        assertEquals(401, call("GET", "/job/x").first)
        assertEquals(404, call("GET", "/job/x", token).first)
        assertEquals(400, call("POST", "/webhook", token, """{"number":"1"}""").first)
        val (code, missing) = call("POST", "/webhook", token, """{"flow":"nope","number":"1","amount":"2"}""")
        assertEquals(404 to "FAILED", code to missing.getString("status"))
        // This stays off for the rest of the test, which explains the 403 at the end.
        storage.isWebhooksEnabled = false
        assertEquals(403, call("POST", "/webhook", token, job).first)
        // With no API token stored, a request without one is not authorized either.
        storage.apiToken = ""
        assertEquals(401, call("POST", "/webhook", null, job).first)
        assertEquals(401, call("GET", "/job/x").first)
        storage.apiToken = token
        // 60 requests a minute per client address, whatever forwarding header it sends; another
        // address has its own budget.
        repeat(60) { call("POST", "/webhook", "wrong", job, ip = "10.0.0.$it") }
        // The 61st call from the same socket address is refused even with the right token and an
        // unused header value.
        assertEquals(429, call("POST", "/webhook", token, job, ip = "10.0.1.1").first)
        assertEquals(403, call("POST", "/webhook", token, job, client = clientFrom("127.0.0.2")).first)

        compose.onNodeWithText("Stop server").performClick()
        val stop = shadowOf(app).nextStartedService
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        // This bind throws if the stopped server still holds the port.
        ServerSocket(port).close()   // the port is free again
        compose.onNodeWithText("Start server").assertExists()
    }

    @Test fun acceptedJobRunsIsReportedAndCalledBack() {
        val phone = saveRunnableFlow(app, storage)
        val body = """{"jobId":"wh-1","flow":"evc","number":"0612345678","amount":"10","callback_url":"${gateway.receiverUrl("shop")}"}"""
        val (code, queued) = call("POST", "/webhook", token, body)
        assertEquals(listOf(202, "wh-1", "QUEUED"), listOf(code, queued.getString("jobId"), queued.getString("status")))
        // The signed, encrypted result reaches the caller's HTTPS receiver; /job/{id} tells the same.
        val cb = awaitValue(tick = phone::pump) { gateway.callbacks.poll() }
        assertEquals(listOf("/receiver/shop", "wh-1", "SUCCESS"), listOf(cb.path, cb.body.getString("jobId"), cb.body.getString("status")))
        val (_, job) = call("GET", "/job/wh-1", token)
        assertEquals(listOf("SUCCESS", "evc", "0612345678"), listOf("status", "flowName", "number").map(job::getString))
    }
}
