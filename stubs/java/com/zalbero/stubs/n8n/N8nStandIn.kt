/*
 * TEST STAND-IN (not app code) for the n8n webhook server the app's N8nIntegrationRepository calls:
 * the deposit, withdrawal, betting and currencies webhooks. HTTPS on 127.0.0.1 via okhttp's
 * MockWebServer with a certificate the test JVM trusts (LoopbackTls). Requests are checked and
 * opened as the app's N8nSecurity defines them, with its own code: X-Signature (hex HMAC-SHA256
 * of the body as sent) against the shared secret (else 401), and the
 * v2 envelope (HKDF key, AAD "rid|ts") when X-Encrypted is 1. Mobile answers carry the
 * verification headers of N8nSecurity.buildResponseHeaders. Every answer comes from its own state.
 *
 * Provider side: mobile-money accounts (user_check), incoming transfers to the house account
 * (transaction), payouts from the house balance (withdrawal), the currency list, and the betting
 * cashdesk ([betting]). Switches: [hang] never answers, [signResponses] off answers unverified.
 */
package com.zalbero.stubs.n8n

import com.zalbero.core.data.repository.MobcashSessionStore
import com.zalbero.core.data.repository.N8nWebhookConfig
import com.zalbero.core.n8n.N8nSecurity
import com.zalbero.stubs.gateway.GatewayStandIn.Currency
import com.zalbero.stubs.gateway.LoopbackTls
import java.io.Closeable
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject

class N8nStandIn : Closeable {

    /** A mobile-money account. status: ACTIVE or INACTIVE. */
    class Account(val status: String, val name: String, val accountId: String)

    /** A transfer credited to the house account, as the provider lists it. */
    class Transfer(val transferId: String, val transactionId: String, val credit: Double, val otherPartyAccount: String,
                   val date: String, val status: String, val balance: Double)

    /** A request that passed the checks, opened; [encrypted] tells whether it came as an envelope. */
    data class Received(val path: String, val encrypted: Boolean, val body: JSONObject, val headers: okhttp3.Headers)

    private val security = N8nSecurity()
    private val server = MockWebServer()
    private val seq = AtomicLong(System.currentTimeMillis() % 1_000_000 * 1_000)

    val betting = N8nBettingDesk()

    /** Shared webhook secret (the app's webhookSecret). */
    @Volatile var secret = ""
    /** Off: answers go out without verification headers, as a server not holding the secret would send them. */
    @Volatile var signResponses = true
    /** On: requests are read and never answered. */
    @Volatile var hang = false

    /** Local phone digits (as the app sends "phone") → account. */
    val accounts = ConcurrentHashMap<String, Account>()
    val incoming = CopyOnWriteArrayList<Transfer>()
    @Volatile var houseBalance = 0.0
    val currencies = CopyOnWriteArrayList<Currency>()
    val received = LinkedBlockingQueue<Received>()

    val url: String get() = "https://127.0.0.1:${server.port}"

    fun start(): N8nStandIn {
        LoopbackTls.serve(server, ::route)
        return this
    }

    override fun close() = server.shutdown()

    /** Points every webhook URL of the app's stored config at this server, with [secret]. */
    fun configure(store: MobcashSessionStore, secret: String, encryptPayloads: Boolean = false) {
        this.secret = secret
        store.saveWebhookConfig(
            N8nWebhookConfig(
                depositWebhookUrl = "$url/deposit", withdrawalWebhookUrl = "$url/withdrawal",
                bettingWebhookUrl = "$url/betting", currenciesWebhookUrl = "$url/currencies",
                webhookSecret = secret, encryptPayloads = encryptPayloads
            )
        )
    }

    // ── Provider side ──────────────────────────────────────────────────────

    fun addAccount(phone: String, name: String, status: String = "ACTIVE") {
        accounts[phone] = Account(status, name, "ACC" + seq.incrementAndGet())
    }

    /** Credits the house account from [fromAccount]; returns the new transfer's id. */
    @Synchronized
    fun receive(credit: Double, fromAccount: String): String {
        houseBalance += credit
        val n = seq.incrementAndGet()
        incoming.add(Transfer("TRF$n", "TXN$n", credit, fromAccount, now(), "Completed", houseBalance))
        return "TRF$n"
    }

    // ── Routes ─────────────────────────────────────────────────────────────

