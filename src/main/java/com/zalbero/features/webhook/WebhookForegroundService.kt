/*
 * Runs an Android foreground service that hosts an embedded Ktor HTTP server on every network
 * interface and keeps a flag showing whether cloud relay credentials are present. A POST to
 * /webhook passes a per-address rate limit, a bearer-token check against the stored API token and
 * JSON parsing, and then executeWebhookTask resolves a USSD flow, hands it to FlowRunner and
 * schedules a callback. The callback coroutine polls the job repository until the job reaches a
 * terminal status or two minutes pass, then POSTs the outcome with up to three attempts. The
 * isRunning and cloudRelayConnected flows live in the companion object so other code can observe
 * them, and all background work runs in serviceScope, which onDestroy cancels.
 */
package com.zalbero.features.webhook

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.zalbero.MainActivity
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.repository.FlowRepository
import com.zalbero.core.data.repository.JobRepository
import com.zalbero.core.data.repository.SuspectedTriggerRepository
import com.zalbero.core.security.RequestSecurity
import com.zalbero.core.security.SecureHttpClientFactory
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.ussd.FlowRunner
import com.zalbero.core.ussd.UssdQueue
import dagger.hilt.android.AndroidEntryPoint
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Local HTTP webhook server (Ktor/CIO in embedded mode) + Cloud relay status monitor.
 *
 * HTTP Endpoints:
 *   POST /webhook
 *   GET /health
 *   GET /job/{id}
 *
 * Cloud relay status:
 *   Every 30 seconds, marks the cloud relay as connected when both an FCM token and an API token are configured.
 */
@AndroidEntryPoint
class WebhookForegroundService : Hilt_WebhookForegroundService() {

    /**
     * Hilt fills these fields inside super.onCreate(), so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var secureStorage: SecureStorage
    @Inject lateinit var ussdQueue: UssdQueue
    @Inject lateinit var flowRunner: FlowRunner
    @Inject lateinit var httpClientFactory: SecureHttpClientFactory
    @Inject lateinit var jobRepository: JobRepository
    @Inject lateinit var suspectedTriggerRepository: SuspectedTriggerRepository
    @Inject lateinit var requestSecurity: RequestSecurity
    @Inject lateinit var flowRepository: FlowRepository
    /**
     * In this class it is used only to report a trigger that was rejected before any job was
     * created.
     */
    @Inject lateinit var taskSync: AamapayTaskSync

    /**
     * SupervisorJob keeps one failing child, such as a callback watcher, from cancelling the
     * server or the other watchers. The IO dispatcher suits the blocking OkHttp execute() calls
     * and the storage reads.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Marked volatile because it is assigned inside an IO coroutine and read by onDestroy on the
     * main thread.
     */
    @Volatile private var ktorServer: ApplicationEngine? = null
    /**
     * Captured when the service object is constructed, so /health reports uptime from that point
     * and not from the latest start command.
     */
    private val startTimeMs = System.currentTimeMillis()

    // dedicated OkHttpClient for callbacks (created lazily because httpClientFactory is injected after construction)
    private val callbackClient: OkHttpClient by lazy { httpClientFactory.newClient(10, 30) }

    // simple in-memory rate limiter: ip -> (windowStart, count)
    private val rateLimitMap = ConcurrentHashMap<String, Pair<Long, Int>>()
    /**
     * Windows are fixed, not sliding: a window opens at an address's first request and only a
     * request arriving more than this long afterwards opens a new one.
     */
    private val RATE_LIMIT_WINDOW_MS = 60_000L
    private val RATE_LIMIT_MAX = 60  // 60 requests per minute per IP

    // Track cloud listener state
    private var cloudCall: Call? = null

