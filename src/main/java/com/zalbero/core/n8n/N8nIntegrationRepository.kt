/*
 * Runs the app's webhook traffic for mobile-money and betting flows and keeps local state in step
 * with each reply. Most webhook flows read the config from MobcashSessionStore and build a JSON
 * body with N8nRequestBuilder. The money and session flows first write a PENDING transaction row
 * keyed by a fresh UUID. executeN8nCall checks the environment, optionally encrypts the body,
 * signs it, posts it and reduces the reply to Success, Timeout or Error. The caller parses the
 * body with N8nResponseParser and finishes the row as SUCCESS, FAILED, SUSPECTED or
 * UNKNOWN_TIMEOUT. Betting flows also merge returned tokens and balances into the stored session
 * and copy it to the provider table, while currency lists and account checks go through DAO caches
 * that the observe functions expose as Flows.
 */
package com.zalbero.core.n8n

import android.util.Log
import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.CachedCurrencyEntity
import com.zalbero.core.data.entities.MobcashProviderDbEntity
import com.zalbero.core.data.entities.N8nAccountCacheEntity
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.repository.MobcashSessionData
import com.zalbero.core.data.repository.MobcashSessionStore
import com.zalbero.core.data.repository.N8nWebhookConfig
import com.zalbero.core.security.RuntimeSecurityGuard
import com.zalbero.core.security.SecureHttpClientFactory
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.security.SecurityTamperException
import com.zalbero.core.system.ActionNotificationManager
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log tag shared by the currency fetch warnings, the gateway sync failure and the per-attempt
 * webhook retry and timeout logs.
 */
private const val TAG = "N8nIntegrationRepo"

/**
 * Singleton repository that makes the signed n8n webhook calls and links their results with the
 * Room caches, the stored betting sessions and the gateway currency list.
 */
