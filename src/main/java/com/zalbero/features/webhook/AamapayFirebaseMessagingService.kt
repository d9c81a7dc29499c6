/*
 * Turns Firebase Cloud Messaging pushes into device-registration updates, immediate USSD task
 * runs, failure reports or a REST poll for pending tasks. onMessageReceived checks the data map in
 * a fixed order: provisioning and rejection first, then an optional ct/iv envelope, then the
 * remote-trigger switch, then inline number and amount for a direct run, and finally a poll. Flow
 * runs and polling are launched on serviceScope rather than run inside the callback. The
 * companion's registerPushToken works from a Context and SecureStorage alone, without an injected
 * service instance, and posts only once gatewayUrl, deviceId and apiToken are all stored.
 */
package com.zalbero.features.webhook

import android.content.Context
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.repository.DeviceRegistrationRepository
import com.zalbero.core.data.repository.SuspectedTriggerRepository
import com.zalbero.core.security.RequestSecurity
import com.zalbero.core.security.RuntimeSecurityGuard
import com.zalbero.core.security.SecretVault
import com.zalbero.core.security.SecureHttpClientFactory
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.ussd.FlowRunner

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Private to this file, so the same name in AamapayTaskSync.kt doesn't clash.
 */
private const val TAG = "AamapayFCM"

/**
 * FCM Service for the AamaPay Runner App.
 *
 * Handles these message types:
 *
 * 1. DEVICE_PROVISIONED — Admin approved this device. Carries the apiToken.
 *
 * 2. DEVICE_REJECTED — Admin rejected this device. May carry a reason.
 *
 * 3. direct task — The full task payload inline (number, amount, flow) for immediate execution.
 *
 * 4. wake trigger / anything else — The app polls for pending tasks via REST.
 *
 * Task payloads may arrive encrypted (ct/iv envelope) and are decrypted first.
 */
@AndroidEntryPoint
class AamapayFirebaseMessagingService : Hilt_AamapayFirebaseMessagingService() {

    @Inject
    lateinit var suspectedTriggerRepository: SuspectedTriggerRepository

    @Inject
    lateinit var requestSecurity: RequestSecurity

    @Inject
    lateinit var secureStorage: SecureStorage

    @Inject
    lateinit var taskSync: AamapayTaskSync

    @Inject
    lateinit var httpClientFactory: SecureHttpClientFactory

    @Inject
    lateinit var deviceRegistrationRepository: DeviceRegistrationRepository

    @Inject
    lateinit var flowRunner: FlowRunner

    /**
     * IO scope for every launch in this service; the SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on first use, after Hilt has injected httpClientFactory; creating it during
     * construction would read an uninitialized lateinit property.
     */
    private val httpClient by lazy { httpClientFactory.newClient(15, 25) }