    /**
     * The channel has to exist before startForeground posts a notification on it.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Every command except ACTION_STOP runs the full start sequence. This includes a null intent,
     * which the system sends when it recreates this sticky service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
        }
        // A service launched through startForegroundService must reach this call within a few
        // seconds.
        startForeground(NOTIFICATION_ID, buildNotification())
        // Set before the relay monitor starts, since its loop runs only while this is true.
        _isRunning.value = true
        startKtorServer()
        startCloudRelayListener()
        // Asks the system to recreate the service after it is killed, and the restart then arrives
        // here with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // The flags are cleared first, so observers see the stop at once and the relay monitor
        // loop ends at its next check.
        _isRunning.value = false
        _cloudRelayConnected.value = false
        try {
            cloudCall?.cancel()
            // Allows a 500 ms grace period and a 1000 ms hard timeout for connections still in
            // progress.
            ktorServer?.stop(500, 1000)
            Log.i(TAG, "Webhook & Cloud Relay stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping server/relay", e)
        }
        // This also cancels any callback watcher still polling, so jobs still in flight get no
        // callback from this instance.
        serviceScope.cancel()
    }

    // ── Cloud relay status monitor ───────────────────────────────────────────
    private fun startCloudRelayListener() {
        serviceScope.launch {
            // _isRunning belongs to the companion object, so its value is shared across service
            // instances.
            while (isActive && _isRunning.value) {
                val fcmToken = secureStorage.fcmToken
                val token = secureStorage.apiToken

                // The flag reflects only whether both tokens are stored, and no network contact is
                // made. For example, a stored FCM token with a blank API token gives false.
                _cloudRelayConnected.value = !fcmToken.isBlank() && !token.isBlank()

                // A change to either stored token shows up within 30 seconds.
                delay(30_000)
            }
        }
    }

    /**
     * Follows the same executeWebhookTask path as the local endpoint but discards the returned
     * status and body. A parse or execution failure is logged together with the full payload.
     */
    private fun handleCloudTrigger(jsonBody: String) {
        serviceScope.launch {
            try {
                val req = Json.decodeFromString<WebhookRequest>(jsonBody)
                executeWebhookTask(req)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse/execute cloud trigger payload: $jsonBody", e)
            }
        }
    }

