/*
 * Pulls remote tasks for this device from the gateway, runs each one through FlowRunner as a
 * webhook job, and posts each outcome back over HTTP. fetchAndExecutePendingTasks reads
 * credentials from SecureStorage and sends a signed POST. It decrypts the reply if it looks
 * encrypted, then passes each TaskItem to executeTask in order. executeTask either rejects the
 * task through postImmediateFailure, or starts the flow and calls scheduleCallback.
 * scheduleCallback polls JobRepository until the job ends and then posts the result. Every
 * outgoing POST is built by buildSignedPostRequest and sent through one lazily built OkHttpClient,
 * and reporting runs in a class-owned coroutine scope that outlives the fetch call.
 */
package com.zalbero.features.webhook

import android.util.Log
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.repository.JobRepository
import com.zalbero.core.data.repository.SuspectedTriggerRepository
import com.zalbero.core.security.RequestSecurity
import com.zalbero.core.security.SecureHttpClientFactory
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.system.ActionNotificationManager
import com.zalbero.core.ussd.FlowRunner
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class AamapayTaskSync @Inject constructor(
    private val secureStorage: SecureStorage,
    private val flowRunner: FlowRunner,
    private val jobRepository: JobRepository,
    private val suspectedTriggerRepository: SuspectedTriggerRepository,
    private val httpClientFactory: SecureHttpClientFactory,
    private val requestSecurity: RequestSecurity,
    private val actionNotificationManager: ActionNotificationManager
) {

    /**
     * SupervisorJob keeps one failing reporting coroutine from cancelling the others. Nothing in
     * this class cancels the scope, so launched work keeps running as long as this singleton
     * lives.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Skips unknown keys and parses leniently, so extra fields in a gateway reply don't break
     * decoding of TasksResponse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Built on first use, so the factory is only called when the first request goes out; the two
     * values are passed to newClient unchanged.
     */
    private val httpClient: OkHttpClient by lazy { httpClientFactory.newClient(15L, 25L) }

    /**
     * Policy-aware signing for outgoing POST requests.
     * The bearer token is only attached for requests to the configured gateway origin.
     */
    private fun buildSignedPostRequest(url: String, plainBodyJson: String, deviceId: String, apiToken: String): Request {
        val b = Request.Builder()
            .url(url)
        // The token is attached only when the request goes to the gateway's own origin, so a
        // task's callback_url on another host never receives it.
        if (isGatewayOrigin(url)) {
            b.header("Authorization", "Bearer $apiToken")
        }
        b.header("X-Device-ID", deviceId)
        // Encryption needs the setting turned on plus a non-blank token and body. For example, the
        // empty fetch body sent when encryption is off always takes the plain branch.
        if (secureStorage.isEncryptAllServerRequests && apiToken.isNotBlank() && plainBodyJson.isNotBlank()) {
            // The plain JSON is replaced by the encrypted body, and the timestamp, nonce and
            // signature from the same call are sent as headers next to it.
            val sec = requestSecurity.buildSecureRequest(plainBodyJson, apiToken, deviceId)
            b.header("X-Timestamp", sec.timestamp)
            b.header("X-Nonce", sec.nonce)
            b.header("X-Signature", sec.signature)
            b.header("X-Encrypted", "1")
            b.post(sec.encryptedBodyJson.toRequestBody("application/json".toMediaType()))
        } else {
            // An empty body is posted with no media type, while a non-empty plain body is labelled
            // application/json.
            b.post(plainBodyJson.toRequestBody(if (plainBodyJson.isNotEmpty()) "application/json".toMediaType() else null))
        }
        return b.build()
    }

    private fun isGatewayOrigin(url: String): Boolean {
        // A URL okhttp can't parse, or a blank or unparseable gateway setting, counts as a
        // different origin, so no token is attached.
        val target = url.trim().toHttpUrlOrNull() ?: return false
        val gateway = secureStorage.gatewayUrl.trim().toHttpUrlOrNull() ?: return false
        return target.scheme == gateway.scheme && target.host == gateway.host && target.port == gateway.port
    }

    /**
     * Fetches the tasks assigned to this device from the gateway and runs them one by one.
     */
    suspend fun fetchAndExecutePendingTasks() {
        val gatewayUrl = secureStorage.gatewayUrl
        val deviceId = secureStorage.deviceId
        val apiToken = secureStorage.apiToken

        // All three settings are required; if any is blank, nothing is sent and no suspected
        // trigger is recorded.
        if (gatewayUrl.isBlank() || deviceId.isBlank() || apiToken.isBlank()) {
            Log.w(TAG, "Cannot fetch tasks: credentials not configured")
            return
        }

        try {
            // Carries the device id and the current time in whole seconds.
            val plainRequestJson =
                """{"deviceId":"$deviceId","ts":${System.currentTimeMillis() / 1000}}"""
            val url = "$gatewayUrl/api/devices/tasks"
            // The JSON body is sent only when encryption is on. Otherwise the POST goes out empty,
            // and the device is identified only by its headers.
            val requestBody = if (secureStorage.isEncryptAllServerRequests) plainRequestJson else ""
            val request = buildSignedPostRequest(url, requestBody, deviceId, apiToken)

            // This is a blocking call. The body is read and the response closed before any
            // branching, so none of the branches below has to close it.
            val response = httpClient.newCall(request).execute()
            val rawResponse = response.body?.string() ?: ""
            val statusCode = response.code
            val isSuccessful = response.isSuccessful
            response.close()

            if (!isSuccessful) {
                Log.w(TAG, "POST /api/devices/tasks returned code $statusCode")
                
                // --- Record as Suspected Issue ---
                if (statusCode == 401) {
                    suspectedTriggerRepository.record(
                        "GATEWAY_TASKS",
                        "UNAUTHORIZED_401",
                        "Gateway rejected task fetch with 401 Unauthorized. Check your Admin API Token in Settings.",
                        "POST /api/devices/tasks -> HTTP 401"
                    )
                } else {
                    suspectedTriggerRepository.record(
                        "GATEWAY_TASKS",
                        "GATEWAY_ERROR_$statusCode",
                        "Gateway responded with HTTP $statusCode",
                        "HTTP $statusCode"
                    )
                }
                return
            }

            // A reply is treated as encrypted only if it starts like a JSON object and contains
            // both ct and iv keys. If decryption throws, the raw text is parsed instead.
            val payloadText =
                if (rawResponse.trimStart().startsWith("{") &&
                    rawResponse.contains("\"ct\"") &&
                    rawResponse.contains("\"iv\"")
                ) {
                    runCatching { requestSecurity.decryptPayload(rawResponse, apiToken, deviceId) }
                        .getOrDefault(rawResponse)
                } else {
                    rawResponse
                }

            // A parse failure ends the fetch with only a log line and records no suspected
            // trigger.
            val tasksResponse = try {
                json.decodeFromString<TasksResponse>(payloadText)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse tasks response", e)
                return
            }

            // Process each task sequentially
            for (task in tasksResponse.tasks) {
                executeTask(task)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error fetching tasks from gateway: ${e.message}")
        }
    }

    /**
     * Executes a single remote task assigned by the backend.
     */
    private suspend fun executeTask(task: TaskItem) {
        // With remote triggers disabled, the task is reported as failed. recordInDb keeps its
        // false default, so this shows a notification instead of writing a job row.
        if (!secureStorage.isWebhooksEnabled) {
            val errorMsg = "Remote triggers are disabled on this device"
            Log.w(TAG, "Task ${task.jobId} rejected: $errorMsg")
            postImmediateFailure(task.jobId, task.callback_url, errorMsg, task.flow, task.number, task.amount, task.reference ?: "")
            return
        }

        // Resolve the flow dynamically by name on this device
        val resolvedFlow = flowRunner.resolveFlow(task.flow)
        // An unknown flow name is both reported back as a failure and recorded as a FLOW_NOT_FOUND
        // suspected trigger.
        if (resolvedFlow == null) {
            val errorMsg = "Flow '${task.flow}' does not exist on this device"
            Log.e(TAG, "Task ${task.jobId} failed: $errorMsg")
            postImmediateFailure(task.jobId, task.callback_url, errorMsg, task.flow, task.number, task.amount, task.reference ?: "")
            
            // --- Record as Suspected Issue ---
            suspectedTriggerRepository.record(
                "GATEWAY_TASKS",
                "FLOW_NOT_FOUND",
                errorMsg,
                "jobId=${task.jobId}, flow=${task.flow}"
            )
            return
        }

        Log.i(TAG, "Executing webhook task: id=${task.jobId}, flow=${resolvedFlow.name}, number=${task.number}, amount=${task.amount}")

        // Trigger execution via FlowRunner
        val jobId = flowRunner.execute(
            resolvedFlow,
            task.number,
            task.amount,
            task.jobId,
            task.reference ?: "",
            task.callback_url,
            JobSource.WEBHOOK,
            false
        )

        // Report the job result once it finishes, falling back to the gateway callback endpoint
        scheduleCallback(jobId, task.callback_url?.takeIf { it.isNotBlank() } ?: "${secureStorage.gatewayUrl}/api/callback")
    }

    /**
     * Reports a task that was rejected before it ran: records it as a failed job or shows it
     * as an action notification, then posts the failure to the callback URL and the gateway,
     * retrying with increasing delays.
     */
    fun postImmediateFailure(
        jobId: String, 
        callbackUrl: String?, 
        reason: String,
        flowName: String = "Rejected",
        number: String = "",
        amount: String = "",
        reference: String = "",
        recordInDb: Boolean = false
    ) {
        // A blank id is replaced by a random UUID, so the job row, the notification and the
        // callback payload all share a usable key.
        val safeJobId = jobId.ifBlank { UUID.randomUUID().toString() }

        // Runs in the class scope, so the caller returns at once and this work is not tied to the
        // caller's lifetime.
        scope.launch {
            if (recordInDb) {
                // Record the rejected task as a failed job
                try {
                    jobRepository.createJob(
                        safeJobId,
                        "",
                        flowName,
                        JobSource.WEBHOOK,
                        number,
                        amount,
                        reference,
                        callbackUrl ?: ""
                    )
                    // The job is created and then marked FAILED in two steps. If either step
                    // throws, the error is logged and the callbacks are still posted.
                    jobRepository.updateJobResult(safeJobId, JobStatus.FAILED, reason)
                } catch (e: Exception) {
                    Log.w(TAG, "Error recording failed job $safeJobId: ${e.message}")
                }
            } else {
                // Only show the rejection as an action notification
                actionNotificationManager.notifyActionResult(
                    safeJobId,
                    flowName.ifBlank { "Remote Action" },
                    "Cloud Push",
                    false,
                    "Rejected",
                    number,
                    amount,
                    reason
                )
            }

            val callbackUrlsToPost = mutableListOf<String>()
            if (!callbackUrl.isNullOrBlank()) {
                callbackUrlsToPost.add(callbackUrl.trim())
            }
            val gatewayUrlFallback = secureStorage.gatewayUrl.trim().trimEnd('/')
            if (gatewayUrlFallback.isNotBlank()) {
                val fallbackEndpoint = "$gatewayUrlFallback/api/callback"
                if (!callbackUrlsToPost.contains(fallbackEndpoint)) {
                    callbackUrlsToPost.add(fallbackEndpoint)
                }
            }

            val deviceId = secureStorage.deviceId
            val apiToken = secureStorage.apiToken
            val payload = json.encodeToString(mapOf(
                "jobId" to safeJobId,
                "taskId" to safeJobId, // same id under a second key
                "status" to "FAILED",
                "resultMessage" to reason
            ))

            // Each URL gets up to three attempts, with waits of 1 s and then 4 s between them. The
            // last value is never used as a wait because no attempt follows it.
            val backoffDelaysMs = listOf(1000L, 4000L, 10000L)

            for (url in callbackUrlsToPost) {
                for ((index, backoff) in backoffDelaysMs.withIndex()) {
                    try {
                        val request = buildSignedPostRequest(url, payload, deviceId, apiToken)
                        val response = httpClient.newCall(request).execute()
                        Log.i(TAG, "Immediate failure callback posted for $safeJobId (HTTP ${response.code})")
                        response.close()
                        // Any HTTP response ends the retries for this URL, whatever its status
                        // code; only a thrown exception leads to another attempt.
                        break // posted to this endpoint, exit retry loop for this URL
                    } catch (e: Exception) {
                        Log.w(TAG, "Attempt ${index + 1} failed posting failure callback: ${e.message}")
                    }
                    
                    // Wait before the next attempt
                    if (index < backoffDelaysMs.lastIndex) {
                        delay(backoff)
                    }
                }
            }
        }
    }

    /**
     * Launches a coroutine to watch the local job result and report status to the gateway.
     */
    fun scheduleCallback(jobId: String, callbackUrl: String) {
        scope.launch {
            Log.i(TAG, "Watching job $jobId to post result to $callbackUrl")
            
            // If the job never reaches an end state within the window, it is reported as TIMEOUT
            // with an empty message.
            var finalStatus = JobStatus.TIMEOUT
            var resultMessage = ""
            
            // Poll the database until success/failure (up to 120 seconds)
            val maxWaitMillis = 120000L
            val startTime = System.currentTimeMillis()
            
            // The window starts when this coroutine starts, not when the job did. With 1.5 s
            // sleeps, it checks about 80 times before giving up.
            while (System.currentTimeMillis() - startTime < maxWaitMillis) {
                delay(1500) // poll every 1.5 seconds
                val job = jobRepository.getJobById(jobId)
                // A job that isn't found yet, or that is still in a non-final status, keeps the
                // loop polling.
                if (job != null && (
                    job.status == JobStatus.SUCCESS ||
                    job.status == JobStatus.FAILED ||
                    job.status == JobStatus.TIMEOUT ||
                    job.status == JobStatus.CANCELLED)) 
                {
                    finalStatus = job.status
                    resultMessage = job.resultMessage
                    break
                }
            }

            val deviceId = secureStorage.deviceId
            val apiToken = secureStorage.apiToken
            val payload = json.encodeToString(mapOf(
                "jobId" to jobId,
                "taskId" to jobId, // same id under a second key
                "status" to finalStatus.name,
                "resultMessage" to resultMessage
            ))
            
            Log.i(TAG, "Reporting result for $jobId ($finalStatus) -> $callbackUrl")
            
            // Post the result to the callback endpoint, retrying with increasing delays
            val backoffDelaysMs = listOf(2000L, 8000L, 20000L)
            var success = false
            
            for ((index, backoff) in backoffDelaysMs.withIndex()) {
                try {
                    val request = buildSignedPostRequest(callbackUrl, payload, deviceId, apiToken)
                    
                    val response = httpClient.newCall(request).execute()
                    // Unlike postImmediateFailure, a non-2xx response here counts as a failed
                    // attempt and is retried.
                    if (response.isSuccessful) {
                        Log.i(TAG, "Result posted successfully for job $jobId on attempt ${index + 1}")
                        success = true
                        response.close()
                        break
                    } else {
                        Log.w(TAG, "Callback attempt ${index + 1} returned HTTP ${response.code}")
                    }
                    response.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Callback attempt ${index + 1} failed: ${e.message}")
                }
                
                // Sleep before next retry
                if (index < backoffDelaysMs.size - 1) {
                    delay(backoff)
                }
            }
            
            // After the last failed attempt, the result is dropped with only a log line; nothing
            // is stored for a later retry.
            if (!success) {
                Log.e(TAG, "All callback attempts failed for job $jobId")
            }
        }
    }

    companion object {
        private const val TAG = "AamapayTaskSync"
    }
}