@Singleton
class N8nIntegrationRepository @Inject constructor(
    private val n8nCacheDao: N8nCacheDao,
    private val sessionStore: MobcashSessionStore,
    private val n8nSecurity: N8nSecurity,
    private val secureStorage: SecureStorage,
    private val httpClientFactory: SecureHttpClientFactory,
    private val runtimeSecurityGuard: RuntimeSecurityGuard,
    private val actionNotificationManager: ActionNotificationManager
) {
    /**
     * Classification of an HTTP dispatch result.
     */
    private sealed class HttpOutcome {
        /**
         * httpCode is kept because flows that pass allowNon2xxIfAuthenticated can get a Success
         * for a non-2xx reply with a JSON body. paymentCodeMatched is true only when a payment
         * code was sent and the reply header echoes it.
         */
        data class Success(
            val httpCode: Int,
            val body: String,
            val requestId: String,
            val paymentCodeMatched: Boolean
        ) : HttpOutcome()
        /**
         * Produced when the call ends in an InterruptedIOException, so the provider may or may not
         * have acted; every caller in this class maps it to TimeoutUnknown, never to a plain
         * Failure.
         */
        data class Timeout(val requestId: String) : HttpOutcome()
        /**
         * code is a tag such as SECURITY_BLOCKED, UNVERIFIED_RESPONSE, HTTP_<status>,
         * DECRYPT_FAILED or NETWORK_ERROR. retryable tells the caller whether resending is
         * allowed, and for verification and network failures it is false on money-moving flows.
         */
        data class Error(
            val code: String,
            val message: String,
            val requestId: String,
            val retryable: Boolean
        ) : HttpOutcome()
    }

    private val showToast: (String) -> Unit = {}
    /**
     * Pauses before the second, third and fourth currency fetch attempts; the array size also sets
     * the attempt count, so three entries give four attempts in fetchCurrencies.
     */
    private val backoffMs = longArrayOf(500L, 1_500L, 3_000L)

    /**
     * Returns the cached list unless forceRefresh is set or the cache is empty. A fetch that
     * yields nothing, because every attempt failed or no row was valid, falls back to whatever the
     * cache holds, so a failed forced refresh still returns the old list.
     */
    suspend fun loadCurrencies(forceRefresh: Boolean = false): List<CachedCurrencyEntity> {
        val cfg = sessionStore.getWebhookConfig()
        // The URL check comes before the cache read, so a blank currencies URL returns an empty
        // list even when cached rows exist.
        if (cfg.currenciesWebhookUrl.isBlank()) {
            showToast("n8n: sync URLs in Setup first")
            return emptyList()
        }
        if (!forceRefresh) {
            val cached = n8nCacheDao.getCurrencies()
            if (cached.isNotEmpty()) return cached
        }
        return fetchCurrencies(cfg).ifEmpty { n8nCacheDao.getCurrencies() }
    }

    /**
     * Posts a signed `currencies` request to the currencies webhook and caches the reply through
     * [cacheCurrenciesFromJson]. Failed attempts are retried after each [backoffMs] pause; when
     * every attempt fails the result is an empty list.
     */
    private suspend fun fetchCurrencies(cfg: N8nWebhookConfig): List<CachedCurrencyEntity> = withContext(Dispatchers.IO) {
        // The body is built once, but the headers are rebuilt from it on every attempt inside the
        // loop.
        val body = JSONObject()
            .put("target", "currencies")
            .put("timestamp", N8nNormalizers.isoTimestampNow())
            .toString()
        val client = httpClientFactory.newClient(connectTimeoutSeconds = 10, readTimeoutSeconds = 30)
        // attempt runs from 0 to backoffMs.size, which is four passes. Attempt 0 goes at once and
        // attempt n first waits backoffMs[n-1], so the pauses are 500 ms, 1.5 s and 3 s, about 5 s
        // in all before giving up.
        for (attempt in 0..backoffMs.size) {
            if (attempt > 0) delay(backoffMs[attempt - 1])
            try {
                // appOrigin falls back to the stored gateway URL when the config leaves it blank,
                // the same rule executeN8nCall uses.
                val headers = n8nSecurity.buildN8nHeaders(
                    rawBody = body,
                    secret = cfg.webhookSecret,
                    appOrigin = cfg.appOrigin.ifBlank { secureStorage.gatewayUrl }
                )
                val request = Request.Builder()
                    .url(cfg.currenciesWebhookUrl)
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                headers.toMap().forEach { (k, v) -> request.header(k, v) }
                // A non-2xx status is thrown as IOException so it lands in the same catch and
                // retry as a network failure; use closes the response on both paths.
                val text = client.newCall(request.build()).execute().use { resp ->
                    if (resp.code !in 200..299) throw IOException("currencies webhook returned HTTP ${resp.code}")
                    resp.body?.string().orEmpty()
                }
                // The first 2xx reply ends the loop even if it yields no rows. A malformed body
                // throws from the JSON constructors in cacheCurrenciesFromJson and is retried like
                // a network error.
                return@withContext cacheCurrenciesFromJson(text)
            } catch (e: Exception) {
                // Failures are only logged, and the loop moves on to the next pause.
                Log.w(TAG, "fetchCurrencies attempt ${attempt + 1} failed: ${e.message}")
            }
        }
        // Reached only after every attempt threw; loadCurrencies then falls back to the cache.
        emptyList()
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
        // Accepts a bare array, or an object holding the list under currencies, which is checked
        // before data. Any other shape, including a blank body, gives an empty array and no
        // writes.
        val trimmed = rawJson.trim()
        val arr = when {
            trimmed.startsWith("[") -> JSONArray(trimmed)
            trimmed.startsWith("{") -> {
                val o = JSONObject(trimmed)
                o.optJSONArray("currencies") ?: o.optJSONArray("data") ?: JSONArray()
            }
            else -> JSONArray()
        }
        // One timestamp is written to every row of the batch, so cachedAt is the same across a
        // sync.
        val now = System.currentTimeMillis()
        val entities = mutableListOf<CachedCurrencyEntity>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped without error.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLong("id", 0)
            val code = o.optString("code", "").trim()
            // A row needs a positive id and a non-blank code: {"id":0,"code":"X"} and {"id":3} are
            // dropped, while {"id":3,"code":" X "} is kept with the code trimmed to X. Missing
            // fields take defaults: name becomes the code, payment method mobile_money, the flags
            // true and the amounts 0.0. dialTemplate prefers dial_code over ussd_template.
            if (id <= 0 || code.isBlank()) continue
            entities.add(
                CachedCurrencyEntity(
                    id = id,
                    code = code,
                    name = o.optString("name", code),
                    paymentMethod = o.optString("payment_method", N8nPaymentMethod.MOBILE_MONEY.wireValue),
                    canDeposit = o.optBoolean("can_deposit", true),
                    canWithdrawal = o.optBoolean("can_withdrawal", true),
                    dialTemplate = o.optString("dial_code", o.optString("ussd_template", "")),
                    companyNumber = o.optString("company_number", ""),
                    minAmount = o.optDouble("min_amount", 0.0),
                    maxAmount = o.optDouble("max_amount", 0.0),
                    isActive = o.optBoolean("is_active", true),
                    rawJson = o.toString(),
                    cachedAt = now,
                ),
            )
        }
        // Only non-empty batches are written, so an empty or unusable reply leaves the cache
        // untouched; this method issues no delete for rows missing from the reply.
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
        // The currency is trimmed and upper-cased and the phone normalized before the key is
        // built, so " abc " and "ABC" share one entry; the key has the form
        // mobile_money:<CURRENCY>:<phone>.
        val currency = currencyCode.trim().uppercase()
        val normalized = N8nNormalizers.normalizeSomaliPhone(phone)
        val cacheKey = "${N8nPaymentMethod.MOBILE_MONEY.wireValue}:$currency:$normalized"
        // The cache is read before the webhook config, so a cached receiver is returned even when
        // no URL is set. With useCache false the webhook is always called, and a good result still
        // refreshes the entry.
        if (useCache) {
            val cached = n8nCacheDao.getValidAccount(cacheKey)
            if (cached != null) {
                // A cache hit is rebuilt into a result whose ok is true only for an ACTIVE status
                // in any case, with a fixed resultCode rather than the one from the original
                // reply.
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
        // orderType "withdrawal" in any case picks the withdrawal webhook and every other value
        // the deposit webhook; the same test picks the flow type below.
        val cfg = sessionStore.getWebhookConfig()
        val url = if (orderType.equals("withdrawal", true)) {
            cfg.withdrawalWebhookUrl
        } else {
            cfg.depositWebhookUrl
        }
        if (url.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "n8n webhook URL not configured for $orderType")
        }
        // House credentials for the currency go into the body. When no house session exists, an
        // empty MobileSetupCredentials is sent instead of failing.
        val credentials = sessionStore.getHouseSession(currency)?.toMobileSetupCredentials()
            ?: MobileSetupCredentials()
        val body = N8nRequestBuilder.buildMobileAccountCheckJson(
            orderType = orderType,
            customerId = customerId,
            currencyCode = currency,
            phone = normalized,
            creds = credentials,
        )
        val flowType = if (orderType.equals("withdrawal", true)) {
            N8nFlowType.MOBILE_WITHDRAWAL_CHECK
        } else {
            N8nFlowType.MOBILE_ACCOUNT_CHECK
        }
        // Response verification is required. Account checks write no pending transaction row, so
        // timeouts and errors leave nothing in the transaction cache.
        when (val http = executeN8nCall(url, body, flowType, cfg, requireResponseVerification = true)) {
            is HttpOutcome.Timeout -> N8nCallOutcome.TimeoutUnknown("Mobile account check timed out", http.requestId)
            is HttpOutcome.Error -> N8nCallOutcome.Failure(http.code, http.message, http.requestId, http.retryable)
            is HttpOutcome.Success -> {
                // A parser exception becomes PARSE_ERROR, built without an explicit retryable
                // value.
                val parsed = try {
                    N8nResponseParser.parseMobileAccountCheck(http.body)
                } catch (e: Throwable) {
                    return@withContext N8nCallOutcome.Failure("PARSE_ERROR", "Invalid n8n response: ${e.message}", http.requestId)
                }
                // A receiver that parses but is not ok fails as INVALID_RECEIVER with retryable
                // false and is not cached, so the next check calls the webhook again.
                if (!parsed.ok) {
                    return@withContext N8nCallOutcome.Failure(
                        "INVALID_RECEIVER",
                        "Receiver inactive or not found (code=${parsed.resultCode})",
                        http.requestId,
                        false,
                    )
                }
                val now = System.currentTimeMillis()
                // Only ok receivers are cached, with expiresAt = now + cacheTtlMs; for example a
                // TTL of 600000 at now 1000 gives expiresAt 601000.
                n8nCacheDao.upsertAccount(
                    N8nAccountCacheEntity(
                        cacheKey = cacheKey,
                        paymentMethod = N8nPaymentMethod.MOBILE_MONEY.wireValue,
                        currencyCode = currency,
                        normalizedAccount = normalized,
                        accountId = parsed.accountId,
                        userName = parsed.userName,
                        accountStatus = parsed.status,
                        rawJson = parsed.rawJson,
                        cachedAt = now,
                        expiresAt = now + cacheTtlMs,
                    ),
                )
                // This flow passes no fixedRequestId, so the request id comes from the outcome
                // that executeN8nCall produced.
                N8nCallOutcome.Success(parsed, fromCache = false, requestId = http.requestId)
            }
        }
    }


    // -------------------------------------------------------------
    // Observables - Flow cho UI
    // -------------------------------------------------------------

    fun observeCurrencies(): Flow<List<CachedCurrencyEntity>> = n8nCacheDao.observeActiveCurrencies()

    /**
     * Filters by the enum's wire value, so MOBILE_MONEY queries with mobile_money.
     */
    fun observeCurrenciesByMethod(method: N8nPaymentMethod): Flow<List<CachedCurrencyEntity>> =
        n8nCacheDao.observeCurrenciesByMethod(method.wireValue)

    /**
     * limit goes straight to the DAO; callers that pass nothing get 100.
     */
    fun observeRecentTransactions(limit: Int = 100): Flow<List<N8nTransactionCacheEntity>> =
        n8nCacheDao.observeRecentTransactions(limit)

    fun observeTransactionsForCurrency(currencyCode: String): Flow<List<N8nTransactionCacheEntity>> =
        n8nCacheDao.observeTransactionsForCurrency(currencyCode)

    /**
     * Within this class, only updateTransactionStatus writes the timeout status that this stream
     * selects.
     */
    fun observeUnknownTimeouts(): Flow<List<N8nTransactionCacheEntity>> =
        n8nCacheDao.observeUnknownTimeoutTransactions()

    fun observeCachedAccounts(): Flow<List<N8nAccountCacheEntity>> =
        n8nCacheDao.observeCachedAccounts()

    /**
     * Fed by syncSessionToRoom, which the login, balance, logout, deposit, withdrawal and save
     * paths call after updating the session store.
     */
    fun observeMobcashProviders(): Flow<List<MobcashProviderDbEntity>> =
        n8nCacheDao.observeMobcashProviders()

    // -------------------------------------------------------------
    // Session / credentials lookup
    // -------------------------------------------------------------

    /**
     * Build BettingWebhookContext cho mot session.
     *
     * @param providerId      ID provider
     * @param providerName    Ten hien thi
     * @param sessionOverride Session dung thay cho session trong store
     */
    private fun buildContextForProvider(
        providerId: String,
        providerName: String = providerId,
        sessionOverride: MobcashSessionData? = null
    ): Pair<MobcashSessionData, BettingWebhookContext> {
        // The provider id is trimmed and lower-cased and used as the session-store key. When there
        // is no override and no stored session, a fresh session uses the upper-cased id as its
        // currency code, so " Abc " becomes providerId abc with currency ABC.
        val normalized = providerId.trim().lowercase()
        val base = sessionOverride
            ?: sessionStore.getBettingSession(normalized)
            ?: MobcashSessionData(
                providerId = normalized,
                currencyCode = normalized.uppercase(),
                bettingMobileModel = secureStorage.getAutoMobileModel(),
                boundDeviceId = secureStorage.getMobcashDeviceId()
            )
        // Whatever the source, providerId is set to the normalized id, and the mobile model and
        // device id are taken from SecureStorage. An override or stored session therefore cannot
        // carry other device values into a request. A blank currency code falls back to the
        // upper-cased id.
        val session = base.copy(
            providerId = normalized,
            currencyCode = base.currencyCode.ifBlank { normalized.uppercase() },
            bettingMobileModel = secureStorage.getAutoMobileModel(),
            boundDeviceId = secureStorage.getMobcashDeviceId()
        )
        // The context is built from the adjusted session, not the base, so the device id in the
        // body matches the one later persisted. A blank token becomes null and a blank provider
        // name falls back to the currency code.
        return session to BettingWebhookContext(
            currencyId = session.currencyId,
            currencyCode = session.currencyCode,
            providerName = providerName.ifBlank { session.currencyCode },
            deviceId = session.boundDeviceId,
            sessionToken = session.sessionToken.takeIf { it.isNotBlank() },
            sessionCookiesJson = session.sessionCookiesJson,
            lastBalance = session.lastBalance,
            lastPrepaidBalance = session.lastPrepaidBalance,
            isLoggedIn = session.isLoggedIn,
            creds = session.toBettingCredentials()
        )
    }

    // -------------------------------------------------------------
    // Room sync helper
    // -------------------------------------------------------------

    private suspend fun syncSessionToRoom(
        session: MobcashSessionData,
        providerName: String
    ) {
        // Copies the session into the provider row for its providerId. lastAuthResponseJson is cut
        // to its first 2000 characters, and updatedAt is the sync time rather than the session's
        // own. Session token and cookies are not among the copied fields.
        val now = System.currentTimeMillis()
        n8nCacheDao.upsertMobcashProvider(
            MobcashProviderDbEntity(
                providerId = session.providerId,
                providerName = providerName.ifBlank { session.currencyCode },
                currencyCode = session.currencyCode,
                currencyId = session.currencyId,
                boundDeviceId = session.boundDeviceId,
                bettingLogin = session.bettingLogin,
                bettingCashdeskId = session.bettingCashdeskId,
                bettingStreet = session.bettingStreet,
                bettingMobileModel = session.bettingMobileModel,
                bettingUserAgent = session.bettingUserAgent,
                bettingAppVersion = session.bettingAppVersion,
                isLoggedIn = session.isLoggedIn,
                lastBalance = session.lastBalance,
                lastPrepaidBalance = session.lastPrepaidBalance,
                activationCode = session.activationCode,
                lastAuthStatus = session.lastAuthStatus,
                lastAuthMessage = session.lastAuthMessage,
                lastAuthResponseJson = session.lastAuthResponseJson.take(2_000),
                loggedInAt = session.loggedInAt,
                lastBalanceCheckedAt = session.lastBalanceCheckedAt,
                updatedAt = now
            )
        )
    }

    // -------------------------------------------------------------
    // Gateway Sync (GET /api/currencies)
    // -------------------------------------------------------------

    /**
     * Goi Gateway `GET /api/currencies` de lay danh sach currency,
     * roi luu vao Room cache.
     */
    suspend fun syncCurrenciesFromGateway(): Result<List<CachedCurrencyEntity>> = withContext(Dispatchers.IO) {
        // Trailing slashes are stripped, so a base ending in one or more slashes gets exactly one
        // before api/currencies.
        val baseUrl = secureStorage.gatewayUrl.trim().trimEnd('/')
        if (baseUrl.isBlank()) {
            return@withContext Result.failure(IllegalStateException("Gateway URL is not configured"))
        }
        try {
            val reqBuilder = Request.Builder()
                .url("$baseUrl/api/currencies")
                .get()
            // Authorization and X-Device-ID are added only when the stored values are non-blank,
            // so an unconfigured device still sends the request without them.
            val token = secureStorage.apiToken
            if (token.isNotBlank()) {
                reqBuilder.header("Authorization", "Bearer $token")
            }
            val deviceId = secureStorage.deviceId
            if (deviceId.isNotBlank()) {
                reqBuilder.header("X-Device-ID", deviceId)
            }
            val client = httpClientFactory.newClient(
                connectTimeoutSeconds = 15,
                readTimeoutSeconds = 20
            )
            val resp = client.newCall(reqBuilder.build()).execute()
            // The body is read before the status is checked, and the response is closed right
            // after. A missing body is treated as an empty array, which caches nothing and returns
            // an empty success.
            val body = resp.body?.string() ?: "[]"
            resp.close()
            // A non-2xx status fails without touching the cache, even though the body was already
            // read.
            if (resp.code !in 200..299) {
                return@withContext Result.failure(IOException("GET /api/currencies returned HTTP ${resp.code}"))
            }
            // Uses the same parser as the webhook path, so the gateway may answer with an array or
            // a currencies/data wrapper. A parse exception is caught below and returned as a
            // failure.
            return@withContext Result.success(cacheCurrenciesFromJson(body))
        } catch (e: Exception) {
            Log.w(TAG, "syncCurrenciesFromGateway failed: ${e.message}")
            Result.failure(e)
        }
    }


    // ── MOBILE DEPOSIT LOOKUP ─────────────────────────────────────────────

    suspend fun lookupMobileDepositTransaction(
        phone: String,
        currencyCode: String,
        amount: Double,
        dialCode: String,
        customerId: Long
    ): N8nCallOutcome<MobileTransactionRecord> = withContext(Dispatchers.IO) {
        val webhookConfig = sessionStore.getWebhookConfig()
        // Only the deposit URL is used, whatever the caller's intent, and a blank one fails before
        // any row is written.
        val url = webhookConfig.depositWebhookUrl
        if (url.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Deposit n8n webhook URL not configured")
        }

        val normalizedCurrency = currencyCode.trim().uppercase()
        val normalizedPhone = N8nNormalizers.normalizeSomaliPhone(phone)

        val houseSession = sessionStore.getHouseSession(normalizedCurrency)
        val credentials = houseSession?.toMobileSetupCredentials() ?: MobileSetupCredentials()

        val body = N8nRequestBuilder.buildMobileDepositLookupJson(
            customerId = customerId,
            currencyCode = normalizedCurrency,
            amount = amount,
            phone = normalizedPhone,
            dialCode = dialCode,
            creds = credentials
        )

        // The id is created here and passed as fixedRequestId, so the pending row, the signed
        // request and every later status update refer to the same value.
        val n8nRequestId = UUID.randomUUID().toString()
        // The PENDING row is written before the call, so a timeout or crash mid-call still leaves
        // a record; its request JSON is stored with credentials redacted.
        recordPendingTransaction(
            requestId = n8nRequestId,
            target = N8nTarget.TRANSACTION.wireValue,
            flowType = N8nFlowType.MOBILE_DEPOSIT_LOOKUP,
            currencyCode = normalizedCurrency,
            paymentMethod = N8nPaymentMethod.MOBILE_MONEY.wireValue,
            orderType = "deposit",
            customerId = customerId,
            accountOrPhone = normalizedPhone,
            amount = amount,
            requestJson = body
        )

        when (val call = executeN8nCall(url, body, N8nFlowType.MOBILE_DEPOSIT_LOOKUP, webhookConfig, requireResponseVerification = true, fixedRequestId = n8nRequestId)) {
            is HttpOutcome.Error -> {
                updateTransactionStatus(n8nRequestId, N8nTransactionStatus.FAILED, call.message)
                N8nCallOutcome.Failure(call.code, call.message, n8nRequestId, call.retryable)
            }
            is HttpOutcome.Timeout -> {
                // The row becomes UNKNOWN_TIMEOUT, so it shows up in observeUnknownTimeouts for a
                // manual check.
                updateTransactionStatus(n8nRequestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Lookup timed out after 90s")
                N8nCallOutcome.TimeoutUnknown("Deposit lookup timed out — check history before retrying", n8nRequestId)
            }
            is HttpOutcome.Success -> {
                // Parsing is wrapped, so a bad body finishes the row as FAILED with the raw
                // response kept instead of escaping as an exception.
                val parseResult = runCatching {
                    N8nResponseParser.parseMobileTransactionRecords(call.body)
                }
                // Matching skips every external id already stored in the transaction cache and
                // uses the requested amount and the normalized phone.
                parseResult.fold(
                    onSuccess = { records: List<MobileTransactionRecord> ->
                        val usedIds = n8nCacheDao.getAllUsedExternalIds().toSet()
                        val match = N8nResponseParser.matchMobileDepositRecord(records, amount, normalizedPhone, usedIds)
                        if (match == null) {
                            // With no match, the row ends FAILED and keeps the full response for
                            // inspection; the Failure carries no explicit retryable value.
                            updateTransactionStatus(n8nRequestId, N8nTransactionStatus.FAILED, "No unmatched deposit found for $amount", responseJson = call.body)
                            N8nCallOutcome.Failure(
                                "NO_MATCHING_TXN",
                                "No matching unused deposit found",
                                requestId = n8nRequestId
                            )
                        } else {
                            // This stores the matched transferId as externalId, which excludes
                            // that transfer from later lookups through the used-id set and stops
                            // one deposit crediting twice. amount becomes the matched
                            // credit, not the requested amount.
                            n8nCacheDao.upsertTransaction(
                                N8nTransactionCacheEntity(
                                    requestId = n8nRequestId,
                                    target = N8nTarget.TRANSACTION.wireValue,
                                    flowType = "MOBILE_DEPOSIT_LOOKUP",
                                    currencyCode = normalizedCurrency,
                                    paymentMethod = N8nPaymentMethod.MOBILE_MONEY.wireValue,
                                    orderType = "deposit",
                                    customerId = customerId,
                                    accountOrPhone = normalizedPhone,
                                    amount = match.credit,
                                    transactionId = match.transactionId,
                                    externalId = match.transferId,
                                    status = "SUCCESS",
                                    resultMessage = match.description.ifBlank { "Deposit matched" },
                                    providerBalance = match.balance,
                                    requestJson = redactCredentialsForDbCache(body),
                                    responseJson = call.body,
                                    updatedAt = System.currentTimeMillis()
                                )
                            )
                            // The success row is written directly rather than through
                            // updateTransactionStatus, so no action notification is sent on this
                            // path.
                            N8nCallOutcome.Success(match, false, n8nRequestId)
                        }
                    },
                    onFailure = { ex ->
                        updateTransactionStatus(n8nRequestId, N8nTransactionStatus.FAILED, "Invalid JSON array: ${ex.message}", responseJson = call.body)
                        N8nCallOutcome.Failure("PARSE_ERROR", "Invalid transaction list: ${ex.message}", requestId = n8nRequestId)
                    }
                )
            }
        }
    }


    /**
     * Sends a mobile-money withdrawal through the withdrawal webhook after recording it as
     * PENDING, then finishes that row as SUCCESS, FAILED or UNKNOWN_TIMEOUT.
     */
    suspend fun processMobileWithdrawal(
        phone: String, currencyCode: String, amount: Double, dialCode: String, customerId: Long
    ): N8nCallOutcome<MobileWithdrawalResult> = withContext(Dispatchers.IO) {
        val config = sessionStore.getWebhookConfig()
        val withdrawalUrl = config.withdrawalWebhookUrl
        if (withdrawalUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Withdrawal n8n webhook URL not configured")
        }

        val code = currencyCode.trim().uppercase()
        val normPhone = N8nNormalizers.normalizeSomaliPhone(phone)
        val session = sessionStore.getHouseSession(code)
        // As in the account check, a missing house session sends empty credentials rather than
        // failing.
        val creds = session?.toMobileSetupCredentials() ?: MobileSetupCredentials()

        val reqJson = N8nRequestBuilder.buildMobileWithdrawalJson(
            customerId, code, amount, normPhone, dialCode, creds
        )

        val requestId = UUID.randomUUID().toString()
        // The arguments are positional in the order requestId, target, flowType, currency, method,
        // orderType, customer, phone, amount; paymentCode stays empty.
        recordPendingTransaction(
            requestId, N8nTarget.WITHDRAWAL.wireValue, N8nFlowType.MOBILE_WITHDRAWAL, code, N8nPaymentMethod.MOBILE_MONEY.wireValue,
            "withdrawal", customerId, normPhone, amount, requestJson = reqJson
        )

        // Verification is required. allowNon2xxIfAuthenticated lets a verified non-2xx reply with
        // a JSON body reach the parser, so declines sent with an error status are still read.
        val httpOut = executeN8nCall(
            withdrawalUrl, reqJson, N8nFlowType.MOBILE_WITHDRAWAL, config,
            requireResponseVerification = true, allowNon2xxIfAuthenticated = true, fixedRequestId = requestId
        )

        when (httpOut) {
            is HttpOutcome.Success -> {
                val parsedResult = runCatching { N8nResponseParser.parseMobileWithdrawal(httpOut.body) }
                // The onFailure block returns from withContext, so getOrThrow below only runs
                // after a successful parse.
                parsedResult.onFailure {
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, "Parse error: ${it.message}", httpOut.body)
                    return@withContext N8nCallOutcome.Failure("PARSE_ERROR", "Invalid withdrawal response", requestId, false)
                }
                val parsed = parsedResult.getOrThrow()
                
                // A decline records the reply message, or "Provider declined", on the row, but the
                // caller's fallback text is "Withdrawal declined".
                if (!parsed.ok) {
                    val msg = parsed.replyMessage.ifBlank { "Provider declined" }
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, msg, httpOut.body)
                    return@withContext N8nCallOutcome.Failure(
                        "PROVIDER_DECLINED", parsed.replyMessage.ifBlank { "Withdrawal declined" }, requestId, false
                    )
                }

                // The success row keeps the requested amount and adds transferId and the
                // provider's current balance. It is written directly, so no action notification
                // follows.
                n8nCacheDao.upsertTransaction(
                    N8nTransactionCacheEntity(
                        requestId = requestId, target = N8nTarget.WITHDRAWAL.wireValue, flowType = "MOBILE_WITHDRAWAL",
                        currencyCode = code, paymentMethod = N8nPaymentMethod.MOBILE_MONEY.wireValue, orderType = "withdrawal", customerId = customerId, accountOrPhone = normPhone,
                        amount = amount, transferId = parsed.transferId, status = "SUCCESS",
                        resultMessage = parsed.replyMessage.ifBlank { "Withdrawal completed" }, providerBalance = parsed.currentBalance, requestJson = redactCredentialsForDbCache(reqJson), responseJson = httpOut.body,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                N8nCallOutcome.Success(parsed, false, requestId)
            }
            is HttpOutcome.Timeout -> {
                // The request id and the UNKNOWN_TIMEOUT row let the operator look for the
                // withdrawal before sending it again.
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Money-moving timeout after 90s; check provider before retrying")
                N8nCallOutcome.TimeoutUnknown("Mobile withdrawal timed out — check history before retrying", requestId)
            }
            is HttpOutcome.Error -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, httpOut.message)
                N8nCallOutcome.Failure(httpOut.code, httpOut.message, requestId, httpOut.retryable)
            }
        }
    }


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
        if (webhookConfig.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Set your n8n Betting Webhook URL in the Setup tab first")
        }

        // The draft is normalized and saved before the call, so the store holds the submitted
        // credentials even if the webhook then fails or times out.
        val (session, sessionContext) = buildContextForProvider(providerId, providerName, sessionOverride = sessionDraft)
        sessionStore.upsertBettingSession(session)
        val payloadJson = N8nRequestBuilder.buildBettingDeviceCheckJson(sessionContext, customerId)
        val requestId = UUID.randomUUID().toString()

        // accountOrPhone holds the betting login, and no amount is recorded.
        recordPendingTransaction(requestId, N8nTarget.DEVICE_CHECK.wireValue, N8nFlowType.BETTING_DEVICE_CHECK, session.currencyCode, N8nPaymentMethod.BETTING_APP.wireValue, "login", customerId, session.bettingLogin, requestJson = payloadJson)

        // Reply verification is off, and a non-2xx reply with a JSON body still reaches the
        // parser.
        when (val httpOutcome = executeN8nCall(webhookConfig.bettingWebhookUrl, payloadJson, N8nFlowType.BETTING_DEVICE_CHECK, webhookConfig, requireResponseVerification = false, allowNon2xxIfAuthenticated = true, fixedRequestId = requestId)) {
            is HttpOutcome.Success -> {
                // The stored hash code is passed to the parser along with the body.
                val parsedResult = N8nResponseParser.parseBettingDeviceCheck(httpOutcome.body, session.bettingHashCode)
                val now = System.currentTimeMillis()
                
                // A non-blank token or cookie set from the reply wins. Otherwise a registered
                // device keeps the stored value and an unregistered one is cleared to "" and "{}".
                // The status becomes AUTHENTICATED, UNREGISTERED when access was denied, or else
                // FAILED. loggedInAt resets to 0 unless registered, and the activation code is
                // kept only while unregistered.
                val updatedSession = session.copy(
                    bettingCashdeskId = parsedResult.cashdeskId?.ifBlank { null } ?: session.bettingCashdeskId,
                    sessionToken = if (!parsedResult.sessionToken.isNullOrBlank()) parsedResult.sessionToken else if (parsedResult.registered) session.sessionToken else "",
                    sessionCookiesJson = if (!parsedResult.sessionCookiesJson.isNullOrBlank()) parsedResult.sessionCookiesJson else if (parsedResult.registered) session.sessionCookiesJson else "{}",
                    lastBalance = parsedResult.balance ?: session.lastBalance,
                    lastPrepaidBalance = parsedResult.prepaidBalance ?: session.lastPrepaidBalance,
                    isLoggedIn = parsedResult.registered,
                    activationCode = if (parsedResult.registered) "" else parsedResult.activationCode,
                    lastAuthStatus = if (parsedResult.registered) "AUTHENTICATED" else if (parsedResult.accessDenied) "UNREGISTERED" else "FAILED",
                    lastAuthMessage = parsedResult.message,
                    lastAuthResponseJson = parsedResult.rawJson.take(2000),
                    lastBalanceCheckedAt = if (parsedResult.balance != null) now else session.lastBalanceCheckedAt,
                    loggedInAt = if (parsedResult.registered) now else 0L,
                    lastUsedAt = now
                )
                // The session is saved for both registered and unregistered replies, so the
                // activation code and status reach the store and the provider table before the
                // failure is returned.
                sessionStore.upsertBettingSession(updatedSession)
                syncSessionToRoom(updatedSession, providerName)
                
                if (!parsedResult.registered) {
                    // The message gets " (Activation: <code>)" appended when a code came back. The
                    // Failure uses ACCESS_DENIED when access was denied and AUTH_FAILED otherwise,
                    // and is never retryable.
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, "${parsedResult.message}${if (parsedResult.activationCode.isNotBlank()) " (Activation: ${parsedResult.activationCode})" else ""}", httpOutcome.body)
                    return@withContext N8nCallOutcome.Failure(
                        code = if (parsedResult.accessDenied) "ACCESS_DENIED" else "AUTH_FAILED",
                        message = "${parsedResult.message}${if (parsedResult.activationCode.isNotBlank()) " (Activation: ${parsedResult.activationCode})" else ""}",
                        requestId = requestId,
                        retryable = false
                    )
                }
                
                // The success row is written directly, so a successful login sends no action
                // notification.
                val transaction = N8nTransactionCacheEntity(
                    requestId = requestId,
                    target = N8nTarget.DEVICE_CHECK.wireValue,
                    flowType = "BETTING_DEVICE_CHECK",
                    currencyCode = session.currencyCode,
                    paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
                    orderType = "login",
                    customerId = customerId,
                    accountOrPhone = session.bettingLogin,
                    status = "SUCCESS",
                    resultMessage = parsedResult.message,
                    providerBalance = parsedResult.balance,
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
                N8nCallOutcome.Failure(httpOutcome.code, httpOutcome.message, requestId, retryable = httpOutcome.retryable)
            }
            is HttpOutcome.Timeout -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Authentication timed out")
                N8nCallOutcome.TimeoutUnknown("Authentication timed out", requestId)
            }
        }
    }


    suspend fun checkMobcashBalance(
        providerId: String,
        providerName: String,
        customerId: Long
    ): N8nCallOutcome<BettingBalanceResult> = withContext(Dispatchers.IO) {
        val config = sessionStore.getWebhookConfig()
        if (config.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Set your n8n Betting Webhook URL in the Setup tab first")
        }
        // Uses the stored session for the provider, or a fresh one built from the id when none is
        // stored.
        val (session, ctx) = buildContextForProvider(providerId, providerName)
        val requestJson = N8nRequestBuilder.buildBettingBalanceJson(ctx, "manual", customerId)
        val requestId = UUID.randomUUID().toString()

        recordPendingTransaction(requestId, N8nTarget.BALANCE.wireValue, N8nFlowType.BETTING_BALANCE, session.currencyCode, N8nPaymentMethod.BETTING_APP.wireValue, "balance", customerId, session.bettingLogin, requestJson = requestJson)

        when (val http = executeN8nCall(config.bettingWebhookUrl, requestJson, N8nFlowType.BETTING_BALANCE, config, requireResponseVerification = false, allowNon2xxIfAuthenticated = true, fixedRequestId = requestId)) {
            is HttpOutcome.Success -> {
                val parsed = N8nResponseParser.parseBettingBalance(http.body)
                val now = System.currentTimeMillis()
                // A logged-out reply clears isLoggedIn and sets LOGGED_OUT. Any other not-ok reply
                // keeps the login flag and status and only updates the message. Both save the
                // session before the row is marked FAILED.
                if (parsed.loggedOut || !parsed.ok) {
                    var updatedSession = session.copy(isLoggedIn = if (parsed.loggedOut) false else session.isLoggedIn, lastAuthStatus = if (parsed.loggedOut) "LOGGED_OUT" else session.lastAuthStatus, lastAuthMessage = parsed.message, updatedAt = now)
                    sessionStore.upsertBettingSession(updatedSession)
                    syncSessionToRoom(updatedSession, providerName)
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, parsed.message, responseJson = http.body)
                    return@withContext N8nCallOutcome.Failure(if (parsed.loggedOut) "SESSION_LOGGED_OUT" else "BALANCE_FAILED", parsed.message, requestId, false)
                }

                // The reply's balance replaces the stored one; prepaid balance, token and cookies
                // keep their stored values when the reply leaves them null or blank.
                val finalBalance = parsed.balance
                val finalPrepaid = parsed.prepaidBalance ?: session.lastPrepaidBalance
                val finalToken = parsed.sessionToken?.takeIf { it.isNotBlank() } ?: session.sessionToken
                val finalCookies = parsed.sessionCookiesJson?.takeIf { it.isNotBlank() } ?: session.sessionCookiesJson
                
                // An ok reply sets the session logged in and AUTHENTICATED even if it was
                // previously logged out.
                val updatedSession = session.copy(
                    isLoggedIn = true, 
                    lastAuthStatus = "AUTHENTICATED", 
                    sessionToken = finalToken,
                    sessionCookiesJson = finalCookies,
                    lastBalance = finalBalance, 
                    lastPrepaidBalance = finalPrepaid, 
                    lastBalanceCheckedAt = now, 
                    updatedAt = now
                )
                sessionStore.upsertBettingSession(updatedSession)
                syncSessionToRoom(updatedSession, providerName)
                // The row's amount and providerBalance both hold the balance read.
                val txEntity = N8nTransactionCacheEntity(
                    requestId = requestId, 
                    target = N8nTarget.BALANCE.wireValue, 
                    flowType = "BETTING_BALANCE", 
                    currencyCode = session.currencyCode, 
                    paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue, 
                    orderType = "balance", 
                    customerId = customerId, 
                    accountOrPhone = session.bettingLogin, 
                    amount = parsed.balance, 
                    status = "SUCCESS", 
                    resultMessage = "Balance: ${parsed.balance}", 
                    providerBalance = parsed.balance, 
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
                N8nCallOutcome.Failure(http.code, http.message, requestId, http.retryable)
            }
            is HttpOutcome.Timeout -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Balance check timed out")
                N8nCallOutcome.TimeoutUnknown("Balance check timed out", requestId)
            }
        }
    }

    /**
     * This only clears local session state and calls no webhook. It also resets loggedInAt to 0.
     */
    suspend fun logoutMobcash(providerId: String, providerName: String = providerId) = withContext(Dispatchers.IO) {
        // buildContextForProvider returns a session even when none is stored, so logging out an
        // unknown provider stores a new logged-out session.
        val (session, _) = buildContextForProvider(providerId, providerName)
        val updatedSession = session.copy(
            sessionToken = "",
            sessionCookiesJson = "{}",
            isLoggedIn = false, lastAuthStatus = "LOGGED_OUT", lastAuthMessage = "Logged out manually", loggedInAt = 0L, updatedAt = System.currentTimeMillis()
        )
        // The store is written first, then the provider table; no transaction row or notification
        // is produced.
        sessionStore.upsertBettingSession(updatedSession)
        syncSessionToRoom(updatedSession, providerName)
    }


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
        // keyId is the normalized provider id and is used later to mark the betting login in the
        // store.
        val (sessionData, provider) = buildContextForProvider(providerId)
        val keyId = sessionData.providerId
        val currencyCode = sessionData.currencyCode
        val paddedAccount = N8nNormalizers.padBettingAccount(userAccount)
        // The key has the form betting_app:<CURRENCY>:<padded account>, so the same account under
        // two currencies is cached separately.
        val cacheKey = N8nPaymentMethod.BETTING_APP.wireValue + ":" + currencyCode + ":" + paddedAccount

        // Cache check
        if (useCache) {
            val cached = n8nCacheDao.getValidAccount(cacheKey)
            if (cached != null) {
                // A cache hit is ok only when the stored userId is non-zero. Because this read
                // comes before the URL check, cached results still return with no betting URL
                // configured.
                return@withContext N8nCallOutcome.Success(
                    BettingAccountCheckResult(
                        ok = cached.userId != 0L,
                        suspected = cached.isSuspected,
                        userId = cached.userId,
                        userName = cached.userName,
                        userToken = cached.userToken,
                        rawJson = cached.rawJson
                    ),
                    fromCache = true
                )
            }
        }

        val cfg = sessionStore.getWebhookConfig()
        if (cfg.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure(
                "MISSING_WEBHOOK_URL", "Betting n8n webhook URL not configured"
            )
        }

        val requestBody = N8nRequestBuilder.buildBettingAccountCheckJson(
            ctx = provider,
            customerId = customerId,
            userAccount = paddedAccount
        )

        // The check is sent once; a timeout becomes TimeoutUnknown rather than Failure because
        // the provider's answer is unknown.
        val http = when (val outcome = executeN8nCall(
            url = cfg.bettingWebhookUrl,
            rawBody = requestBody,
            flowType = N8nFlowType.BETTING_ACCOUNT_CHECK,
            config = cfg,
            requireResponseVerification = false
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

        // Suspected is tested before ok, so a flagged account returns Suspected and is never
        // cached, whatever its ok flag.
        if (parsed.suspected) {
            return@withContext N8nCallOutcome.Suspected(
                "Flagged suspected by provider", http.requestId, parsed.rawJson
            )
        }

        // A not-found account is not cached, so the next check calls the webhook again.
        if (!parsed.ok) {
            return@withContext N8nCallOutcome.Failure(
                "USER_NOT_FOUND", "Betting account not found", http.requestId, false
            )
        }

        // Persist to cache
        val now = System.currentTimeMillis()
        // Every cached betting account gets accountStatus ACTIVE, while the cache-hit path above
        // judges ok by userId rather than status.
        n8nCacheDao.upsertAccount(
            N8nAccountCacheEntity(
                cacheKey = cacheKey,
                paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
                currencyCode = currencyCode,
                normalizedAccount = paddedAccount,
                userId = parsed.userId,
                userName = parsed.userName,
                accountStatus = "ACTIVE",
                userToken = parsed.userToken,
                rawJson = parsed.rawJson,
                cachedAt = now,
                expiresAt = now + cacheTtlMs
            )
        )

        // Also persist the betting login token
        if (!parsed.userToken.isNullOrBlank()) {
            // Only a non-blank user token marks the provider session logged in through the store.
            sessionStore.markBettingLoggedIn(keyId, true, parsed.userToken)
        }

        N8nCallOutcome.Success(parsed, fromCache = false, requestId = http.requestId)
    }


    // Sends a betting deposit to the n8n webhook and records the outcome in the
    // transaction cache and the session store.
    suspend fun processBettingDeposit(
        providerId: String,
        playerId: String,
        amount: Double,
        providerName: String,
        customerId: Long
    ): N8nCallOutcome<BettingDepositResult> = withContext(Dispatchers.IO) {
        val cfg = sessionStore.getWebhookConfig()
        if (cfg.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure(
                "MISSING_WEBHOOK_URL", "Set your n8n Betting Webhook URL in the Setup tab first"
            )
        }
        val (session, context) = buildContextForProvider(providerId, providerName)
        val currencyCode = session.currencyCode
        val trimmedPlayerId = playerId.trim()
        // The player id is trimmed once, and that value goes into the body, the pending row and
        // the notification.
        val body = N8nRequestBuilder.buildBettingDepositJson(context, customerId, trimmedPlayerId, amount)
        val requestId = UUID.randomUUID().toString()
        recordPendingTransaction(
            requestId = requestId,
            target = N8nTarget.BETTING_DEPOSIT.wireValue,
            flowType = N8nFlowType.BETTING_DEPOSIT,
            currencyCode = currencyCode,
            paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
            orderType = "deposit",
            customerId = customerId,
            accountOrPhone = trimmedPlayerId,
            amount = amount,
            requestJson = body
        )

        // Verification is off and allowNon2xxIfAuthenticated is not set, so any non-2xx status
        // becomes a non-retryable HTTP_<status> Error; no payment code is passed.
        when (val http = executeN8nCall(cfg.bettingWebhookUrl, body, N8nFlowType.BETTING_DEPOSIT, cfg, requireResponseVerification = false, fixedRequestId = requestId)) {
            is HttpOutcome.Timeout -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, message = "Betting deposit timed out after 90s; check provider before retrying")
                N8nCallOutcome.TimeoutUnknown("Betting deposit timed out — verify history before retrying", requestId)
            }
            is HttpOutcome.Error -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, message = http.message)
                N8nCallOutcome.Failure(http.code, http.message, requestId, http.retryable)
            }
            is HttpOutcome.Success -> {
                // Because no paymentCode reaches executeN8nCall, paymentCodeMatched is always
                // false for this flow.
                val parsed = N8nResponseParser.parseBettingDeposit(http.body, http.httpCode, http.paymentCodeMatched)
                // A suspected reply is handled before ok, and the row becomes SUSPECTED with the
                // raw body kept.
                if (parsed.suspected) {
                    updateTransactionStatus(requestId, N8nTransactionStatus.SUSPECTED, message = "Suspected deposit response", responseJson = http.body)
                    N8nCallOutcome.Suspected(
                        "Flagged suspected by provider",
                        requestId,
                        rawJson = http.body
                    )
                } else if (!parsed.ok) {
                    // The parser's invalid-payment-code flag selects INVALID_CODE_908, and any
                    // other rejection becomes BETTING_DEPOSIT_REJECTED; neither is retryable.
                    val code = if (parsed.invalidPaymentCode) "INVALID_CODE_908" else "BETTING_DEPOSIT_REJECTED"
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, message = parsed.message.ifBlank { code }, responseJson = http.body)
                    N8nCallOutcome.Failure(code, parsed.message.ifBlank { "Deposit rejected" }, requestId, false)
                } else {
                    // Reject a response whose transaction or operation id was already recorded as successful
                    val transactionIdRequired = parsed.transactionId.isNotBlank() || parsed.operationId.isNotBlank()
                    // The lookup passes the transaction id, an empty second id and the operation
                    // id, and any positive count rejects the reply. With both ids blank, no lookup
                    // is made and the deposit is accepted.
                    val dup = if (transactionIdRequired) {
                        n8nCacheDao.countExistingSuccessfulId(parsed.transactionId, "", parsed.operationId) > 0
                    } else {
                        false
                    }
                    // A duplicate marks this request's row FAILED, so the earlier SUCCESS row
                    // stays the only successful record of that id.
                    if (dup) {
                        updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, message = "Duplicate TransactionId/OperationId rejected", responseJson = http.body)
                        N8nCallOutcome.Failure(
                            "DUPLICATE_TXN",
                            "Transaction/Operation ID already processed",
                            requestId,
                            false
                        )
                    } else {
                        // A positive amount from the reply wins; otherwise the requested amount is
                        // recorded, so a reply of 0 for a request of 50.0 records 50.0.
                        val declaredAmount = if (parsed.amount > 0) parsed.amount else amount
                        val now = System.currentTimeMillis()
                        n8nCacheDao.upsertTransaction(
                            N8nTransactionCacheEntity(
                                requestId = requestId,
                                target = N8nTarget.BETTING_DEPOSIT.wireValue,
                                flowType = N8nFlowType.BETTING_DEPOSIT.name,
                                currencyCode = currencyCode,
                                paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
                                orderType = "deposit",
                                customerId = customerId,
                                accountOrPhone = trimmedPlayerId,
                                amount = declaredAmount,
                                transactionId = parsed.transactionId,
                                operationId = parsed.operationId,
                                status = "SUCCESS",
                                resultMessage = parsed.message.ifBlank { "Deposit completed" },
                                providerBalance = parsed.balance,
                                prepaidBalance = parsed.prepaidBalance,
                                requestJson = redactCredentialsForDbCache(body),
                                responseJson = http.body,
                                updatedAt = now
                            )
                        )
                        // Balances, token and cookies from the reply replace the stored values
                        // only when present and non-blank.
                        val mergedSession = session.copy(
                            lastBalance = parsed.balance ?: session.lastBalance,
                            lastPrepaidBalance = parsed.prepaidBalance ?: session.lastPrepaidBalance,
                            sessionToken = parsed.sessionToken?.takeIf { it.isNotBlank() } ?: session.sessionToken,
                            sessionCookiesJson = parsed.sessionCookiesJson?.takeIf { it.isNotBlank() } ?: session.sessionCookiesJson,
                            updatedAt = now
                        )
                        sessionStore.upsertBettingSession(mergedSession)
                        syncSessionToRoom(session = mergedSession, providerName = providerName)
                        
                        // The notification uses the same actionId form, n8n_<requestId>, as
                        // updateTransactionStatus, and reports the recorded amount.
                        actionNotificationManager.notifyActionResult(
                            actionId = "n8n_$requestId",
                            actionTitle = "$currencyCode Deposit",
                            sourceLabel = "Mobcash",
                            isSuccess = true,
                            statusLabel = "Completed",
                            number = trimmedPlayerId,
                            amount = declaredAmount.toString(),
                            message = parsed.message.ifBlank { "Deposit completed" }
                        )

                        N8nCallOutcome.Success(parsed, false, requestId)
                    }
                }
            }
        }
    }


    /**
     * Betting withdrawal: posts the withdrawal code to the betting webhook, records the
     * transaction, refreshes the stored session and notifies on success.
     */
    suspend fun processBettingWithdrawal(
        providerId: String,
        withdrawalCode: String,
        providerName: String = providerId,
        customerId: Long = 0L
    ): N8nCallOutcome<BettingWithdrawalResult> = withContext(Dispatchers.IO) {
        // Sends a betting withdrawal code, rejects duplicate provider ids, records the result,
        // refreshes the stored session and notifies on success.
        val config = sessionStore.getWebhookConfig()
        if (config.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Set your n8n Betting Webhook URL in the Setup tab first")
        }
        val (session, ctx) = buildContextForProvider(providerId, providerName)
        val currency = session.currencyCode
        // The trimmed code is sent in the body, stored as accountOrPhone and passed as
        // paymentCode, so it reaches buildN8nHeaders and is compared with the code echoed in the
        // reply header.
        val claimed = withdrawalCode.trim()
        val payload = N8nRequestBuilder.buildBettingWithdrawalJson(ctx, customerId, claimed)
        val requestId = UUID.randomUUID().toString()

        // No amount is known before the call, so the pending row holds 0.0 and any notification
        // from updateTransactionStatus leaves the amount empty.
        recordPendingTransaction(
            requestId = requestId,
            target = N8nTarget.BETTING_WITHDRAWAL.wireValue,
            flowType = N8nFlowType.BETTING_WITHDRAWAL,
            currencyCode = currency,
            paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
            orderType = "withdrawal",
            customerId = customerId,
            accountOrPhone = claimed,
            requestJson = payload
        )

        // Verification is off, so a missing or different echoed code does not block the reply, and
        // non-2xx replies become Error.
        val http = executeN8nCall(
            url = config.bettingWebhookUrl,
            rawBody = payload,
            flowType = N8nFlowType.BETTING_WITHDRAWAL,
            config = config,
            paymentCode = claimed,
            requireResponseVerification = false,
            fixedRequestId = requestId
        )

        when (http) {
            is HttpOutcome.Timeout -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Betting withdrawal timed out after 30s; check provider before retrying")
                return@withContext N8nCallOutcome.TimeoutUnknown("Betting withdrawal timed out — check history before retrying", requestId = requestId)
            }
            is HttpOutcome.Error -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, http.message)
                return@withContext N8nCallOutcome.Failure(http.code, http.message, requestId, retryable = http.retryable)
            }
            is HttpOutcome.Success -> {
                // The HTTP status goes to the parser with the body.
                val parsed = N8nResponseParser.parseBettingWithdrawal(http.body, http.httpCode)
                if (parsed.suspected) {
                    updateTransactionStatus(requestId, N8nTransactionStatus.SUSPECTED, "Suspected betting withdrawal", http.body)
                    return@withContext N8nCallOutcome.Suspected("Flagged suspected by provider", requestId, http.body)
                }
                if (!parsed.ok) {
                    val msg = parsed.message.ifBlank { "Withdrawal rejected" }
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, msg, http.body)
                    return@withContext N8nCallOutcome.Failure("BETTING_WITHDRAWAL_REJECTED", msg, requestId, retryable = false)
                }
                // Only check for an already used ID when the provider returned one
                val hasProviderId = parsed.transactionId.isNotBlank() || parsed.operationId.isNotBlank()
                // This is the same duplicate test as the deposit flow: transaction id, an empty
                // second id and operation id, skipped when both ids are blank.
                val isDup = if (!hasProviderId) false else {
                    n8nCacheDao.countExistingSuccessfulId(parsed.transactionId, "", parsed.operationId) > 0
                }
                if (isDup) {
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, "Duplicate withdrawal ID rejected", http.body)
                    return@withContext N8nCallOutcome.Failure("DUPLICATE_TXN", "Withdrawal transaction already processed", requestId, retryable = false)
                }

                // One timestamp is shared by the cached row and lastUsedAt.
                val now = System.currentTimeMillis()
                // amount and recipientName come from the reply, not from the request.
                n8nCacheDao.upsertTransaction(
                    N8nTransactionCacheEntity(
                        requestId = requestId,
                        target = N8nTarget.BETTING_WITHDRAWAL.wireValue,
                        flowType = "BETTING_WITHDRAWAL",
                        currencyCode = currency,
                        paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
                        orderType = "withdrawal",
                        customerId = customerId,
                        transactionId = parsed.transactionId,
                        operationId = parsed.operationId,
                        status = "SUCCESS",
                        resultMessage = parsed.message.ifBlank { "Withdrawal completed" },
                        providerBalance = parsed.balance,
                        prepaidBalance = parsed.prepaidBalance,
                        recipientName = parsed.recipientName,
                        amount = parsed.amount,
                        accountOrPhone = claimed,
                        requestJson = redactCredentialsForDbCache(payload),
                        responseJson = http.body,
                        updatedAt = now
                    )
                )

                // A new token or cookie set from the reply replaces the stored one only when
                // non-blank.
                val rotatedToken = parsed.sessionToken?.takeIf { it.isNotBlank() } ?: session.sessionToken
                val rotatedCookies = parsed.sessionCookiesJson?.takeIf { it.isNotBlank() } ?: session.sessionCookiesJson
                val newSession = session.copy(
                    sessionToken = rotatedToken,
                    sessionCookiesJson = rotatedCookies,
                    lastBalance = parsed.balance ?: session.lastBalance,
                    lastPrepaidBalance = parsed.prepaidBalance ?: session.lastPrepaidBalance,
                    lastUsedAt = now
                )
                sessionStore.upsertBettingSession(newSession)
                syncSessionToRoom(newSession, providerName)

                // Notify on success
                actionNotificationManager.notifyActionResult(
                    actionId = "n8n_$requestId",
                    actionTitle = "$currency Withdraw",
                    sourceLabel = "Mobcash",
                    isSuccess = true,
                    statusLabel = "Completed",
                    number = claimed,
                    amount = if (parsed.amount > 0) parsed.amount.toString() else "",
                    message = parsed.message.ifBlank { "Withdrawal completed" }
                )

                // fromCache is always false here because duplicates have already returned as
                // Failure.
                return@withContext N8nCallOutcome.Success(parsed, fromCache = false, requestId = requestId)
            }
        }
    }


    /**
     * Persists MobCash API session into app DB ([MobcashSessionStore]) and Room.
     */
    suspend fun saveBettingSessionCredentials(session: MobcashSessionData, providerName: String = session.currencyCode): Unit = withContext(Dispatchers.IO) {
        // The session is read back after the write, so the provider table matches what the store
        // holds; if that read returns null, the given object is used.
        sessionStore.upsertBettingSession(session)
        val persisted = sessionStore.getBettingSession(session.providerId) ?: session
        syncSessionToRoom(persisted, providerName)
    }

    /**
     * Clears the local n8n caches.
     */
    suspend fun clearAllCaches(): Unit = withContext(Dispatchers.IO) {
        // Only DAO tables are cleared; betting sessions in MobcashSessionStore stay. This also
        // empties the external ids the deposit matcher and the duplicate checks read, so earlier
        // transfers and provider ids are no longer excluded.
        n8nCacheDao.clearAccounts()
        n8nCacheDao.clearTransactions()
        n8nCacheDao.clearCurrencies()
        n8nCacheDao.clearMobcashProviders()
    }

    /**
     * Blocking HTTP call, reached only from callers already inside withContext(Dispatchers.IO). It
     * checks the environment, picks the secret and encryption, signs once, then posts up to
     * maxRetries times with the same body and headers. Every outcome carries
     * securityHeaders.requestId except SECURITY_BLOCKED, which uses fixedRequestId.
     */
    private fun executeN8nCall(
        url: String,
        rawBody: String,
        flowType: N8nFlowType,
        config: N8nWebhookConfig,
        paymentCode: String? = null,
        requireResponseVerification: Boolean,
        allowNon2xxIfAuthenticated: Boolean = false,
        fixedRequestId: String = UUID.randomUUID().toString()
    ): HttpOutcome {
        try {
            // A tamper exception stops the call before any network use, and the Error is not
            // retryable.
            runtimeSecurityGuard.assertSecureEnvironment()
        } catch (e: SecurityTamperException) {
            return HttpOutcome.Error(
                "SECURITY_BLOCKED",
                e.message ?: "Blocked insecure execution environment",
                fixedRequestId,
                false
            )
        }
        // At most two passes; only connection failures, and socket errors for flows that allow
        // post-connect retries, get the second one.
        val maxRetries = 2

        // 1. Prepare security variables
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The encryption and decryption secret falls back from the webhook secret to the API token
        // and then the device id, while the headers below are signed with config.webhookSecret
        // alone.
        val effectiveSecret = config.webhookSecret.ifBlank { secureStorage.apiToken.ifBlank { secureStorage.getMobcashDeviceId() } }

        // 2. Encrypt payload if encryption is enabled.
        // Betting flows respect host-selected payload encryption only.
        val isBettingFlow = flowType == N8nFlowType.BETTING_DEVICE_CHECK ||
            flowType == N8nFlowType.BETTING_BALANCE ||
            flowType == N8nFlowType.BETTING_ACCOUNT_CHECK ||
            flowType == N8nFlowType.BETTING_DEPOSIT ||
            flowType == N8nFlowType.BETTING_WITHDRAWAL
        // Betting flows encrypt only when the config says so; other flows also encrypt when the
        // encrypt-all setting is on. For example, with encryptPayloads false and encrypt-all true,
        // BETTING_DEPOSIT goes plain and MOBILE_WITHDRAWAL encrypted.
        val useEncryption = if (isBettingFlow) {
            config.encryptPayloads
        } else {
            config.encryptPayloads || secureStorage.isEncryptAllServerRequests
        }
        // Encryption happens once, outside the loop, so a retry resends the same bytes with the
        // same requestId and timestamp.
        val finalBody = if (useEncryption) {
            n8nSecurity.encryptN8nPayload(
                plainJson = rawBody,
                secret = effectiveSecret,
                requestId = fixedRequestId,
                timestamp = timestamp
            )
        } else {
            rawBody
        }

        // The headers are computed over the body actually sent, which is the ciphertext when
        // encrypting, with the encrypted flag included.
        val securityHeaders = n8nSecurity.buildN8nHeaders(
            rawBody = finalBody,
            secret = config.webhookSecret,
            appOrigin = config.appOrigin.ifBlank { secureStorage.gatewayUrl },
            paymentCode = paymentCode,
            requestId = fixedRequestId,
            timestamp = timestamp,
            encrypted = useEncryption
        )

        var attempt = 1
        // Read timeout and whole-call timeout both use the flow's timeoutSeconds. The call timeout
        // fires first (it starts earlier) as a plain InterruptedIOException, which is caught below
        // as a timeout together with SocketTimeoutException.
        val httpClient = httpClientFactory.newClient(
            connectTimeoutSeconds = 10L,
            readTimeoutSeconds = flowType.timeoutSeconds,
            writeTimeoutSeconds = 30L,
            callTimeoutSeconds = flowType.timeoutSeconds
        )

        while (attempt <= maxRetries) {
            try {
                val httpRequest = Request.Builder()
                    .url(url)
                    .post(finalBody.toRequestBody("application/json; charset=utf-8".toMediaType()))

                // Add security headers
                securityHeaders.toMap().forEach { (k, v) -> httpRequest.header(k, v) }

                // The body and headers are read inside use, so the response is closed on every
                // return from this block.
                httpClient.newCall(httpRequest.build()).execute().use { response ->
                    val code = response.code
                    val wireBody = response.body?.string().orEmpty()
                    val respVerCode = response.header(N8nSecurity.HEADER_VERIFICATION_CODE)
                    val respReqId = response.header(N8nSecurity.HEADER_REQUEST_ID)
                    val respSig = response.header(N8nSecurity.HEADER_RESPONSE_SIGNATURE)
                    val respPayCode = response.header(N8nSecurity.HEADER_PAYMENT_CODE)
                    // True only when a payment code was sent and the reply echoes the same value
                    // after trimming: sent A1 with header " A1 " matches, while a missing header
                    // does not.
                    val respPaymentCodeVerified =
                        !paymentCode.isNullOrBlank() &&
                            !respPayCode.isNullOrBlank() &&
                            respPayCode.trim() == paymentCode.trim()

                    // 3. Response Integrity Verification
                    val verifyOk = if (requireResponseVerification) {
                        n8nSecurity.verifyN8nResponse(
                            secret = config.webhookSecret,
                            requestId = securityHeaders.requestId,
                            responseVerificationCode = respVerCode,
                            responseRequestId = respReqId,
                            responseSignature = respSig,
                            expectedPaymentCode = paymentCode,
                            responsePaymentCode = respPayCode
                        )
                    } else true

                    // A failed verification is retryable only for flows that do not move money.
                    if (requireResponseVerification && !verifyOk) {
                        return HttpOutcome.Error(
                            "UNVERIFIED_RESPONSE",
                            "Response failed X-Verification-Code / signature verification",
                            securityHeaders.requestId,
                            !flowType.isMoneyMoving
                        )
                    }

                    // Without allowNon2xxIfAuthenticated, any non-2xx status fails here before
                    // decryption; a 500 becomes HTTP_500 and is never retryable.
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
                        // Decryption uses effectiveSecret, the same fallback secret as encryption,
                        // and any throw becomes DECRYPT_FAILED.
                        n8nSecurity.decryptN8nResponseIfEncrypted(
                            rawBody = wireBody,
                            secret = effectiveSecret,
                            fallbackRequestId = securityHeaders.requestId
                        )
                    }.getOrElse {
                        return HttpOutcome.Error("DECRYPT_FAILED", "Failed to decrypt n8n response payload", securityHeaders.requestId, false)
                    }

                    // With allowNon2xxIfAuthenticated, a non-2xx reply still succeeds only if its
                    // decrypted body starts with { or [. Otherwise it fails with the status and up
                    // to 140 characters of the body, so a 502 with an HTML page becomes HTTP_502:
                    // plus the page's first 140 characters.
                    if (code !in 200..299 && plainBody.trimStart().let { !it.startsWith("{") && !it.startsWith("[") }) {
                        val bodyExcerpt = if (plainBody.isBlank()) "" else ": ${plainBody.take(140)}"
                        return HttpOutcome.Error("HTTP_$code", "n8n webhook returned HTTP $code$bodyExcerpt", securityHeaders.requestId, false)
                    }

                    // Success can carry a non-2xx httpCode, which parsers that take httpCode can
                    // inspect.
                    return HttpOutcome.Success(
                        httpCode = code,
                        body = plainBody,
                        requestId = securityHeaders.requestId,
                        paymentCodeMatched = respPaymentCodeVerified
                    )
                }
            } catch (e: InterruptedIOException) {
                // InterruptedIOException covers socket read timeouts and the whole-call timeout.
                // It returns at once on any attempt with no retry, leaving the result unknown to
                // the caller.
                Log.w(TAG, "${flowType.name} attempt $attempt timed out")
                return HttpOutcome.Timeout(securityHeaders.requestId)
            } catch (e: Exception) {
                // DNS and connect failures happen before anything is sent, so they may be retried
                // for any flow; other SocketExceptions are retried only when the flow's
                // allowPostConnectResetRetry is set.
                val isPreConnectError = e is java.net.UnknownHostException ||
                    e is java.net.ConnectException ||
                    e is java.net.NoRouteToHostException
                val isResetError = e is java.net.SocketException
                // With maxRetries at 2, only attempt 1 can retry. A ConnectException on attempt 1
                // retries, while on attempt 2 it returns NETWORK_ERROR, which is retryable only
                // for flows that do not move money.
                val canRetry = attempt < maxRetries && (
                    isPreConnectError || (flowType.allowPostConnectResetRetry && isResetError)
                )
                if (!canRetry) {
                    return HttpOutcome.Error(
                        "NETWORK_ERROR",
                        e.message ?: "Network error calling n8n",
                        securityHeaders.requestId,
                        !flowType.isMoneyMoving
                    )
                }
                Log.w(TAG, "${flowType.name} attempt $attempt failed safely (${e.javaClass.simpleName}), retrying once")
                if (attempt == maxRetries) {
                    return HttpOutcome.Error(
                        "NETWORK_ERROR",
                        "Exhausted attempts",
                        securityHeaders.requestId,
                        false
                    )
                }
            }
            // The second attempt follows at once, with no pause, unlike fetchCurrencies.
            attempt++
        }
        return HttpOutcome.Timeout(securityHeaders.requestId)
    }

    /**
     * Replaces the top-level setup and betting secrets and the house cookies and session with
     * "***", but only when a key is present and non-null, so absent keys stay absent. A body that
     * is not a JSON object yields "{}", so the raw request is never stored.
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
        // createdAt and updatedAt share one timestamp, and the row's flowType is the enum name.
        val ts = System.currentTimeMillis()
        n8nCacheDao.upsertTransaction(
            N8nTransactionCacheEntity(
                requestId = requestId,
                target = target,
                flowType = flowType.name,
                currencyCode = currencyCode,
                paymentMethod = paymentMethod,
                orderType = orderType,
                customerId = customerId,
                accountOrPhone = accountOrPhone,
                amount = amount,
                paymentCode = paymentCode,
                status = "PENDING",
                requestJson = redactCredentialsForDbCache(requestJson),
                createdAt = ts,
                updatedAt = ts
            )
        )
    }

    /**
     * Writes the new status, message and response of a cached transaction.
     * Once the status is final (not PENDING), an action notification is sent.
     */
    private suspend fun updateTransactionStatus(
        requestId: String,
        status: N8nTransactionStatus,
        message: String,
        responseJson: String = ""
    ) {
        // An unknown request id is ignored, with no write and no notification.
        val existing = n8nCacheDao.getTransactionByRequestId(requestId) ?: return
        // A blank responseJson keeps the stored response, so status-only updates do not erase an
        // earlier body.
        n8nCacheDao.upsertTransaction(
            existing.copy(
                // The DAO's unknown-timeout query reads the literal 'UNKNOWN_TIMEOUT'.
                status = if (status == N8nTransactionStatus.TIMEOUT_UNKNOWN) "UNKNOWN_TIMEOUT" else status.name,
                resultMessage = message,
                responseJson = responseJson.ifBlank { existing.responseJson },
                updatedAt = System.currentTimeMillis()
            )
        )
        
        // Notify on final status (not PENDING)
        if (status != N8nTransactionStatus.PENDING) {
            // The title is the currency plus the order type with its first letter upper-cased, so
            // withdrawal becomes "<CUR> Withdrawal". number falls back to paymentCode when
            // accountOrPhone is blank, and an amount of 0 is sent as empty. statusLabel is the
            // enum name, so timeouts show TIMEOUT_UNKNOWN while the row stores UNKNOWN_TIMEOUT.
            val isSuccess = status == N8nTransactionStatus.SUCCESS
            actionNotificationManager.notifyActionResult(
                actionId = "n8n_$requestId",
                actionTitle = "${existing.currencyCode} ${existing.orderType.replaceFirstChar { it.uppercase() }}",
                sourceLabel = if (existing.paymentMethod == "betting_app") "Mobcash" else "n8n Gateway",
                isSuccess = isSuccess,
                statusLabel = status.name,
                number = existing.accountOrPhone.ifBlank { existing.paymentCode },
                amount = if (existing.amount > 0) existing.amount.toString() else "",
                message = message
            )
        }
    }

}
