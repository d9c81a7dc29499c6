package com.zalbero.core.data.repository

import android.content.Context
import android.os.Build
import android.util.Log
import com.zalbero.core.security.RequestSecurity
import com.zalbero.core.security.SecureHttpClientFactory
import com.zalbero.core.security.SecureStorage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Log tag for this file; private, so it stays file-scoped.
 */
private const val TAG = "DeviceRegRepo"

/**
 * Registers this device with the gateway and tracks its registration state.
 */
@Singleton
class DeviceRegistrationRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val secureStorage: SecureStorage,
    private val requestSecurity: RequestSecurity,
    private val httpClientFactory: SecureHttpClientFactory
) {

    private val _state = MutableStateFlow(RegistrationState())
    val state: StateFlow<RegistrationState> = _state.asStateFlow()

    /**
     * Built on first use, so constructing the repository creates no HTTP client. It connects
     * within 20 s and reads within 30 s.
     */
    private val client by lazy {
        httpClientFactory.newClient(connectTimeoutSeconds = 20, readTimeoutSeconds = 30)
    }

    init {
        // Restore cached state on startup
        val storedToken = secureStorage.apiToken
        // Only the presence of a token is checked here, and no gateway call is made. Without one,
        // the state keeps its default.
        if (storedToken.isNotBlank()) {
            _state.value = RegistrationState(status = DeviceRegistrationStatus.ACTIVE, message = "Device active")
        }
    }

    /**
     * Sends POST /api/devices/register with signed, encrypted pre-registration headers.
     * The API token is stored only if the response status is ACTIVE.
     */
    suspend fun register(fcmToken: String): Result<RegistrationState> = withContext(Dispatchers.IO) {
        // Every later assignment replaces the whole state instead of copying it, so this loading
        // flag is not carried into the result state.
        _state.value = _state.value.copy(isLoading = true)

        val deviceId   = secureStorage.deviceId
        val gatewayUrl = secureStorage.gatewayUrl

        val payload = JSONObject().apply {
            put("deviceId",     deviceId)
            put("fcmToken",     fcmToken)
            // Manufacturer and model followed by the Android release in parentheses.
            put("deviceModel",  "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})")
            put("appVersion",   getAppVersion())
        }.toString()

        // ── Build secure request headers ──────────────────────────
        val preRegRequest = try {
            // If building the signed headers throws, nothing is sent and the state becomes ERROR
            // with the exception message, or a fixed text when that message is null.
            requestSecurity.buildPreRegistrationRequest(payload, deviceId)
        } catch (e: Exception) {
            val errMsg = e.message ?: "Security check blocked request"
            _state.value = RegistrationState(DeviceRegistrationStatus.ERROR, errMsg)
            return@withContext Result.failure(e)
        }

        return@withContext try {
            val body = preRegRequest.encryptedBodyJson
                .toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$gatewayUrl/api/devices/register")
                .post(body)
                .addHeader("X-Device-ID", preRegRequest.deviceId)
                .addHeader("X-Timestamp", preRegRequest.timestamp)
                .addHeader("X-Nonce",     preRegRequest.nonce)
                .addHeader("X-Signature", preRegRequest.signature)
                .addHeader("X-Encrypted", "1")
                .build()

            // The response is not wrapped in use{}, and any exception from the call, from reading
            // the body or from JSON parsing lands in the catch below and reports a "Network error"
            // state.
            val response = client.newCall(request).execute()
            // A missing body is read as "{}", so status falls back to PENDING.
            val responseBody = response.body?.string() ?: "{}"
            Log.d(TAG, "Register HTTP ${response.code}")

            // 403 is returned as Result.success with REJECTED, so callers must check the state's
            // status rather than only isSuccess. Only codes other than 200, 201 and 403 give a
            // failure.
            when (response.code) {
                200, 201 -> {
                    val json   = JSONObject(responseBody)
                    val status = json.optString("status", "PENDING")
                    val newState = when (status) {
                        "ACTIVE" -> {
                            // Only store token on confirmed ACTIVE status
                            val token = json.optString("apiToken", "")
                            // An ACTIVE reply without an apiToken still reports ACTIVE but keeps
                            // whatever token was stored before.
                            if (token.isNotBlank()) secureStorage.apiToken = token
                            RegistrationState(DeviceRegistrationStatus.ACTIVE, "Device re-activated successfully")
                        }
                        "REJECTED" -> RegistrationState(DeviceRegistrationStatus.REJECTED, json.optString("message", "Device rejected by admin"))
                        else       -> RegistrationState(DeviceRegistrationStatus.PENDING,  "Registration sent — waiting for admin approval")
                    }
                    _state.value = newState
                    Result.success(newState)
                }
                403 -> {
                    val rejState = RegistrationState(DeviceRegistrationStatus.REJECTED, "Device rejected by administrator")
                    _state.value = rejState
                    Result.success(rejState)
                }
                else -> {
                    val errState = RegistrationState(DeviceRegistrationStatus.ERROR, "Gateway error: HTTP ${response.code}")
                    _state.value = errState
                    Result.failure(Exception("HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Registration failed", e)
            val errState = RegistrationState(DeviceRegistrationStatus.ERROR, "Network error: ${e.message}")
            _state.value = errState
            Result.failure(e)
        }
    }

    /**
     * Sends POST /api/devices/update-token.
     * If no apiToken is available yet, only stores the token locally.
     */
    suspend fun updateFcmToken(newToken: String): Unit = withContext(Dispatchers.IO) {
        val apiToken = secureStorage.apiToken
        // With no API token, the new FCM token is only kept locally and no request is made.
        if (apiToken.isBlank()) {
            Log.d(TAG, "No apiToken yet — skipping FCM token update to gateway")
            secureStorage.fcmToken = newToken
            return@withContext
        }

        val deviceId   = secureStorage.deviceId
        val gatewayUrl = secureStorage.gatewayUrl
        val payload    = JSONObject().apply { put("deviceId", deviceId); put("fcmToken", newToken) }.toString()
        // This call is outside the try, so an exception here reaches the caller and the new FCM
        // token is not cached.
        val req        = requestSecurity.buildSecureRequest(payload, apiToken, deviceId)

        try {
            val body = req.encryptedBodyJson.toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$gatewayUrl/api/devices/update-token")
                .post(body)
                .addHeader("X-Device-ID", req.deviceId)
                .addHeader("X-Timestamp", req.timestamp)
                .addHeader("X-Nonce",     req.nonce)
                .addHeader("X-Signature", req.signature)
                .build()

            val response = client.newCall(request).execute()
            Log.d(TAG, "FCM token update: HTTP ${response.code}")
            // The token is cached whatever HTTP code comes back. Only an exception skips this
            // line, and the catch caches it too.
            secureStorage.fcmToken = newToken
        } catch (e: Exception) {
            Log.e(TAG, "FCM token update failed: ${e.message}")
            secureStorage.fcmToken = newToken // Cache locally
        }
    }

    /**
     * Polls GET /api/devices/status to check if admin approved while we were waiting.
     * Requests carry signed timestamp/nonce headers.
     */
    suspend fun pollStatus(): Unit = withContext(Dispatchers.IO) {
        val deviceId   = secureStorage.deviceId
        val gatewayUrl = secureStorage.gatewayUrl

        // Seconds since the epoch, so 1700000000123 ms becomes "1700000000".
        val ts  = (System.currentTimeMillis() / 1000).toString()
        val non = UUID.randomUUID().toString()

        // Sign polling calls with pre-registration signature
        val sig = try {
            // The timestamp and nonce signed here are the same values sent in X-Timestamp and
            // X-Nonce, so they must not be regenerated between signing and building the request.
            requestSecurity.signPreRegistrationMessage(".$ts.$non")
        } catch (e: Exception) {
            // Abort the poll if signing is blocked.
            Log.w(TAG, "Blocked status poll: ${e.message}")
            return@withContext
        }

        try {
            val request = Request.Builder()
                .url("$gatewayUrl/api/devices/status?deviceId=$deviceId")
                .get()
                .addHeader("X-Device-ID", deviceId)
                .addHeader("X-Timestamp", ts)
                .addHeader("X-Nonce",     non)
                .addHeader("X-Signature", sig)
                .build()

            val response = client.newCall(request).execute()
            // Non-200 replies, PENDING, and ACTIVE without a token all leave the state unchanged.
            if (response.code == 200) {
                val body = response.body?.string() ?: "{}"
                val json = JSONObject(body)
                val status = json.optString("status", "PENDING")
                if (status == "ACTIVE") {
                    val token = json.optString("apiToken", "")
                    if (token.isNotBlank()) {
                        secureStorage.apiToken = token
                        _state.value = RegistrationState(DeviceRegistrationStatus.ACTIVE, "Device approved and activated!")
                    }
                } else if (status == "REJECTED") {
                    _state.value = RegistrationState(DeviceRegistrationStatus.REJECTED, "Device rejected by administrator")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Status poll failed: ${e.message}")
        }
    }

    /** Stores the API token and marks the device active after provisioning via FCM push. */
    fun onDeviceProvisioned(apiToken: String) {
        secureStorage.apiToken = apiToken
        _state.value = RegistrationState(DeviceRegistrationStatus.ACTIVE, "Device approved by admin — ready!")
        Log.i(TAG, "Device provisioned via FCM push")
    }

    /** Marks the device rejected after a rejection via FCM push. */
    fun onDeviceRejected(reason: String) {
        _state.value = RegistrationState(DeviceRegistrationStatus.REJECTED, reason.ifBlank { "Rejected by administrator" })
        Log.w(TAG, "Device rejected via FCM: $reason")
    }

    /** Resets the in-memory registration state to UNREGISTERED. */
    fun resetLocalState() {
        _state.value = RegistrationState(
            status = DeviceRegistrationStatus.UNREGISTERED,
            message = "Device registration reset"
        )
    }

    /** 
     * Resets local registration and performs a clean registration against the gateway.
     */
    suspend fun resetAndReRegister(fcmToken: String): Result<RegistrationState> = withContext(Dispatchers.IO) {
        // Storage is reset before register runs, so register reads the device id and gateway URL
        // as they stand after the reset.
        secureStorage.resetRegistration(generateNewDeviceId = true)
        resetLocalState()
        register(fcmToken)
    }

    /**
     * Fetches the current status from the gateway.
     * Detects if the admin deleted this device on the service side (404 = DELETED).
     * Wipes local API token if the device is disabled or deleted remotely.
     */
    suspend fun fetchDeviceStatus(): String = withContext(Dispatchers.IO) {
        val deviceId   = secureStorage.deviceId
        val gatewayUrl = secureStorage.gatewayUrl

        val ts  = (System.currentTimeMillis() / 1000).toString()
        val non = UUID.randomUUID().toString()
        // Returns a marker string: SECURITY_BLOCKED, REVOKED, DELETED, ERROR_<code>, UNREACHABLE,
        // or the status the gateway reported.
        val sig = try {
            requestSecurity.signPreRegistrationMessage(".$ts.$non")
        } catch (e: Exception) {
            return@withContext "SECURITY_BLOCKED"
        }

        return@withContext try {
            val request = Request.Builder()
                .url("$gatewayUrl/api/devices/status?deviceId=$deviceId")
                .get()
                .addHeader("X-Device-ID", deviceId)
                .addHeader("X-Timestamp", ts)
                .addHeader("X-Nonce",     non)
                .addHeader("X-Signature", sig)
                .build()

            val response = client.newCall(request).execute()
            when (response.code) {
                200 -> {
                    val body   = response.body?.string() ?: "{}"
                    val json   = JSONObject(body)
                    // Unlike pollStatus, a missing status defaults to UNKNOWN, which changes no
                    // state.
                    val status = json.optString("status", "UNKNOWN")
                    // Only these three statuses clear the token. Any other status is returned
                    // without touching storage or state.
                    if (status == "DELETED" || status == "REJECTED" || status == "INACTIVE") {
                        // Wipe local token if revoked remotely
                        secureStorage.apiToken = ""
                        _state.value = RegistrationState(
                            DeviceRegistrationStatus.UNREGISTERED,
                            "Device was deleted by administrator"
                        )
                    }
                    status
                }
                // 401 and 403 are treated alike: the token is cleared and the state becomes
                // REJECTED.
                401, 403 -> {
                    // Authorization revoked at gateway level: wipe local api token.
                    Log.w(TAG, "Device authorization revoked (${response.code}).")
                    secureStorage.apiToken = ""
                    _state.value = RegistrationState(
                        DeviceRegistrationStatus.REJECTED,
                        "Device access revoked by administrator."
                    )
                    "REVOKED"
                }
                404 -> {
                    // Admin deleted this device on the service: wipe the local token.
                    Log.w(TAG, "Device 404 on gateway — admin deleted device data. Clearing local credentials.")
                    secureStorage.apiToken = ""
                    _state.value = RegistrationState(
                        DeviceRegistrationStatus.UNREGISTERED,
                        "Device deleted on service. Re-registration required."
                    )
                    "DELETED"
                }
                else -> "ERROR_${response.code}"
            }
        } catch (e: Exception) {
            "UNREACHABLE"
        }
    }

    private fun getAppVersion(): String {
        // A null versionName or a failed package lookup both yield "unknown".
        var version = "unknown"
        try {
            val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pkgInfo.versionName ?: "unknown"
        } catch (_: Exception) {}
        return version
    }
}