    companion object {
        /**
         * One Json instance shared by every registerPushToken call.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Fetches the current FCM token, stores it and POSTs it to the gateway.
         */
        fun registerPushToken(context: Context, secureStorage: SecureStorage, client: OkHttpClient? = null) {
            // The token arrives asynchronously, so registerPushToken returns before anything is
            // stored or posted.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed")
                    return@addOnCompleteListener
                }
                // A successful task with a null result stores nothing and posts nothing.
                val token = task.result ?: return@addOnCompleteListener
                // Saved before the credential check below, so the token is kept even when the
                // device cannot post it yet.
                secureStorage.fcmToken = token

                CoroutineScope(Dispatchers.IO).launch {
                    val gatewayUrl = secureStorage.gatewayUrl
                    val deviceId   = secureStorage.deviceId
                    val apiToken   = secureStorage.apiToken
                    
                    // Before provisioning, apiToken is blank, so the post is skipped, but the
                    // token saved above stays in storage.
                    if (gatewayUrl.isNullOrBlank() || deviceId.isNullOrBlank() || apiToken.isNullOrBlank()) return@launch
                    try {
                        val payload = json.encodeToString(PushTokenPayload.serializer(), PushTokenPayload(token))
                        // Built here because the companion has no injected RequestSecurity.
                        val requestSecurity = RequestSecurity(SecretVault(), RuntimeSecurityGuard(context.applicationContext))
                        
                        val requestBuilder = Request.Builder()
                            .url("$gatewayUrl/api/devices/push-token")
                            .header("Authorization", "Bearer $apiToken")
                            .header("X-Device-ID", deviceId)

                        // When this setting is on, the plain payload is replaced by
                        // encryptedBodyJson, and the timestamp, nonce and signature from the same
                        // buildSecureRequest call go into headers.
                        if (secureStorage.isEncryptAllServerRequests) {
                            val secureReq = requestSecurity.buildSecureRequest(payload, apiToken, deviceId)
                            requestBuilder
                                .header("X-Timestamp", secureReq.timestamp)
                                .header("X-Nonce", secureReq.nonce)
                                .header("X-Signature", secureReq.signature)
                                .header("X-Encrypted", "1")
                                .post(secureReq.encryptedBodyJson.toRequestBody("application/json".toMediaType()))
                        } else {
                            requestBuilder.post(payload.toRequestBody("application/json".toMediaType()))
                        }

                        // A caller-supplied client is reused; otherwise a standalone client is
                        // built from the context and storage.
                        val httpClient = client ?: SecureHttpClientFactory.buildStandalone(context, secureStorage)
                        val req = requestBuilder.build()
                        val res = httpClient.newCall(req).execute()
                        Log.i(TAG, "POST /api/devices/push-token HTTP ${res.code}")
                        // The response body is never read; closing releases the connection.
                        res.close()
                    } catch (e: Exception) {
                        // Failures are only logged, and nothing retries the post.
                        Log.e(TAG, "Failed to register push token: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * The new token is stored synchronously, and the repository update runs on the IO scope.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters go to the log.
        Log.i(TAG, "onNewToken: ${token.take(20)}...")
        secureStorage.fcmToken = token
        serviceScope.launch {
            deviceRegistrationRepository.updateFcmToken(token)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data: Map<String, String> = remoteMessage.data
        // A missing type becomes an empty string, so it matches neither registration case and
        // falls through to task handling.
        val type = data["type"] ?: ""

        Log.i(TAG, "FCM received: type='$type'")

        // ── 1. DEVICE PROVISIONED ────────────────────────────────────────────
        // Carries the apiToken the device will use for all future API calls.
        if (type == "DEVICE_PROVISIONED") {
            val apiToken = data["apiToken"]
            if (!apiToken.isNullOrBlank()) {
                Log.i(TAG, "Device provisioned via FCM!")
                deviceRegistrationRepository.onDeviceProvisioned(apiToken)
            } else {
                Log.w(TAG, "DEVICE_PROVISIONED received without apiToken")
            }
            // Registration messages return here and never reach task handling or polling.
            return
        }

        // ── 2. DEVICE REJECTED ───────────────────────────────────────────────
        if (type == "DEVICE_REJECTED") {
            val reason = data["reason"] ?: "Rejected by administrator"
            Log.w(TAG, "Device rejected via FCM")
            deviceRegistrationRepository.onDeviceRejected(reason)
            return
        }

        // ── 3. ENCRYPTED TASK PAYLOAD ────────────────────────────────────────
        val envelopeData = if (data.containsKey("ct") && data.containsKey("iv")) {
            val apiToken = secureStorage.apiToken
            val deviceId = secureStorage.deviceId
            // Decryption needs both stored values, so an envelope that arrives before provisioning
            // is recorded as suspicious and dropped.
            if (apiToken.isNullOrBlank() || deviceId.isNullOrBlank()) {
                suspectedTriggerRepository.record("FIREBASE_PUSH", "ENCRYPTED_DATA_NO_KEY", "Received encrypted FCM payload before device token was provisioned.", "encrypted_envelope")
                return
            }
            try {
                // The decrypted map replaces the raw data for every later step.
                requestSecurity.decryptFcmData(data, apiToken, deviceId)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to decrypt FCM payload: ${e.message}")
                suspectedTriggerRepository.record("FIREBASE_PUSH", "ENCRYPTED_DATA_DECRYPT_FAILED", "Could not decrypt encrypted FCM task: ${e.message}", "decrypt_failed")
                return
            }
        } else data

        // A type inside the envelope overrides the outer one; for example, an outer type of "" and
        // an inner type of "wake" give "wake".
        val finalType = envelopeData["type"] ?: type

        // Centralized check before execution or wakeup.
        if (!secureStorage.isWebhooksEnabled) {
            val errorMsg = "Remote triggers are disabled on this device"
            Log.w(TAG, "Webhooks disabled: incoming FCM trigger rejected ($envelopeData)")

            // Extract job details directly from the push data payload to immediately post failure back to gateway!
            val jobId = envelopeData["jobId"] ?: envelopeData["job_id"] ?: envelopeData["id"] ?: envelopeData["taskId"]
            val callbackUrl = envelopeData["callback_url"]
            val flow = envelopeData["flow"] ?: "Webhook"
            val number = envelopeData["number"] ?: envelopeData["phone"] ?: envelopeData["mobile"] ?: ""
            val amount = envelopeData["amount"] ?: envelopeData["amt"] ?: ""

            // A push with an identifiable job gets a failure report, so the gateway sees the
            // rejection for that specific job.
            if (!jobId.isNullOrBlank()) {
                taskSync.postImmediateFailure(
                    jobId,
                    callbackUrl,
                    errorMsg,
                    flow,
                    number,
                    amount,
                    envelopeData["reference"] ?: "",
                )
            } else {
                // If no specific job ID is present in the push (such as generic wake pings),
                // trigger a full sync immediately.
                serviceScope.launch { taskSync.fetchAndExecutePendingTasks() }
            }
            // When triggers are disabled, the handler never reaches a direct run.
            return
        }

        // ── 4. DIRECT TASK PAYLOAD ───────────────────────────────────────────
        // Execute the job immediately! Check for essential parameters instead of strict type check
        val number = envelopeData["number"] ?: envelopeData["phone"] ?: envelopeData["mobile"]
        // Accepts amount or amt, in that order, just as the number accepts number, phone or
        // mobile.
        val amount = envelopeData["amount"] ?: envelopeData["amt"]
            
        // The push type is not checked here. Any push with a non-blank number and a non-blank
        // amount runs directly; if either is missing, handling falls through to the recording and
        // polling below.
        if (!number.isNullOrBlank() && !amount.isNullOrBlank()) {
            // With no flow key, the "evc" flow is used.
            val flowName = envelopeData["flow"] ?: "evc"
            val jobId = envelopeData["jobId"] ?: envelopeData["job_id"] ?: envelopeData["id"] ?: envelopeData["taskId"]
            val reference = envelopeData["reference"] ?: ""
            val callbackUrl = envelopeData["callback_url"]
            
            Log.i(TAG, "Executing DIRECT task from FCM: flow=$flowName")

            serviceScope.launch {
                // Resolved inside the coroutine; an unknown flow name is reported as a failure,
                // with an empty job id when the push carried none, and recorded as suspicious.
                val flow = flowRunner.resolveFlow(flowName)
                if (flow == null) {
                    val errorMsg = "Flow '$flowName' does not exist on this device"
                    Log.e(TAG, "Direct FCM task failed: $errorMsg")
                    taskSync.postImmediateFailure(jobId ?: "", callbackUrl, errorMsg, flowName, number, amount, reference)
                    suspectedTriggerRepository.record("FIREBASE_PUSH", "FLOW_NOT_FOUND", errorMsg, envelopeData.toString())
                    return@launch
                }

                // The callback below is scheduled for this return value, not for the incoming
                // jobId.
                val finalJobId = flowRunner.execute(
                    flow,
                    number,
                    amount,
                    jobId,
                    reference,
                    callbackUrl,
                    JobSource.WEBHOOK,
                    false
                )
                // A missing or blank callback_url falls back to the gateway's /api/callback path,
                // built from the stored gatewayUrl.
                val finalCallback = if (callbackUrl.isNullOrBlank()) "${secureStorage.gatewayUrl}/api/callback" else callbackUrl
                taskSync.scheduleCallback(finalJobId, finalCallback)
            }
            // Returning here keeps a direct run from also starting a poll.
            return
        }

        // Empty maps and wake pings are not recorded. Any other push lacking number or amount is
        // recorded, yet it still reaches the poll below.
        if (envelopeData.isNotEmpty() && finalType != "wake") {
            suspectedTriggerRepository.record("FIREBASE_PUSH", "INCOMPLETE_DATA", "Push notification data missing valid payment details (number or amount).", envelopeData.toString())
        }

        // ── 5. WAKE TRIGGER / INCOMPLETE PAYLOAD ─────────────────────────────
        // Fallback: Just poll to fetch tasks if push came without inline data.
        serviceScope.launch { taskSync.fetchAndExecutePendingTasks() }
    }
}
