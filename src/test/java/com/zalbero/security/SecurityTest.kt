package com.zalbero.security

import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.stubs.gateway.LoopbackTls
import java.io.IOException
import javax.crypto.AEADBadTagException
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Security core as the app's graph builds it (reached through the webhook service's injected fields). */
@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val service = Robolectric.buildService(WebhookForegroundService::class.java).create().get()
    private val security = service.requestSecurity

    @Test fun envelopesRoundTripSignatureAndTamper() {
        val v1 = security.buildSecureRequest("""{"jobId":"j1"}""", "key-1", "dev_a")
        assertEquals("""{"jobId":"j1"}""", security.decryptPayload(v1.encryptedBodyJson, "key-1", "dev_a"))
        assertEquals(security.hmacSha256("key-1", "${v1.encryptedBodyJson}.${v1.timestamp}.${v1.nonce}"), v1.signature)
        // The key is bound to the device id; a flipped ciphertext byte fails the GCM tag.
        assertThrows(AEADBadTagException::class.java) { security.decryptPayload(v1.encryptedBodyJson, "key-1", "dev_b") }
        val obj = JSONObject(v1.encryptedBodyJson)
        val ct = obj.getString("ct")
        obj.put("ct", (if (ct[0] == 'A') "B" else "A") + ct.substring(1))
        assertThrows(AEADBadTagException::class.java) { security.decryptPayload(obj.toString(), "key-1", "dev_a") }
        // v2 needs the request's timestamp and nonce (AAD + HKDF salt).
        val v2 = security.buildEncryptedV2Request("hello", "key-1", "dev_a")
        assertEquals("hello", security.decryptPayload(v2.encryptedBodyJson, "key-1", "dev_a", v2.timestamp, v2.nonce))
        assertThrows(AEADBadTagException::class.java) { security.decryptPayload(v2.encryptedBodyJson, "key-1", "dev_a") }
    }

    @Test fun decryptFcmDataWithApiToken() {
        // The FCM data key is the v1 derivation keyed by the API token, so a v1 body built with the token matches it.
        val body = JSONObject(security.buildSecureRequest("""{"type":"task","amount":50,"x":null}""", "tok", "dev_a").encryptedBodyJson)
        val data = mapOf("iv" to body.getString("iv"), "ct" to body.getString("ct"), "tag" to body.getString("tag"))
        assertEquals(mapOf("type" to "task", "amount" to "50"), security.decryptFcmData(data, "tok", "dev_a"))
        assertThrows(AEADBadTagException::class.java) { security.decryptFcmData(data, "other", "dev_a") }
    }

    @Test fun clientRefusesPlainHttpAndAcceptsTrustedLoopbackHttps() {
        val client = service.httpClientFactory.newClient()
        MockWebServer().use { plain ->
            plain.enqueue(MockResponse().setBody("no"))
            val e = assertThrows(IOException::class.java) { client.newCall(Request.Builder().url(plain.url("/")).build()).execute() }
            assertTrue(e.message!!.contains("non-HTTPS"))
            assertEquals(0, plain.requestCount)
        }
        // The loopback stand-in's CA is trusted through the JVM trust store, never through the app's client.
        MockWebServer().use { tls ->
            tls.useHttps(LoopbackTls.serverSocketFactory, false)
            tls.enqueue(MockResponse().setBody("ok"))
            // A new client: each one reads the trust store when it is built.
            val resp = service.httpClientFactory.newClient().newCall(Request.Builder().url(tls.url("/h")).build()).execute()
            assertEquals("ok", resp.body!!.string())
            assertEquals("no-store", tls.takeRequest().getHeader("Cache-Control"))
            // A host whose pins the server's key does not match gets nothing sent to it.
            service.secureStorage.setHostSpkiPins(tls.hostName, setOf("sha256/AAAA"))
            val pinned = assertThrows(IOException::class.java) { service.httpClientFactory.newClient().newCall(Request.Builder().url(tls.url("/p")).build()).execute() }
            assertTrue(pinned.message!!.contains("pin mismatch"))
            assertEquals(1, tls.requestCount)
        }
    }

    @Test fun secureStorageFirstRunDeviceIdAndTokenReset() {
        val storage = service.secureStorage
        val first = storage.deviceId
        assertTrue(first.matches(Regex("dev_[0-9a-f]{12}")))
        storage.apiToken = "sec_1"
        assertEquals(first, storage.resetRegistration(generateNewDeviceId = false))
        assertEquals("" to first, storage.apiToken to storage.deviceId)
        storage.generateNewToken()
        storage.registrationStatus = "ACTIVE"
        val next = storage.resetRegistration()
        assertNotEquals(first, next)
        assertEquals(listOf("", next, "UNREGISTERED"), listOf(storage.apiToken, storage.deviceId, storage.registrationStatus))
    }
}
