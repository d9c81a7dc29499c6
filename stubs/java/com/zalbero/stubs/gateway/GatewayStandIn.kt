/*
 * TEST STAND-IN (not app code) for the gateway server the app talks to (device registration,
 * status, push tokens, task queue, result callbacks, OTP balance). HTTPS on 127.0.0.1 via okhttp's
 * MockWebServer with a certificate the test JVM trusts (LoopbackTls). It speaks the app's v1
 * envelope and signatures for real: signatures are checked and bodies opened with the app's own
 * RequestSecurity and SecretVault code (the app key is never copied or decoded here), and replies
 * to token-keyed calls are sealed the same way. Every answer comes from its own state.
 *
 * Admin side (what the gateway's operator does): approve / reject / revoke a device, queue a task,
 * seal push data for a device, set the OTP balance, list currencies. Received callbacks are kept in [callbacks].
 */
package com.zalbero.stubs.gateway

import android.content.Context
import com.zalbero.core.security.RequestSecurity
import com.zalbero.core.security.RuntimeSecurityGuard
import com.zalbero.core.security.SecretVault
import java.io.Closeable
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GatewayStandIn(context: Context) : Closeable {

    /** A device as the gateway keeps it. status: PENDING, ACTIVE, REJECTED or REVOKED. */
    class Device(val deviceId: String) {
        @Volatile var status = "PENDING"
        @Volatile var apiToken = ""
        @Volatile var fcmToken = ""
        val tasks = ConcurrentLinkedQueue<JSONObject>()
    }

    /** A signed result the gateway (or one of its receiver URLs) was sent, opened. */
    data class Callback(val path: String, val deviceId: String, val body: JSONObject)

    /** A currency as the gateway (and the n8n stand-in) lists it, in the n8n currency row keys. */
    data class Currency(val id: Long, val code: String, val name: String, val paymentMethod: String = "mobile_money",
                        val dialCode: String = "", val companyNumber: String = "", val active: Boolean = true) {
        fun toJson(): JSONObject = JSONObject().put("id", id).put("code", code).put("name", name)
            .put("payment_method", paymentMethod).put("dial_code", dialCode).put("company_number", companyNumber)
            .put("is_active", active)
    }

    private val security = RequestSecurity(SecretVault(), RuntimeSecurityGuard(context.applicationContext))
    private val server = MockWebServer()

    val devices = ConcurrentHashMap<String, Device>()
    val callbacks = LinkedBlockingQueue<Callback>()

    /** OTP credit answered on GET /api/otp/balance as {"balance":..,"messages":..}. */
    @Volatile var otpBalance = 0.0
    @Volatile var otpMessages = 0

    /** Answered on GET /api/currencies as {"currencies":[...]}. */
    val currencies = CopyOnWriteArrayList<Currency>()

    /** Base URL for the app's gateway URL setting. */
    val url: String get() = "https://127.0.0.1:${server.port}"

    /** An HTTPS receiver URL on this server, for a task's or webhook's callback_url. */
    fun receiverUrl(name: String) = "$url/receiver/$name"

    fun start(): GatewayStandIn {
        LoopbackTls.serve(server, ::route)
        return this
    }

    override fun close() = server.shutdown()

    // ── Admin side ─────────────────────────────────────────────────────────

    /** Approves (or provisions by id) a device: ACTIVE with a newly issued token, returned. */
    fun approve(deviceId: String): String {
        val d = devices.getOrPut(deviceId) { Device(deviceId) }
        d.apiToken = "gw_" + UUID.randomUUID().toString().replace("-", "")
        d.status = "ACTIVE"
        return d.apiToken
    }

    fun reject(deviceId: String) = devices.getValue(deviceId).let { it.status = "REJECTED"; it.apiToken = "" }

    fun revoke(deviceId: String) = devices.getValue(deviceId).let { it.status = "REVOKED"; it.apiToken = "" }

    fun queueTask(deviceId: String, jobId: String, flow: String, number: String, amount: String, callbackUrl: String? = null) {
        devices.getValue(deviceId).tasks.add(JSONObject().apply {
            put("jobId", jobId); put("flow", flow); put("number", number); put("amount", amount)
            if (callbackUrl != null) put("callback_url", callbackUrl)
        })
    }

    /** Push data sealed for an ACTIVE device ({iv, ct, tag}), as the gateway sends it over FCM. */
    fun sealedPushData(deviceId: String, data: Map<String, String>): Map<String, String> {
        val d = devices.getValue(deviceId)
        val env = JSONObject(security.buildSecureRequest(JSONObject(data).toString(), d.apiToken, deviceId).encryptedBodyJson)
        return listOf("iv", "ct", "tag").associateWith { env.getString(it) }
    }

    // ── Routes ─────────────────────────────────────────────────────────────

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.requestUrl?.encodedPath ?: ""
        return try {
            when {
                path == "/api/devices/register" && r.method == "POST" -> register(r)
                path == "/api/devices/status" && r.method == "GET" -> status(r)
                path == "/api/devices/update-token" && r.method == "POST" -> storeFcmToken(r, bearer = false)
                path == "/api/devices/push-token" && r.method == "POST" -> storeFcmToken(r, bearer = true)
                path == "/api/devices/tasks" && r.method == "POST" -> tasks(r)
                path == "/api/otp/balance" && r.method == "GET" -> otpBalance(r)
                path == "/api/currencies" && r.method == "GET" -> currencyList(r)
                (path == "/api/callback" || path.startsWith("/receiver/")) && r.method == "POST" -> callback(r, path)
                else -> reply(404, JSONObject().put("error", "Not found"))
            }
        } catch (e: Exception) {
            reply(400, JSONObject().put("error", e.message ?: e.javaClass.simpleName))
        }
    }

    private fun register(r: RecordedRequest): MockResponse {
        val deviceId = r.getHeader("X-Device-ID") ?: return unauthorized()
        val body = r.body.readUtf8()
        if (!signedWithAppKey(r, body)) return unauthorized()
        val plain = SecretVault().withAppSigningKey { key -> openV1(body, key, deviceId) }
        if (plain.optString("deviceId") != deviceId) return unauthorized()
        val d = devices.getOrPut(deviceId) { Device(deviceId) }
        d.fcmToken = plain.optString("fcmToken")
        return when (d.status) {
            "ACTIVE" -> reply(200, JSONObject().put("status", "ACTIVE").put("apiToken", d.apiToken))
            "REJECTED" -> reply(403, JSONObject().put("status", "REJECTED"))
            else -> { d.status = "PENDING"; reply(201, JSONObject().put("status", "PENDING")) }
        }
    }

    private fun status(r: RecordedRequest): MockResponse {
        val deviceId = r.getHeader("X-Device-ID") ?: return unauthorized()
        if (!signedWithAppKey(r, "") || r.requestUrl?.queryParameter("deviceId") != deviceId) return unauthorized()
        val d = devices[deviceId] ?: return reply(404, JSONObject().put("error", "Device not found"))
        return when (d.status) {
            "REVOKED" -> reply(403, JSONObject().put("status", "REVOKED"))
            "ACTIVE" -> reply(200, JSONObject().put("status", "ACTIVE").put("apiToken", d.apiToken))
            else -> reply(200, JSONObject().put("status", d.status))
        }
    }

    private fun storeFcmToken(r: RecordedRequest, bearer: Boolean): MockResponse {
        val (d, plain) = openFromDevice(r, bearer) ?: return unauthorized()
        d.fcmToken = plain.getString("fcmToken")
        return reply(200, JSONObject().put("ok", true))
    }

    private fun tasks(r: RecordedRequest): MockResponse {
        val (d, _) = openFromDevice(r, bearer = true) ?: return unauthorized()
        val list = JSONArray()
        while (true) list.put(d.tasks.poll() ?: break)
        val sealed = security.buildSecureRequest(JSONObject().put("tasks", list).toString(), d.apiToken, d.deviceId)
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(sealed.encryptedBodyJson)
    }

    private fun callback(r: RecordedRequest, path: String): MockResponse {
        // The gateway's own endpoint gets the Bearer token; foreign receiver URLs may not.
        val (d, plain) = openFromDevice(r, bearer = path == "/api/callback") ?: return unauthorized()
        callbacks.add(Callback(path, d.deviceId, plain))
        return reply(200, JSONObject().put("ok", true))
    }

    private fun otpBalance(r: RecordedRequest): MockResponse {
        val d = devices[r.getHeader("X-Device-ID") ?: ""]
        if (d == null || d.status != "ACTIVE" || r.getHeader("Authorization") != "Bearer ${d.apiToken}") return unauthorized()
        return reply(200, JSONObject().put("balance", otpBalance).put("messages", otpMessages))
    }

    private fun currencyList(r: RecordedRequest): MockResponse {
        val d = devices[r.getHeader("X-Device-ID") ?: ""]
        if (d == null || d.status != "ACTIVE" || r.getHeader("Authorization") != "Bearer ${d.apiToken}") return unauthorized()
        return reply(200, JSONObject().put("currencies", JSONArray(currencies.map { it.toJson() })))
    }

    // ── v1 envelope and signatures ─────────────────────────────────────────

    /** Checks an ACTIVE device's Bearer token (if sent or required) and signature, then opens the body. */
    private fun openFromDevice(r: RecordedRequest, bearer: Boolean): Pair<Device, JSONObject>? {
        val d = devices[r.getHeader("X-Device-ID") ?: ""] ?: return null
        if (d.status != "ACTIVE" || d.apiToken.isBlank()) return null
        val auth = r.getHeader("Authorization")
        if ((bearer || auth != null) && auth != "Bearer ${d.apiToken}") return null
        val body = r.body.readUtf8()
        val expected = security.hmacSha256(d.apiToken, "$body.${r.getHeader("X-Timestamp")}.${r.getHeader("X-Nonce")}")
        if (!sameText(expected, r.getHeader("X-Signature"))) return null
        return d to JSONObject(security.decryptPayload(body, d.apiToken, d.deviceId))
    }

    /** Pre-registration signature: HMAC with the app key over "<body>.<ts>.<nonce>" (body empty for GET). */
    private fun signedWithAppKey(r: RecordedRequest, body: String): Boolean {
        val ts = r.getHeader("X-Timestamp")?.toLongOrNull() ?: return false
        if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 300) return false
        return sameText(security.signPreRegistrationMessage("$body.$ts.${r.getHeader("X-Nonce")}"), r.getHeader("X-Signature"))
    }

    /** Opens a v1 envelope keyed with raw key bytes (the app offers no byte-key opener). */
    private fun openV1(envelope: String, key: ByteArray, deviceId: String): JSONObject {
        val env = JSONObject(envelope)
        val b64 = Base64.getDecoder()
        val aesKey = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256")); doFinal("$deviceId:aamapay-v1".toByteArray())
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, b64.decode(env.getString("iv"))))
        return JSONObject(String(cipher.doFinal(b64.decode(env.getString("ct")) + b64.decode(env.getString("tag")))))
    }

    private fun sameText(a: String, b: String?) = b != null && MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private fun unauthorized() = reply(401, JSONObject().put("error", "Unauthorized"))

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())
}