    // ── Local HTTP Ktor Server ───────────────────────────────────────────────
    private fun startKtorServer() {
        serviceScope.launch {
            // read port at start, falling back to 8080
            val port = try { secureStorage.webhookPort } catch (e: Exception) { 8080 }
            try {
                ktorServer = embeddedServer(CIO, port = port, host = "0.0.0.0") {
                    routing {
                        get("/health") {
                            // Integer division truncates, so 125,900 ms reports 125.
                            val uptime = (System.currentTimeMillis() - startTimeMs) / 1000
                            call.respondText(
                                Json.encodeToString(HealthResponse.serializer(), HealthResponse("UP", uptime)),
                                ContentType.Application.Json
                            )
                        }

                        get("/job/{id}") {
                            val authHeader = call.request.header("Authorization") ?: ""
                            // removePrefix is case-sensitive and leaves a header without the
                            // prefix unchanged. Both "Bearer abc " and a bare "abc" yield "abc",
                            // and a missing header yields an empty string.
                            val token = authHeader.removePrefix("Bearer ").trim()
                            // With no API token stored, no request is authorized.
                            if (secureStorage.apiToken.let { it.isBlank() || token != it }) {
                                call.respondText(errorJson("Unauthorized"), ContentType.Application.Json, HttpStatusCode.Unauthorized)
                                return@get
                            }
                            val id = call.parameters["id"] ?: ""
                            // A missing job and a repository error both become null here, so both
                            // get a 404.
                            safeGetJob(id)?.let { job ->
                                val resp = JobStatusResponse(
                                    id = job.id, status = job.status.name,
                                    flowName = job.flowName, number = job.number, amount = job.amount,
                                    reference = job.reference, createdAt = job.createdAt,
                                    finishedAt = job.finishedAt, resultMessage = job.resultMessage
                                )
                                call.respondText(Json.encodeToString(JobStatusResponse.serializer(), resp), ContentType.Application.Json)
                            } ?: call.respondText(errorJson("Job not found"), ContentType.Application.Json, HttpStatusCode.NotFound)
                        }

                        post("/webhook") {
                            // The connection's own address: a client sets forwarding headers as it likes.
                            val ip = call.request.local.remoteAddress
                            // The limit is checked before authentication and before the body is
                            // read, so requests with a bad token also count against the address.
                            if (!checkRateLimit(ip)) {
                                call.respondText(errorJson("Rate limit exceeded"), ContentType.Application.Json, HttpStatusCode.TooManyRequests)
                                return@post
                            }

                            val authHeader = call.request.header("Authorization") ?: ""
                            val token = authHeader.removePrefix("Bearer ").trim()
                            // The body is read before the token check so that a rejected request
                            // can be recorded along with its content.
                            val rawBody = call.receiveText()

                            if (secureStorage.apiToken.let { it.isBlank() || token != it }) {
                                // The record stores the raw Authorization header and the full body
                                // as sent.
                                suspectedTriggerRepository.record("LOCAL_WEBHOOK", "UNAUTHORIZED_TOKEN", "Local webhook request received with unauthorized token.", "Header: $authHeader\nBody: $rawBody")
                                call.respondText(errorJson("Unauthorized"), ContentType.Application.Json, HttpStatusCode.Unauthorized)
                                return@post
                            }

                            val req = try {
                                Json.decodeFromString<WebhookRequest>(rawBody)
                            } catch (e: Exception) {
                                suspectedTriggerRepository.record("LOCAL_WEBHOOK", "MALFORMED_JSON", "Could not parse JSON body: ${e.message}", rawBody)
                                // The parser's exception message is sent back to the caller.
                                call.respondText(errorJson("Malformed JSON: ${e.message}"), ContentType.Application.Json, HttpStatusCode.BadRequest)
                                return@post
                            }

                            // executeWebhookTask chooses the status code: 202, 400, 403 or 404.
                            val (code, jsonResponse) = executeWebhookTask(req)
                            call.respondText(jsonResponse, ContentType.Application.Json, code)
                        }
                    }
                }.start(wait = false)
                Log.i(TAG, "Local Ktor server listening on 0.0.0.0:$port")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start Ktor server on port $port", e)
            }
        }
    }

    private suspend fun executeWebhookTask(req: WebhookRequest): Pair<HttpStatusCode, String> {
        // Use provided jobId or generate a new task ID
        val targetJobId = if (!req.jobId.isNullOrBlank()) req.jobId else UUID.randomUUID().toString()

        // A device with triggers disabled answers 403. It still reports the failure through
        // taskSync with the request's callback_url, before the flow or any fields are checked.
        if (!secureStorage.isWebhooksEnabled) {
            val msg = "Remote triggers are disabled on this device"
            Log.w(TAG, "Webhook rejected: $msg")
            // report the failure through the task sync
            taskSync.postImmediateFailure(targetJobId, req.callback_url, msg, req.flow, req.number, req.amount, req.reference ?: "")
            return HttpStatusCode.Forbidden to Json.encodeToString(mapOf("jobId" to targetJobId, "status" to "FAILED", "resultMessage" to msg))
        }

        // An unknown flow gives a 404 and is also reported through taskSync.
        val flow = flowRunner.resolveFlow(req.flow)
        if (flow == null) {
            val msg = "Flow '${req.flow}' not found on this device"
            Log.e(TAG, "No USSD flow available: $msg")
            taskSync.postImmediateFailure(targetJobId, req.callback_url, msg, req.flow, req.number, req.amount, req.reference ?: "")
            return HttpStatusCode.NotFound to Json.encodeToString(mapOf("jobId" to targetJobId, "status" to "FAILED", "resultMessage" to msg))
        }

        // These field checks come after flow resolution, so an unknown flow together with a blank
        // number yields a 404, not a 400. A 400 here is not reported through taskSync and creates
        // no job.
        if (req.number.isBlank()) return HttpStatusCode.BadRequest to errorJson("Missing 'number'")
        if (req.amount.isBlank()) return HttpStatusCode.BadRequest to errorJson("Missing 'amount'")

        // The id returned by execute, not targetJobId, is the one watched and returned from here
        // on.
        val jobId = flowRunner.execute(
            flow,
            req.number,
            req.amount,
            targetJobId,
            req.reference ?: "",
            req.callback_url,
            JobSource.WEBHOOK,
            false
        )

        // Fall back to the configured gateway callback endpoint
        val targetCallback = if (!req.callback_url.isNullOrBlank()) req.callback_url else secureStorage.gatewayUrl + "/api/callback"
        // This only launches the watcher, so the 202 response goes out before the job finishes.
        scheduleCallback(jobId, targetCallback)

        return HttpStatusCode.Accepted to Json.encodeToString(
            mapOf("jobId" to jobId, "status" to "QUEUED", "flow" to flow.name, "number" to req.number, "amount" to req.amount)
        )
    }

