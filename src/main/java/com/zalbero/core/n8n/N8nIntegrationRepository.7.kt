package com.zalbero.core.n8n

import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.N8nAccountCacheEntity
import com.zalbero.core.data.repository.MobcashSessionStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class N8nIntegrationRepository @Inject constructor(
    private val n8nCacheDao: N8nCacheDao,
    private val sessionStore: MobcashSessionStore
) {

    // ── Account Check ────────────────────────────────────────────────────────

    /**
     * Checks whether a betting/payment account is valid with the betting provider's n8n webhook.
     * Successful results are cached until now + [cacheTtlMs].
     *
     * @param providerId  betting provider slug
     * @param userAccount raw account number — it will be padded automatically
     * @param customerId  customer id sent with the request
     * @param useCache    if true, returns a cached result when still valid
     * @param cacheTtlMs  cache TTL for the stored result
     */
    suspend fun checkBettingAccount(
        providerId: String,
        userAccount: String,
        customerId: Long,
        useCache: Boolean,
        cacheTtlMs: Long
    ): N8nCallOutcome<BettingAccountCheckResult> = withContext(Dispatchers.IO) {
        val (sessionData, provider) = buildContextForProvider(providerId)
        val keyId = sessionData.providerId
        val currencyCode = sessionData.currencyCode
        val paddedAccount = N8nNormalizers.padBettingAccount(userAccount)
        // The account is padded before building the key, so raw inputs that pad to the same value
        // share one cache entry per payment method and currency.
        val cacheKey = N8nPaymentMethod.BETTING_APP.wireValue + ":" + currencyCode + ":" + paddedAccount

        // Cache check
        if (useCache) {
            val cached = n8nCacheDao.getValidAccount(cacheKey)
            if (cached != null) {
                return@withContext N8nCallOutcome.Success(
                    BettingAccountCheckResult(
                        ok = cached.userId != 0L,
                        suspected = cached.isSuspected,
                        userId = cached.userId,
                        userName = cached.userName,
                        userToken = cached.userToken,
                        rawJson = cached.rawJson
                    ),
                    cacheHit = true
                )
            }
        }

        // The config is read only after a cache miss, so cached results are still returned when
        // the webhook URL is blank.
        val cfg = sessionStore.getWebhookConfig_2()
        if (cfg.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure(
                "MISSING_WEBHOOK_URL", "Betting n8n webhook URL not configured"
            )
        }

        val requestBody = N8nRequestBuilder.buildBettingAccountCheckJson(
            context = provider,
            customerId = customerId,
            userAccount = paddedAccount
        )

        // Retries are disabled, and a timeout becomes TimeoutUnknown rather than Failure because
        // the provider's answer is unknown.
        val http = when (val outcome = executeN8nCall(
            url = cfg.bettingWebhookUrl,
            requestBody = requestBody,
            flowType = N8nFlowType.BETTING_ACCOUNT_CHECK,
            config = cfg,
            allowRetry = false
        )) {
            is HttpOutcome.Timeout -> return@withContext N8nCallOutcome.TimeoutUnknown(
                "Betting account check timed out after 15s",
                outcome.requestId
            )
            is HttpOutcome.Error -> return@withContext N8nCallOutcome.Failure(
                outcome.code, outcome.message, outcome.requestId, outcome.retryable
            )
            is HttpOutcome.Success -> outcome
        }

        val parsed = runCatching {
            N8nResponseParser.parseBettingAccountCheck(http.body)
        }.getOrElse { ex ->
            return@withContext N8nCallOutcome.Failure(
                "PARSE_ERROR", "Invalid betting user check JSON: ${ex.message}", http.requestId
            )
        }

        // Suspected is checked before ok, so a flagged account returns Suspected even when ok is
        // true, and it is never cached.
        if (parsed.suspected) {
            return@withContext N8nCallOutcome.Suspected(
                "Flagged suspected by provider", http.requestId, parsed.rawJson
            )
        }

        // Not-found is marked non-retryable because repeating the same request gives no different
        // answer.
        if (!parsed.ok) {
            return@withContext N8nCallOutcome.Failure(
                "USER_NOT_FOUND", "Betting account not found", http.requestId, false
            )
        }

        // Persist to cache
        val now = System.currentTimeMillis()
        // Only found, unsuspected results reach this write, so misses and flagged accounts always
        // hit the webhook again. Example: now 1,000,000 with a 600,000 ms TTL gives expiresAt
        // 1,600,000.
        n8nCacheDao.upsertAccount(
            N8nAccountCacheEntity(
                cacheKey = cacheKey,
                paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
                currencyCode = currencyCode,
                accountNumber = paddedAccount,
                userId = parsed.userId,
                userName = parsed.userName,
                userStatus = "ACTIVE",
                userToken = parsed.userToken,
                rawJson = parsed.rawJson,
                checkedAt = now,
                expiresAt = now + cacheTtlMs
            )
        )

        // Also persist the betting login token
        if (!parsed.userToken.isNullOrBlank()) {
            // The login flag is keyed by the session's provider id and set only when the response
            // carries a non-blank token.
            sessionStore.markBettingLoggedIn(keyId, true, parsed.userToken)
        }

        N8nCallOutcome.Success(parsed, cacheHit = false, requestId = http.requestId)
    }

}
