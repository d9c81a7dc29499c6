package com.zalbero.core.n8n

import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.dao.TransactionDao
import com.zalbero.core.data.entities.CachedCurrencyEntity
import com.zalbero.core.data.entities.CurrencyPairEntity
import com.zalbero.core.data.entities.N8nAccountCacheEntity
import com.zalbero.core.data.repository.DeviceRegistrationRepository
import com.zalbero.core.data.repository.ExemSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "N8nIntegrationRepo"

class N8nIntegrationRepository(
    private val appScope: CoroutineScope,
    private val n8nCacheDao: N8nCacheDao,
    private val transactionDao: TransactionDao,
    private val sessionStore: ExemSessionStore,
    private val httpClient: OkHttpClient,
    private val balanceReservationManager: BalanceReservationManager,
    private val onUpsertCurrency: () -> List<CurrencyPairEntity>,
    /** Returns current server-side balance in USD for the reservation check. */
    private val getServerBalanceUsd: suspend () -> Double,
    private val deviceRegistrationRepository: DeviceRegistrationRepository,
    private val testModeEnabled: () -> Boolean = { false },
    private val showToast: (String) -> Unit = {},
) {
    sealed class HttpOutcome {
        data class Success(val body: String?, val requestId: String) : HttpOutcome()
        data class Timeout(val requestId: String) : HttpOutcome()
        data class Error(val code: String, val message: String?, val retryable: Boolean, val requestId: String) : HttpOutcome()
    }
    private val backoffMs = longArrayOf(500L, 1_500L, 3_000L)

    suspend fun loadCurrencies(forceRefresh: Boolean = false): List<CachedCurrencyEntity> {
        val cfg = sessionStore.getWebhookConfig()
        // Checked before the cache, so a blank currencies URL returns an empty list even when
        // cached currencies exist.
        if (cfg.currenciesWebhookUrl.isBlank()) {
            showToast("n8n: sync URLs in Setup first")
            return emptyList()
        }
        // Without a forced refresh the network is used only when the cache is empty.
        if (!forceRefresh) {
            val cached = n8nCacheDao.getCurrencies()
            if (cached.isNotEmpty()) return cached
        }
        // A failed or empty fetch falls back to the cache, so a forced refresh can still return
        // stale rows, or an empty list if nothing was ever cached.
        return fetchCurrencies(cfg).ifEmpty { n8nCacheDao.getCurrencies() }
    }

    /**
     * Same as [loadCurrencies].
     */
    suspend fun loadAllCurrencies(forceRefresh: Boolean = false): List<CachedCurrencyEntity> =
        loadCurrencies(forceRefresh)

    /**
     * Parses and caches currency webhook bodies (array or object wrapper).
     */
    internal suspend fun cacheCurrenciesFromJson(rawJson: String): List<CachedCurrencyEntity> = withContext(Dispatchers.IO) {
        val trimmed = rawJson.trim()
        val arr = when {
            trimmed.startsWith("[") -> JSONArray(trimmed)
            trimmed.startsWith("{") -> {
                val o = JSONObject(trimmed)
                // "currencies" wins over "data". A wrapper with neither, or input that is not JSON
                // array or object text, yields an empty list.
                o.optJSONArray("currencies") ?: o.optJSONArray("data") ?: JSONArray()
            }
            else -> JSONArray()
        }
        // One timestamp is shared by the whole batch.
        val now = System.currentTimeMillis()
        val entities = mutableListOf<CachedCurrencyEntity>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLong("id", 0)
            val code = o.optString("code", "").trim()
            // Rows without a positive id or a non-blank code are dropped, as are non-object
            // elements.
            if (id <= 0 || code.isBlank()) continue
            // dial_code is preferred over ussd_template. Missing flags default to true and missing
            // limits to 0.0.
            entities.add(
                CachedCurrencyEntity(
                    id = id,
                    code = code,
                    name = o.optString("name", code),
                    paymentMethod = o.optString("payment_method", N8nPaymentMethod.MOBILE_MONEY.wireValue),
                    canDeposit = o.optBoolean("can_deposit", true),
                    canWithdrawal = o.optBoolean("can_withdrawal", true),
                    ussdTemplate = o.optString("dial_code", o.optString("ussd_template", "")),
                    companyNumber = o.optString("company_number", ""),
                    minAmount = o.optDouble("min_amount", 0.0),
                    maxAmount = o.optDouble("max_amount", 0.0),
                    isActive = o.optBoolean("is_active", true),
                    rawJson = o.toString(),
                    cachedAtMs = now,
                ),
            )
        }
        // An empty parse leaves the existing cache as it is instead of clearing it.
        if (entities.isNotEmpty()) {
            n8nCacheDao.upsertCurrencies(entities)
        }
        entities
    }

    /**
     * Checks a mobile-money receiver through the deposit/withdrawal webhook, using the account cache when allowed.
     */
    internal suspend fun checkMobileAccount(
        currencyCode: String,
        phone: String,
        useCache: Boolean,
        orderType: String,
        customerId: Long,
        cacheTtlMs: Long,
    ): N8nCallOutcome<MobileAccountCheckResult> = withContext(Dispatchers.IO) {
        val currency = currencyCode.trim().uppercase()
        val normalized = N8nNormalizers.normalizeSomaliPhone(phone)
        // Currency is trimmed and uppercased, so " sos" and "SOS" share an entry, e.g.
        // "mobile_money:SOS:" plus the normalized phone. orderType is not part of the key, so
        // deposit and withdrawal checks share cache entries.
        val cacheKey = "${N8nPaymentMethod.MOBILE_MONEY.wireValue}:$currency:$normalized"
        if (useCache) {
            val cached = n8nCacheDao.getValidAccount(cacheKey)
            if (cached != null) {
                // A cache hit always reports resultCode 2001. ok holds only when the cached status
                // is ACTIVE, ignoring case.
                return@withContext N8nCallOutcome.Success(
                    MobileAccountCheckResult(
                        ok = cached.accountStatus.equals("ACTIVE", ignoreCase = true),
                        resultCode = 2001,
                        status = cached.accountStatus,
                        accountId = cached.accountId,
                        userName = cached.userName,
                        rawJson = cached.rawJson,
                    ),
                    fromCache = true,
                )
            }
        }
        val cfg = sessionStore.getWebhookConfig()
        // Any orderType other than "withdrawal" (any case) uses the deposit URL.
        val url = if (orderType.equals("withdrawal", true)) {
            cfg.withdrawalWebhookUrl
        } else {
            cfg.depositWebhookUrl
        }
        if (url.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "n8n webhook URL not configured for $orderType")
        }
        // A missing house session still sends the request, with default credentials.
        val credentials = sessionStore.getHouseSession(currency)?.toMobileSetupCredentials()
            ?: MobileSetupCredentials()
        val body = N8nRequestBuilder.buildMobileAccountCheckJson(
            action = orderType,
            customerId = customerId,
            currency = currency,
            sender = normalized,
            credentials = credentials,
        )
        val flowType = if (orderType.equals("withdrawal", true)) {
            N8nFlowType.MOBILE_WITHDRAWAL_CHECK
        } else {
            N8nFlowType.MOBILE_ACCOUNT_CHECK
        }
        // A timeout maps to TimeoutUnknown rather than Failure, since the server outcome is not
        // known.
        when (val http = executeN8nCall(url, body, flowType, cfg, preferEndHeader = true)) {
            is HttpOutcome.Timeout -> N8nCallOutcome.TimeoutUnknown("Mobile account check timed out", http.requestId)
            is HttpOutcome.Error -> N8nCallOutcome.Failure(http.code, http.message, http.requestId, http.retryable)
            is HttpOutcome.Success -> {
                val parsed = try {
                    N8nResponseParser.parseMobileAccountCheck(http.body)
                } catch (e: Throwable) {
                    return@withContext N8nCallOutcome.Failure("PARSE_ERROR", "Invalid n8n response: ${e.message}", http.requestId)
                }
                // Rejected receivers fail as non-retryable and are not cached, so the next check
                // goes to the network.
                if (!parsed.ok) {
                    return@withContext N8nCallOutcome.Failure(
                        "INVALID_RECEIVER",
                        "Receiver inactive or not found (code=${parsed.resultCode})",
                        http.requestId,
                        false,
                    )
                }
                // expiresAtMs = now + cacheTtlMs. For example, a TTL of 600000 keeps the entry for
                // ten minutes.
                val now = System.currentTimeMillis()
                n8nCacheDao.upsertAccount(
                    N8nAccountCacheEntity(
                        cacheKey = cacheKey,
                        paymentMethod = N8nPaymentMethod.MOBILE_MONEY.wireValue,
                        currencyCode = currency,
                        senderPhone = normalized,
                        accountId = parsed.accountId,
                        userName = parsed.userName,
                        accountStatus = parsed.status,
                        rawJson = parsed.rawJson,
                        cachedAtMs = now,
                        expiresAtMs = now + cacheTtlMs,
                    ),
                )
                N8nCallOutcome.Success(parsed, fromCache = false, requestId = http.requestId)
            }
        }
    }

}