    /** Rate limiter: allow up to RATE_LIMIT_MAX requests per RATE_LIMIT_WINDOW_MS per IP. */
    private fun checkRateLimit(ip: String): Boolean {
        // Worked example: a first request at t=0 stores (0, 1), and the 60th within the window
        // stores (0, 60). The 61st at t=30 s is refused, and a refused request does not raise the
        // count. A request at t=60,001 ms opens a new window with a count of 1. The test uses ">",
        // so a request at exactly 60,000 ms still falls in the old window.
        val now = System.currentTimeMillis()
        val entry = rateLimitMap[ip]
        if (entry == null || now - entry.first > RATE_LIMIT_WINDOW_MS) {
            rateLimitMap[ip] = Pair(now, 1)
            return true
        }
        return if (entry.second < RATE_LIMIT_MAX) {
            rateLimitMap[ip] = Pair(entry.first, entry.second + 1)
            true
        } else false
    }

    /** Safe job lookup — logs and swallows repository exceptions. */
    private suspend fun safeGetJob(jobId: String): JobEntity? {
        return try {
            jobRepository.getJobById(jobId)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching job $jobId", e)
            null
        }
    }

    // Schedules a final callback to deliver result to the external server when job completes.
    private fun scheduleCallback(jobId: String, callbackUrl: String) {
        serviceScope.launch {
            Log.i(TAG, "Watching job $jobId for result to deliver to $callbackUrl")

            // If the deadline passes without a terminal status, the callback reports TIMEOUT with
            // an empty message.
            var finalStatus = JobStatus.TIMEOUT
            var resultMsg = ""
            // At 1.5 s per poll, the two-minute deadline allows about 80 lookups.
            val deadline = System.currentTimeMillis() + 120_000L

            while (System.currentTimeMillis() < deadline) {
                // The delay comes before the first lookup, so the first check happens 1.5 s after
                // scheduling.
                delay(1500)
                val j = safeGetJob(jobId)
                // Any other status, and a failed lookup, keeps the loop polling.
                if (j != null && j.status in listOf(
                        JobStatus.SUCCESS, JobStatus.FAILED,
                        JobStatus.TIMEOUT, JobStatus.CANCELLED
                    )
                ) {
                    finalStatus = j.status
                    resultMsg = j.resultMessage
                    break
                }
            }

            val payload = Json.encodeToString(
                mapOf("jobId" to jobId, "status" to finalStatus.name, "resultMessage" to resultMsg)
            )

            Log.i(TAG, "Delivering final callback for job $jobId ($finalStatus) -> $callbackUrl")

            // Only the first two values are ever waited on, because of the check after each
            // attempt. That makes three attempts separated by 3 s and 10 s.
            val backoffs = listOf(3_000L, 10_000L, 25_000L)
            // The token and device id are read once and reused for every attempt.
            val token = secureStorage.apiToken
            val deviceId = secureStorage.deviceId

            backoffs.forEachIndexed { idx, backoffMs ->
                try {
                    val reqBuilder = Request.Builder()
                        .url(callbackUrl)
                        .header("X-Device-ID", deviceId)
                    if (token.isNotBlank()) reqBuilder.header("Authorization", "Bearer $token")

                    // Encrypted server indication
                    if (secureStorage.isEncryptAllServerRequests && token.isNotBlank()) {
                        val secure = requestSecurity.buildSecureRequest(payload, token, deviceId)
                        reqBuilder.header("X-Timestamp", secure.timestamp)
                            .header("X-Nonce", secure.nonce)
                            .header("X-Signature", secure.signature)
                            .header("X-Encrypted", "1")
                            .post(secure.encryptedBodyJson.toRequestBody("application/json".toMediaType()))
                    } else {
                        reqBuilder.post(payload.toRequestBody("application/json".toMediaType()))
                    }

                    // execute() blocks the IO thread. The first call here also creates the lazy
                    // callbackClient.
                    val response = callbackClient.newCall(reqBuilder.build()).execute()
                    // Any 2xx ends the retries. A non-2xx response and an exception both fall
                    // through to the next attempt.
                    if (response.isSuccessful) {
                        Log.i(TAG, "Callback delivered successfully on attempt ${idx + 1}")
                        response.close()
                        // Leaves the whole coroutine, which skips the final error log.
                        return@launch
                    }
                    Log.w(TAG, "Callback attempt ${idx + 1} returned HTTP ${response.code}")
                    response.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Callback attempt ${idx + 1} threw: ${e.message}")
                }

                if (idx < backoffs.lastIndex) delay(backoffMs)
            }

            Log.e(TAG, "All callback attempts failed for job $jobId -> $callbackUrl")
        }
    }

