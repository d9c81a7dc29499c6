/*
 * TEST STAND-IN (not app code): a user's HTTPS webhook endpoint, the target of SMS forwarder rules.
 * A loopback HTTPS server (certificate trusted through the JVM trust store by LoopbackTls) that keeps
 * every request it receives; it accepts requests on any path (200 with the running count) and
 * rejects those under /fail (500).
 */
package com.zalbero.sms

import com.zalbero.stubs.gateway.LoopbackTls
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class HttpsWebhookReceiver : Closeable {
    val received = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        LoopbackTls.serve(this) { request ->
            received += request
            if (request.path.orEmpty().startsWith("/fail")) {
                MockResponse().setResponseCode(500).setBody("""{"error":"rejected"}""")
            } else {
                MockResponse().setBody("""{"received":${received.size}}""")
            }
        }
    }

    fun url(path: String): String = server.url(path).toString()

    override fun close() = server.shutdown()
}
