package com.zalbero.core.n8n

import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.repository.MobcashSessionStore
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Mobcash balance check and Mobcash logout flows. The balance check records a
// pending transaction, calls the n8n betting webhook and updates the session state.
@Singleton
class N8nIntegrationRepository @Inject constructor(
    private val n8nCacheDao: N8nCacheDao,
    private val sessionStore: MobcashSessionStore
) {

    suspend fun checkMobcashBalance(
        providerId: String,
        providerName: String,
        customerId: Long
    ): N8nCallOutcome<BettingBalanceResult> = withContext(Dispatchers.IO) {
        val config = sessionStore.getWebhookConfig()
        // This returns before any transaction row is written, so a missing URL leaves no pending
        // entry.
        if (config.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Set your n8n Betting Webhook URL in the Setup tab first")
        }
        val (session, ctx) = buildContextForProvider(providerId, providerName)
        val requestJson = N8nRequestBuilder.buildBettingBalanceJson(ctx, "manual", customerId)
        val requestId = UUID.randomUUID().toString()

        // The pending row is written before the HTTP call, so every branch below can update it by
        // requestId.
        recordPendingTransaction(requestId, N8nTarget.BALANCE.wireValue, N8nFlowType.BETTING_BALANCE, session.currencyCode, N8nPaymentMethod.BETTING_APP.wireValue, "balance", customerId, session.bettingLogin, requestJson = requestJson)

        when (val http = executeN8nCall(config.bettingWebhookUrl, requestJson, N8nFlowType.BETTING_BALANCE, config, isRetry = false, expectBalance = true, requestId = requestId)) {
            is HttpOutcome.Success -> {
                val parsed = N8nResponseParser.parseBettingBalance(http.body)
                val now = System.currentTimeMillis()
                // Only a logged-out reply clears isLoggedIn and sets LOGGED_OUT. Any other failed
                // reply keeps the login state and just records the message as lastError.
                if (parsed.loggedOut || !parsed.ok) {
                    var updatedSession = session.copy(isLoggedIn = if (parsed.loggedOut) false else session.isLoggedIn, lastAuthStatus = if (parsed.loggedOut) "LOGGED_OUT" else session.lastAuthStatus, lastError = parsed.message, updatedAt = now)
                    sessionStore.upsertBettingSession(updatedSession)
                    syncSessionToRoom(updatedSession, providerName)
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, parsed.message, responseJson = http.body)
                    // Balance failures reported in the reply are returned as not retryable.
                    return@withContext N8nCallOutcome.Failure(if (parsed.loggedOut) "SESSION_LOGGED_OUT" else "BALANCE_FAILED", parsed.message, requestId, false)
                }

                val finalBalance = parsed.balance
                // A null prepaid balance keeps the last known value instead of clearing it.
                val finalPrepaid = parsed.prepaidBalance ?: session.lastPrepaidBalance
                // A blank or missing token in the reply falls back to the stored one, so a reply
                // without session data never wipes an active session.
                val finalToken = parsed.sessionToken?.takeIf { it.isNotBlank() } ?: session.sessionToken
                val finalCookies = parsed.sessionCookiesJson?.takeIf { it.isNotBlank() } ?: session.sessionCookiesJson
                
                val updatedSession = session.copy(
                    isLoggedIn = true, 
                    lastAuthStatus = "AUTHENTICATED", 
                    sessionToken = finalToken,
                    sessionCookiesJson = finalCookies,
                    lastBalance = finalBalance, 
                    lastPrepaidBalance = finalPrepaid, 
                    lastBalanceAt = now, 
                    updatedAt = now
                )
                sessionStore.upsertBettingSession(updatedSession)
                syncSessionToRoom(updatedSession, providerName)
                // The success row uses the same requestId as the pending one and caches the
                // request with credentials redacted.
                val txEntity = N8nTransactionCacheEntity(
                    requestId = requestId, 
                    target = N8nTarget.BALANCE.wireValue, 
                    flowType = "BETTING_BALANCE", 
                    currencyCode = session.currencyCode, 
                    paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue, 
                    operation = "balance", 
                    customerId = customerId, 
                    bettingLogin = session.bettingLogin, 
                    amount = parsed.balance, 
                    status = "SUCCESS", 
                    message = "Balance: ${parsed.balance}", 
                    accountBalance = parsed.balance, 
                    prepaidBalance = parsed.prepaidBalance, 
                    requestJson = redactCredentialsForDbCache(requestJson), 
                    responseJson = http.body, 
                    updatedAt = now
                )
                n8nCacheDao.upsertTransaction(txEntity)
                N8nCallOutcome.Success(parsed, false, requestId)
            }
            is HttpOutcome.Error -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, http.message)
                // The retryable flag comes straight from the HTTP error.
                N8nCallOutcome.Failure(http.code, http.message, requestId, http.retryable)
            }
            is HttpOutcome.Timeout -> {
                // A timeout is marked unknown, not failed, because the webhook may still have
                // processed the request.
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Balance check timed out")
                N8nCallOutcome.TimeoutUnknown("Balance check timed out", requestId)
            }
        }
    }

    /**
     * This only clears local session state and calls no webhook. It also resets lastLoginAt to 0.
     */
    suspend fun logoutMobcash(providerId: String, providerName: String = providerId) = withContext(Dispatchers.IO) {
        val (session, _) = buildContextForProvider(providerId, providerName)
        val updatedSession = session.copy(
            sessionToken = "",
            sessionCookiesJson = "{}",
            profileKey = null,
            isLoggedIn = false, lastAuthStatus = "LOGGED_OUT", lastError = "Logged out manually", lastLoginAt = 0L, updatedAt = System.currentTimeMillis()
        )
        sessionStore.upsertBettingSession(updatedSession)
        syncSessionToRoom(updatedSession, providerName)
    }
}