    private fun createNotificationChannel() {
        // Creating a channel with an id that already exists does not reset its importance, so
        // repeated onCreate calls do no harm to it.
        val channel = NotificationChannel(
            CHANNEL_ID, "Webhook Server",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "USSD Webhook server running status" }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val port = try { secureStorage.webhookPort } catch (e: Exception) { 8080 }
        // SINGLE_TOP reuses MainActivity when it is already at the top of the stack instead of
        // stacking another copy.
        val tapIntent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP }
        // Android 12 and later require an explicit mutability flag for PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Examplecorp Webhook & Cloud Gateway")
            .setContentText("Online | examplecorp.example Gateway Active")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Produces a body of the form {"error": message}.
     */
    private fun errorJson(message: String): String =
        Json.encodeToString(mapOf("error" to message))

    companion object {
        private const val TAG = "WebhookService"
        const val CHANNEL_ID = "webhook_server"
        private const val NOTIFICATION_ID = 1001
        // onStartCommand does not check for this action, so any action other than ACTION_STOP
        // behaves the same way.
        const val ACTION_START = "com.zalbero.webhook.ACTION_START"
        const val ACTION_STOP = "com.zalbero.webhook.ACTION_STOP"

        // Because these flows are held in the companion object, they exist before and after any
        // service instance, so observers can subscribe at any time.
        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        private val _cloudRelayConnected = MutableStateFlow(false)
        val cloudRelayConnected: StateFlow<Boolean> = _cloudRelayConnected.asStateFlow()

        fun start(context: Context) {
            val intent = Intent(context, WebhookForegroundService::class.java).apply {
                action = ACTION_START
            }
            // onStartCommand meets the startForeground deadline on every path except ACTION_STOP.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, WebhookForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            // If the service is not running, this creates it, runs onCreate, and then stopSelf in
            // onStartCommand ends it.
            context.startService(intent)
        }
    }
}
