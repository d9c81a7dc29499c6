package com.zalbero.core.n8n

import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.repository.MobcashSessionData
import com.zalbero.core.data.repository.MobcashSessionStore
import com.zalbero.core.data.repository.N8nWebhookConfig
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class N8nIntegrationRepository @Inject constructor(
    private val n8nCacheDao: N8nCacheDao,
    private val sessionStore: MobcashSessionStore
) {

    /**
     * Runs the Mobcash login (device check) through the n8n betting webhook, stores the
     * resulting session and records the transaction outcome.
     */
    suspend fun authenticateMobcash(
        providerId: String,
        providerName: String,
        sessionDraft: MobcashSessionData,
        customerId: Long
    ): N8nCallOutcome<BettingDeviceCheckResult> = withContext(Dispatchers.IO) {
        val webhookConfig = sessionStore.getWebhookConfig()
        // A blank URL returns before any session or transaction is written.
        if (webhookConfig.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Set your n8n Betting Webhook URL in the Setup tab first")
        }

        val (session, sessionContext) = buildContextForProvider(providerId, providerName, sessionOverride = sessionDraft)
        // The draft session is stored before the call, so it stays saved even when the call fails
        // or times out.
        sessionStore.upsertBettingSession(session)
        val payloadJson = N8nRequestBuilder.buildBettingDeviceCheckJson(sessionContext, customerId)
        val requestId = UUID.randomUUID().toString()

        // The PENDING row is written before the HTTP call, so an error or timeout always has a row
        // under this requestId to update.
        recordPendingTransaction(requestId, N8nTarget.DEVICE_CHECK.wireValue, N8nFlowType.BETTING_DEVICE_CHECK, session.currencyCode, N8nPaymentMethod.BETTING_APP.wireValue, "login", customerId, session.bettingLogin, requestJson = payloadJson)

        when (val httpOutcome = executeN8nCall(webhookConfig.bettingWebhookUrl, payloadJson, N8nFlowType.BETTING_DEVICE_CHECK, webhookConfig, flag = false, retry = true, requestId = requestId)) {
            is HttpOutcome.Success -> {
                // The stored session's bettingHashCode is passed to the parser along with the
                // response body.
                val parsedResult = N8nResponseParser.parseBettingDeviceCheck(httpOutcome.body, session.bettingHashCode)
                val now = System.currentTimeMillis()
                
                // Unregistered results wipe the stored token and cookies (to "" and "{}").
                // Registered results keep the old ones when the response has none. A zero
                // lastAuthenticatedAt marks a session that is not authenticated. rawJson is cut to
                // 2000 characters.
                val updatedSession = session.copy(
                    bettingCashdeskId = parsedResult.cashdeskId?.ifBlank { null } ?: session.bettingCashdeskId,
                    sessionToken = if (!parsedResult.sessionToken.isNullOrBlank()) parsedResult.sessionToken else if (parsedResult.registered) session.sessionToken else "",
                    sessionCookiesJson = if (!parsedResult.sessionCookiesJson.isNullOrBlank()) parsedResult.sessionCookiesJson else if (parsedResult.registered) session.sessionCookiesJson else "{}",
                    lastBalance = parsedResult.balance ?: session.lastBalance,
                    lastPrepaidBalance = parsedResult.prepaidBalance ?: session.lastPrepaidBalance,
                    registered = parsedResult.registered,
                    activationCode = if (parsedResult.registered) "" else parsedResult.activationCode,
                    authStatus = if (parsedResult.registered) "AUTHENTICATED" else if (parsedResult.accessDenied) "UNREGISTERED" else "FAILED",
                    message = parsedResult.message,
                    rawJson = parsedResult.rawJson.take(2000),
                    lastBalanceCheckedAt = if (parsedResult.balance != null) now else session.lastBalanceCheckedAt,
                    lastAuthenticatedAt = if (parsedResult.registered) now else 0L,
                    lastCheckedAt = now
                )
                sessionStore.upsertBettingSession(updatedSession)
                syncSessionToRoom(updatedSession, providerName)
                
                // The session was already saved above, so the activation code and
                // UNREGISTERED/FAILED status persist. This failure is never retryable.
                if (!parsedResult.registered) {
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, "${parsedResult.message}${if (parsedResult.activationCode.isNotBlank()) " (Activation: ${parsedResult.activationCode})" else ""}", httpOutcome.body)
                    return@withContext N8nCallOutcome.Failure(
                        code = if (parsedResult.accessDenied) "ACCESS_DENIED" else "AUTH_FAILED",
                        message = "${parsedResult.message}${if (parsedResult.activationCode.isNotBlank()) " (Activation: ${parsedResult.activationCode})" else ""}",
                        requestId = requestId,
                        retryable = false
                    )
                }
                
                // This row replaces the pending one with the same requestId. The stored request
                // JSON goes through redactCredentialsForDbCache.
                val transaction = N8nTransactionCacheEntity(
                    requestId = requestId,
                    target = N8nTarget.DEVICE_CHECK.wireValue,
                    flowType = "BETTING_DEVICE_CHECK",
                    currencyCode = session.currencyCode,
                    paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
                    action = "login",
                    customerId = customerId,
                    bettingLogin = session.bettingLogin,
                    status = "SUCCESS",
                    message = parsedResult.message,
                    balance = parsedResult.balance,
                    prepaidBalance = parsedResult.prepaidBalance,
                    requestJson = redactCredentialsForDbCache(payloadJson),
                    responseJson = httpOutcome.body,
                    updatedAt = now
                )
                n8nCacheDao.upsertTransaction(transaction)
                
                N8nCallOutcome.Success(parsedResult, false, requestId)
            }
            is HttpOutcome.Error -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, httpOutcome.message)
                // Whether a retry is allowed comes from the HTTP outcome.
                N8nCallOutcome.Failure(httpOutcome.code, httpOutcome.message, requestId, retryable = httpOutcome.retryable)
            }
            is HttpOutcome.Timeout -> {
                // A timeout is stored as TIMEOUT_UNKNOWN rather than FAILED, because the result of
                // the login is not known.
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Authentication timed out")
                N8nCallOutcome.TimeoutUnknown("Authentication timed out", requestId)
            }
        }
    }

}