    private fun route(r: RecordedRequest): MockResponse {
        if (hang) return MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        val path = r.requestUrl?.encodedPath ?: ""
        if (r.method != "POST") return reply(405, JSONObject().put("error", "Method not allowed"))
        val sent = r.body.readUtf8()
        if (secret.isBlank() || !sameText(security.hmacSha256Hex(secret, sent), r.getHeader(N8nSecurity.HEADER_SIGNATURE))) return reply(401, JSONObject().put("error", "Invalid signature"))
        val requestId = r.getHeader(N8nSecurity.HEADER_REQUEST_ID).orEmpty()
        val encrypted = r.getHeader(N8nSecurity.HEADER_ENCRYPTED) == "1"
        val body = try {
            JSONObject(if (encrypted) open(sent, requestId, r.getHeader(N8nSecurity.HEADER_TIMESTAMP)) else sent)
        } catch (e: Exception) {
            return reply(400, JSONObject().put("error", "Unreadable body"))
        }
        received.add(Received(path, encrypted, body, r.headers))
        val target = body.optString("target")
        return when (path) {
            "/deposit", "/withdrawal" -> mobile(path, target, body, requestId)
            "/betting" -> betting.answer(target, body).let { (code, text) ->
                MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(text)
            }
            "/currencies" -> reply(200, JSONObject().put("currencies", JSONArray(currencies.map { it.toJson() })))
            else -> reply(404, JSONObject().put("error", "Not found"))
        }
    }

    private fun mobile(path: String, target: String, body: JSONObject, requestId: String): MockResponse {
        val answer = when {
            target == "user_check" -> userCheck(body.optString("phone"))
            target == "transaction" && path == "/deposit" -> JSONArray(incoming.map { it.toJson() }).toString()
            target == "withdrawal" && path == "/withdrawal" -> withdraw(body.optDouble("amount", 0.0), body.optString("phone"))
            else -> return reply(404, JSONObject().put("error", "Unknown target $target"))
        }
        val response = MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(answer)
        if (signResponses) security.buildResponseHeaders(secret, requestId).forEach { (k, v) -> response.setHeader(k, v) }
        return response
    }

    private fun userCheck(phone: String): String {
        val a = accounts[phone] ?: return JSONObject().put("resultCode", 4004).put("replyMessage", "Receiver not found").toString()
        return JSONObject().put("resultCode", 2001)
            .put("ReceiverInfo", JSONObject().put("STATUS", a.status).put("NAME", a.name).put("ACCOUNTID", a.accountId))
            .toString()
    }

    /** Pays [amount] to an ACTIVE account out of the house balance, or declines. */
    @Synchronized
    private fun withdraw(amount: Double, phone: String): String {
        val reason = when {
            accounts[phone]?.status != "ACTIVE" -> "Receiver not found or inactive"
            amount <= 0 || amount > houseBalance -> "Insufficient balance"
            else -> null
        }
        if (reason != null) {
            return JSONObject().put("resultCode", 4012).put("replyMessage", reason)
                .put("transferInfo", JSONObject().put("Transfer-Status", "failed").put("CurrentBalance", houseBalance)).toString()
        }
        houseBalance -= amount
        val n = seq.incrementAndGet()
        return JSONObject().put("resultCode", 2001).put("replyMessage", "Transfer sent")
            .put("transferInfo", JSONObject().put("Transfer-Id", "TRF$n").put("Transfer-Code", "C$n")
                .put("Transaction-Date", now()).put("Transfer-Status", "success").put("CurrentBalance", houseBalance))
            .toString()
    }

    // ── v2 envelope ────────────────────────────────────────────────────────

    /** Opens the envelope with the app's own opener once it is bound to this request's id and timestamp. */
    private fun open(sent: String, requestId: String, timestamp: String?): String {
        val env = JSONObject(sent)
        require(env.optInt("v") == 2 && env.optString("nonce") == requestId && env.optString("ts") == timestamp &&
            env.has("iv") && env.has("ct") && env.has("tag")) { "Not a v2 envelope for this request" }
        return security.decryptN8nResponseIfEncrypted(sent, secret, requestId)
    }

    private fun Transfer.toJson() = JSONObject().put("TRANSFERID", transferId).put("TRANSACTIONID", transactionId)
        .put("CREDIT", credit).put("OTHERPARTYACCOUNT", otherPartyAccount).put("TRANSFERDATE", date)
        .put("DESCRIPTION", "Received from $otherPartyAccount").put("TRANSFERSTATUS", status).put("BALANCE", balance)

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun sameText(a: String, b: String?) = b != null && MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())
}
