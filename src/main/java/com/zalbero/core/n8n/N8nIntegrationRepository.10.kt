package com.zalbero.core.n8n

import android.util.Log
import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.repository.MobcashSessionData
import com.zalbero.core.data.repository.MobcashSessionStore
import com.zalbero.core.data.repository.N8nWebhookConfig
import com.zalbero.core.security.RuntimeSecurityGuard
import com.zalbero.core.security.SecureHttpClientFactory
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.security.SecurityTamperException
import java.net.SocketTimeoutException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Repository that makes signed n8n webhook calls and maintains the local n8n caches.
 */
@Singleton
class N8nIntegrationRepository @Inject constructor(
    private val n8nCacheDao: N8nCacheDao,
    private val sessionStore: MobcashSessionStore,
    private val n8nSecurity: N8nSecurity,
    private val secureStorage: SecureStorage,
    private val httpClientFactory: SecureHttpClientFactory,
    private val runtimeSecurityGuard: RuntimeSecurityGuard
) {

    /**
     * Persists MobCash API session into app DB ([MobcashSessionStore]) and Room.
     */
    suspend fun saveBettingSessionCredentials(session: MobcashSessionData, providerName: String = session.currencyCode): Unit = withContext(Dispatchers.IO) {
        sessionStore.upsertBettingSession(session)
        // The session is re-read after the upsert so Room gets the stored form. If the lookup
        // returns null, the input is used instead.
        val persisted = sessionStore.getBettingSession(session.providerId) ?: session
        syncSessionToRoom(persisted, providerName)
    }

    /**
     * Clears the local n8n caches.
     */
    suspend fun clearAllCaches(): Unit = withContext(Dispatchers.IO) {
        n8nCacheDao.clearAccounts()
        n8nCacheDao.clearTransactions()
        n8nCacheDao.clearCurrencies()
        n8nCacheDao.clearMobcashProviders()
    }

    private fun executeN8nCall(
        url: String,
        rawBody: String,
        flowType: N8nFlowType,
        config: N8nWebhookConfig,
        paymentCode: String? = null,
        requireResponseVerification: Boolean,
        allowNon2xxIfAuthenticated: Boolean = false,
        fixedRequestId: String = java.util.UUID.randomUUID().toString()
    ): HttpOutcome {
        // The environment check runs before any secret is read or any request is built.
        try {
            runtimeSecurityGuard.assertSecureEnvironment()
        } catch (e: SecurityTamperException) {
            return HttpOutcome.Error(
                "SECURITY_BLOCKED",
                e.message ?: "Blocked insecure execution environment",
                fixedRequestId,
                false
            )
        }
        val maxRetries = 2

        // 1. Prepare security variables
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The first non-blank of webhook secret, API token and device id is used. It serves
        // payload encryption and response decryption, while header signing and response
        // verification get config.webhookSecret as is.
        val effectiveSecret = config.webhookSecret.ifBlank { secureStorage.apiToken.ifBlank { secureStorage.mobcashDeviceId } }

        // 2. Encrypt payload if encryption is enabled.
        // Betting flows respect host-selected payload encryption only.
        val isBettingFlow = flowType == N8nFlowType.BETTING_DEVICE_CHECK ||
            flowType == N8nFlowType.BETTING_BALANCE ||
            flowType == N8nFlowType.BETTING_ACCOUNT_CHECK ||
            flowType == N8nFlowType.BETTING_DEPOSIT ||
            flowType == N8nFlowType.BETTING_WITHDRAWAL
        // Betting flows ignore the global encrypt-all setting. Other flows encrypt if either the
        // webhook config or that setting asks.
        val useEncryption = if (isBettingFlow) {
            config.encryptPayloads
        } else {
            config.encryptPayloads || secureStorage.isEncryptAllServerRequests()
        }
        val finalBody = if (useEncryption) {
            n8nSecurity.encryptN8nPayload(
                plainJson = rawBody,
                webhookSecret = effectiveSecret,
                fixedRequestId = fixedRequestId,
                fixedTimestamp = timestamp
            )
        } else {
            rawBody
        }

        val securityHeaders = n8nSecurity.buildN8nHeaders(
            requestBodyJson = finalBody,
            webhookSecret = config.webhookSecret,
            appOrigin = config.appOrigin.ifBlank { secureStorage.gatewayUrl },
            paymentCode = paymentCode,
            fixedRequestId = fixedRequestId,
            fixedTimestamp = timestamp,
            isEncrypted = useEncryption
        )

        var attempt = 1
        // Read timeout and whole-call timeout both use the flow's timeoutSeconds.
        val httpClient = httpClientFactory.newClient(
            connectTimeoutSeconds = 10L,
            readTimeoutSeconds = flowType.timeoutSeconds,
            writeTimeoutSeconds = 30L,
            callTimeoutSeconds = flowType.timeoutSeconds,
            enforceCertificatePinning = true
        )

        while (attempt <= maxRetries) {
            try {
                // The request is rebuilt on each attempt from the same finalBody and headers, so a
                // retry resends the same request id and timestamp.
                val httpRequest = Request.Builder()
                    .url(url)
                    .post(finalBody.toRequestBody("application/json; charset=utf-8".toMediaType()))

                // Add security headers
                securityHeaders.toMap().forEach { (k, v) -> httpRequest.header(k, v) }

                // use closes the response on every return path, including the early error returns.
                httpClient.newCall(httpRequest.build()).execute().use { response ->
                    val code = response.code
                    val wireBody = response.body?.string().orEmpty()
                    val respVerCode = response.header("X-Verification-Code")
                    val respReqId = response.header("X-Request-ID")
                    val respSig = response.header("X-Response-Signature")
                    val respPayCode = response.header("X-Payment-Code")
                    // This is true only when both codes are present and equal after trimming, so "
                    // ABC " matches "ABC". A blank outgoing code never verifies.
                    val respPaymentCodeVerified =
                        !paymentCode.isNullOrBlank() &&
                            !respPayCode.isNullOrBlank() &&
                            respPayCode.trim() == paymentCode.trim()

                    // 3. Response Integrity Verification
                    val verifyOk = if (requireResponseVerification) {
                        n8nSecurity.verifyN8nResponse(
                            webhookSecret = config.webhookSecret,
                            requestId = securityHeaders.requestId,
                            incomingResponseCode = respVerCode,
                            responseRequestId = respReqId,
                            responseSignature = respSig,
                            outgoingPaymentCode = paymentCode,
                            responsePaymentCode = respPayCode
                        )
                    } else true

                    // Verification runs before the status check, so an unverified non-2xx reply
                    // reports UNVERIFIED_RESPONSE, not HTTP_code. The last flag is true only for
                    // flows that do not move money.
                    if (requireResponseVerification && !verifyOk) {
                        return HttpOutcome.Error(
                            "UNVERIFIED_RESPONSE",
                            "Response failed X-Verification-Code / signature verification",
                            securityHeaders.requestId,
                            !flowType.isMoneyMoving()
                        )
                    }

                    // When allowNon2xxIfAuthenticated is set, a non-2xx reply goes on to
                    // decryption. It is returned as Success only if its body starts with { or [.
                    if (code !in 200..299 && !allowNon2xxIfAuthenticated) {
                        return HttpOutcome.Error(
                            "HTTP_$code",
                            "n8n webhook returned HTTP $code",
                            securityHeaders.requestId,
                            false
                        )
                    }

                    // 4. Decryption
                    val plainBody = runCatching {
                        n8nSecurity.decryptN8nResponseIfEncrypted(
                            rawResponseBody = wireBody,
                            webhookSecret = effectiveSecret,
                            requestId = securityHeaders.requestId
                        )
                    }.getOrElse {
                        // Any decryption failure becomes DECRYPT_FAILED and is not retried.
                        return HttpOutcome.Error("DECRYPT_FAILED", "Failed to decrypt n8n response payload", securityHeaders.requestId, false)
                    }

                    // Example: HTTP 409 with body "conflict" gives Error HTTP_409, "n8n webhook
                    // returned HTTP 409: conflict". The body is cut to 140 characters, and a blank
                    // body adds nothing.
                    if (code !in 200..299 && plainBody.trimStart().let { !it.startsWith("{") && !it.startsWith("[") }) {
                        val size = if (plainBody.isBlank()) "" else ": ${plainBody.take(140)}"
                        return HttpOutcome.Error("HTTP_$code", "n8n webhook returned HTTP $code$size", securityHeaders.requestId, false)
                    }

                    return HttpOutcome.Success(
                        code = code,
                        wireBody = plainBody,
                        requestId = securityHeaders.requestId,
                        paymentCodeVerified = respPaymentCodeVerified
                    )
                }
            } catch (e: SocketTimeoutException) {
                // A timeout is never retried. It returns Timeout with the request id, since the
                // server may still be processing the call.
                Log.w("N8nIntegrationRepo", "${flowType.name} attempt $attempt timed out")
                return HttpOutcome.Timeout(securityHeaders.requestId)
            } catch (e: Exception) {
                // Only failures before a connection exists (unknown host, refused, no route) are
                // retried for every flow. A SocketException after connecting is retried only when
                // the flow type sets allowPostConnectResetRetry, because the request may already
                // have reached n8n.
                val isPreConnectError = e is java.net.UnknownHostException ||
                    e is java.net.ConnectException ||
                    e is java.net.NoRouteToHostException
                val isResetError = e is java.net.SocketException
                // With maxRetries = 2 there is at most one retry: canRetry can only be true on
                // attempt 1.
                val canRetry = attempt < maxRetries && (
                    isPreConnectError || (flowType.allowPostConnectResetRetry && isResetError)
                )
                if (!canRetry) {
                    return HttpOutcome.Error(
                        "NETWORK_ERROR",
                        e.message ?: "Network error calling n8n",
                        securityHeaders.requestId,
                        !flowType.isMoneyMoving()
                    )
                }
                Log.w("N8nIntegrationRepo", "${flowType.name} attempt $attempt failed safely (${e.javaClass.simpleName}), retrying once")
                if (attempt == maxRetries) {
                    return HttpOutcome.Error(
                        "NETWORK_ERROR",
                        "Exhausted attempts",
                        securityHeaders.requestId,
                        false
                    )
                }
            }
            attempt++
        }
        return HttpOutcome.Timeout(securityHeaders.requestId)
    }

    /**
     * Credential fields, top-level and inside a nested "house" object, are replaced with "***".
     * Absent or JSON-null keys are left unchanged. Unparseable input is stored as "{}", so raw
     * text never reaches the cache.
     */
    private fun redactCredentialsForDbCache(rawJson: String): String =
        try {
            val obj = JSONObject(rawJson)
            listOf("setup_pin", "setup_password", "betting_cashier_pass", "betting_hash_code").forEach { k ->
                if (obj.has(k) && !obj.isNull(k)) obj.put(k, "***")
            }
            obj.optJSONObject("house")?.let { house ->
                listOf("cookie_1", "cookie_2", "evc_session").forEach { k ->
                    if (house.has(k) && !house.isNull(k)) house.put(k, "***")
                }
            }
            obj.toString()
        } catch (e: Exception) {
            "{}"
        }

    /**
     * Records a pending transaction in the cache, with credentials redacted from the request JSON.
     */
    private suspend fun recordPendingTransaction(
        requestId: String,
        target: String,
        flowType: N8nFlowType,
        currencyCode: String,
        paymentMethod: String,
        orderType: String,
        customerId: Long,
        accountOrPhone: String = "",
        amount: Double = 0.0,
        paymentCode: String = "",
        requestJson: String
    ) {
        // createdAt and updatedAt share one timestamp, and the row starts as PENDING.
        val ts = System.currentTimeMillis()
        n8nCacheDao.upsertTransaction(
            N8nTransactionCacheEntity(
                requestId = requestId,
                target = target,
                workflowType = flowType.name,
                currencyCode = currencyCode,
                paymentMethod = paymentMethod,
                orderType = orderType,
                customerId = customerId,
                accountOrPhone = accountOrPhone,
                amount = amount,
                paymentCode = paymentCode,
                status = "PENDING",
                requestPayloadJson = redactCredentialsForDbCache(requestJson),
                createdAt = ts,
                updatedAt = ts
            )
        )
    }

}
