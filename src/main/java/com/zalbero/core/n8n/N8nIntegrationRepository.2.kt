package com.zalbero.core.n8n

import android.util.Log
import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.CachedCurrencyEntity
import com.zalbero.core.data.entities.MobcashProviderDbEntity
import com.zalbero.core.data.entities.N8nAccountCacheEntity
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.repository.MobcashSessionData
import com.zalbero.core.data.repository.MobcashSessionStore
import com.zalbero.core.security.RuntimeSecurityGuard
import com.zalbero.core.security.SecureHttpClientFactory
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.system.ActionNotificationManager
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.Request
import org.json.JSONArray

/**
 * Singleton repository that links the Room cache, the stored betting sessions, the gateway
 * currency list and the n8n check-mobile flow.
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

    // -------------------------------------------------------------
    // Observables - Flow cho UI
    // -------------------------------------------------------------

    fun observeCurrencies(): Flow<List<CachedCurrencyEntity>> = n8nCacheDao.observeActiveCurrencies()

    fun observeCurrenciesByMethod(method: N8nPaymentMethod): Flow<List<CachedCurrencyEntity>> =
        n8nCacheDao.observeCurrenciesByMethod(method.wireValue)

    fun observeRecentTransactions(limit: Int = 100): Flow<List<N8nTransactionCacheEntity>> =
        n8nCacheDao.observeRecentTransactions(limit)

    fun observeTransactionsForCurrency(currencyCode: String): Flow<List<N8nTransactionCacheEntity>> =
        n8nCacheDao.observeTransactionsForCurrency(currencyCode)

    fun observeUnknownTimeouts(): Flow<List<N8nTransactionCacheEntity>> =
        n8nCacheDao.observeUnknownTimeoutTransactions()

    fun observeCachedAccounts(): Flow<List<N8nAccountCacheEntity>> =
        n8nCacheDao.observeCachedAccounts()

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
        val normalized = providerId.trim().lowercase()
        // Precedence is the explicit override first, then the stored session, then a fresh session
        // keyed by the normalized id.
        val base = sessionOverride
            ?: sessionStore.getBettingSession(normalized)
            ?: MobcashSessionData(
                providerId = normalized,
                currencyCode = normalized.uppercase(),
                bettingMobileModel = secureStorage.getAutoMobileModel(),
                boundDeviceId = secureStorage.getMobcashDeviceId()
            )
        // The device model and bound device id are always re-read from secure storage, even over
        // the stored or override session. A blank currencyCode falls back to the uppercased
        // provider id.
        val session = base.copy(
            providerId = normalized,
            currencyCode = base.currencyCode.ifBlank { normalized.uppercase() },
            bettingMobileModel = secureStorage.getAutoMobileModel(),
            boundDeviceId = secureStorage.getMobcashDeviceId()
        )
        return session to BettingWebhookContext(
            currencyId = session.currencyId,
            currencyCode = session.currencyCode,
            currencyName = providerName.ifBlank { session.currencyCode },
            boundDeviceId = session.boundDeviceId,
            sessionToken = session.sessionToken.takeIf { it.isNotBlank() },
            sessionCookiesJson = session.sessionCookiesJson,
            lastBalance = session.lastBalance,
            lastPrepaidBalance = session.lastPrepaidBalance,
            isLoggedIn = session.isLoggedIn,
            credentials = session.toBettingCredentials()
        )
    }

    // -------------------------------------------------------------
    // Room sync helper
    // -------------------------------------------------------------

    private suspend fun syncSessionToRoom(
        session: MobcashSessionData,
        providerName: String
    ) {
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
        // The trailing slash is dropped so the path joins with exactly one '/'.
        val baseUrl = secureStorage.getGatewayUrl().trim().trimEnd('/')
        if (baseUrl.isBlank()) {
            return@withContext Result.failure(IllegalStateException("Gateway URL is not configured"))
        }
        try {
            val reqBuilder = Request.Builder()
                .url("$baseUrl/api/currencies")
                .get()
            val token = secureStorage.getApiToken()
            // Auth and device headers are sent only when non-blank, so an unset token sends the
            // request unauthenticated.
            if (token.isNotBlank()) {
                reqBuilder.header("Authorization", "Bearer $token")
            }
            val deviceId = secureStorage.getDeviceId()
            if (deviceId.isNotBlank()) {
                reqBuilder.header("X-Device-ID", deviceId)
            }
            val client = httpClientFactory.newClient(
                connectTimeoutSeconds = 15,
                readTimeoutSeconds = 20,
                pingIntervalSeconds = 20,
                followRedirects = true
            )
            val resp = client.newCall(reqBuilder.build()).execute()
            // The body is read before close(); after close() only the status code is used. An
            // error body is read and then discarded.
            val body = resp.body?.string() ?: "[]"
            resp.close()
            if (resp.code !in 200..299) {
                return@withContext Result.failure(IOException("GET /api/currencies returned HTTP ${resp.code}"))
            }
            // The parsed list is returned even if its upsert into Room failed.
            return@withContext Result.success(cacheCurrenciesFromJson(body))
        } catch (e: Exception) {
            // Network, HTTP client and parsing exceptions all become Result.failure; only the
            // message is logged.
            Log.w("N8nIntegrationRepo", "syncCurrenciesFromGateway failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Parse danh sach currency tu JSON va upsert vao Room cache.
     */
    suspend fun cacheCurrenciesFromJson(rawJson: String): List<CachedCurrencyEntity> = withContext(Dispatchers.IO) {
        val n8nToken = secureStorage.getN8nWebhookToken()
        val callbackBase = secureStorage.getN8nCallbackBase().trim('/')
        val callbackUrl = if (callbackBase.isNotBlank()) "$callbackBase/webhook/${callbackBase.substringAfterLast('/')}" else null

        // Malformed JSON gives an empty array, so nothing is upserted and an empty list is
        // returned.
        val root = runCatching { JSONArray(rawJson) }.getOrElse { JSONArray() }
        val list = mutableListOf<CachedCurrencyEntity>()
        for (i in 0 until root.length()) {
            // Entries that are not objects, or that have a blank currencyCode, are dropped.
            val obj = root.optJSONObject(i) ?: continue
            val currencyCode = obj.optString("currencyCode").trim().uppercase()
            if (currencyCode.isBlank()) continue

            val currencyId = obj.optLong("currencyId")
            // isTraffic is read first and status second. Only "ON" in any case counts as true, so
            // an entry with neither field is treated as ON.
            val isTraffic = obj.optString("isTraffic").ifBlank { obj.optString("status", "ON") }.uppercase() == "ON"

            // Expiry, timeout and retry values are fixed here and not read from the JSON: a 30 s
            // webhook timeout, 5 min payment expiry, 30 min withdraw, 40 min deposit, 15 min
            // balance TTL, and 3 retries 5 s apart.
            list += CachedCurrencyEntity(
                currencyId = if (currencyId == 0L) currencyCode.hashCode().toLong() else currencyId,
                currencyCode = currencyCode,
                countryName = obj.optString("currencyName").ifBlank { obj.optString("name", currencyCode) },
                countryCallingCode = obj.optString("countryCallingCode").ifBlank { obj.optString("callingCode", currencyCode) },
                currencySymbol = obj.optString("currencySymbol", "$"),
                currencyName = obj.optString("currencyName").ifBlank { currencyCode },
                isTraffic = isTraffic,
                webhookToken = n8nToken.takeIf { it.isNotBlank() },
                n8nCallbackUrl = callbackUrl,
                chatWorkflows = "[]",
                gatewayApiBase = null,
                n8nWebhookTimeoutMs = 30_000L,
                paymentExpiryMs = 300_000L,
                bettingWithdrawExpiryMs = 1_800_000L,
                bettingDepositExpiryMs = 2_400_000L,
                casinoBalanceCacheTtlMs = 900_000L,
                maxRetries = 3,
                retryDelayMs = 5_000L,
                syncedAt = System.currentTimeMillis()
            )
        }

        if (list.isNotEmpty()) {
            // A failed upsert is logged; the parsed list is still returned.
            runCatching { n8nCacheDao.upsertCurrencies(list) }
                .onFailure { Log.w("N8nIntegrationRepo", "upsert currency_cache skipped: ${it.message}") }
        }
        list
    }

    // -------------------------------------------------------------
    // Check Mobile Account
    // -------------------------------------------------------------

    /**
     * Kiem tra tai khoan mobile truoc khi giao dich.
     *
     * Cache: neu co cache song -> tra ve ngay neu bat cache cho phep.
     *
     * @param phone số điện thoại mobile cần kiểm tra.
     * @param currencyCode currency/provider đích của request, ví dụ XOF.
     * @param orderType `deposit` hoặc `withdraw`.
     * @param customerId ID customer người dùng đang chọn trên app local.
     * @param useCache có phép dùng cache local hay không.
     * @param cacheTtlMs TTL cache validation, mặc định 15 phút.
     */
    suspend fun checkMobileAccount(
        phone: String,
        currencyCode: String,
        orderType: String = "deposit",
        customerId: Long = 0L,
        useCache: Boolean = true,
        cacheTtlMs: Long = 15 * 60_000L
    ): N8nCallOutcome<MobileAccountCheckResult> = withContext(Dispatchers.IO) {
        val code = currencyCode.trim().uppercase()
        // The plus sign is kept for the reply and for parsing, but the cache key uses digits only.
        // For example, "+225 07-12" gives normalizedPhone "+2250712" and the cache digits
        // "2250712".
        val normalizedPhone = phone.filter { it.isDigit() || it == '+' }
        val digitsForCache = normalizedPhone.filter { it.isDigit() }

        // 1. Cache check
        if (useCache && digitsForCache.isNotBlank()) {
            val cached = n8nCacheDao.getFreshCachedAccount(code, digitsForCache, cacheTtlMs)
            if (cached != null) {
                return@withContext N8nCallOutcome(
                    success = cached.allowed,
                    statusCode = 200,
                    rawResponse = cached.message ?: "cache_hit",
                    data = MobileAccountCheckResult(
                        allowed = cached.allowed,
                        phone = normalizedPhone,
                        customerId = cached.customerId.takeIf { it > 0 },
                        providerName = cached.providerName,
                        reason = cached.reason,
                        message = cached.message ?: "cache_hit",
                        extraJson = cached.extraJson
                    )
                )
            }
        }

        // 2. Fetch currency config
        val currency = n8nCacheDao.getCurrencyByCode(code)
            ?: return@withContext N8nCallOutcome(
                success = false, statusCode = 0,
                rawResponse = "Currency not synced",
                data = null, error = "Currency $code not synced. Gọi syncCurrenciesFromGateway() trước."
            )

        // 3. Rate limit check
        if (!n8nSecurity.checkRateLimit(code, "CheckMobile", n8nCallMinIntervalMs = 500L)) {
            // At most one CheckMobile call per currency code is allowed within 500 ms.
            return@withContext N8nCallOutcome(
                success = false, statusCode = 429,
                rawResponse = "rate_limited",
                data = null, error = "Rate limited - try again later"
            )
        }

        // 4. Dispatch check-mobile
        val dispatcher = n8nSecurity.buildDispatcher()
        // A null event is reported as no_webhook, before any polling or DB write.
        val rawEvent = dispatcher.dispatchCheckMobile(
            currency = currency,
            phone = phone,
            orderType = orderType,
            customerId = customerId,
            triggerSource = "N8nIntegrationRepository.checkMobileAccount"
        ) ?: return@withContext N8nCallOutcome(
            success = false, statusCode = 0,
            rawResponse = "no_webhook",
            data = null, error = "No n8n webhook token configured on gateway"
        )

        // 5. Poll result
        val rawOutcome = dispatcher.pollCheckMobileResult(rawEvent, maxAttempts = 5, backoffMs = 2_000L)

        // 6. Persist to local DB
        n8nCacheDao.insertCheckMobileEvent(rawEvent)

        // 7. Parse response
        val callbackRaw = (rawOutcome ?: rawEvent.raw).takeIf { it.isNotBlank() }
            ?: return@withContext N8nCallOutcome(
                success = false, statusCode = 10002,
                rawResponse = "n8n timeout",
                data = null, error = "N8n did not respond in time"
            )

        val parsed = try {
            // The parsed reply is checked against the normalized phone, not the raw input.
            com.zalbero.core.n8n.N8nCheckMobileSchema.parseFromRaw(
                callbackRaw, expectedAccountPhone = normalizedPhone
            )
        } catch (e: Exception) {
            // A parse exception and an invalid parse both report 10005, with the raw reply cut to
            // 200 chars.
            return@withContext N8nCallOutcome(
                success = false, statusCode = 10005,
                rawResponse = callbackRaw.take(200),
                data = null, error = "Parse error: ${e.message}"
            )
        }

        if (!parsed.isValid) {
            return@withContext N8nCallOutcome(
                success = false, statusCode = 10005,
                rawResponse = callbackRaw.take(200),
                data = null, error = parsed.error ?: "Invalid response from n8n"
            )
        }

        // A reply without an allowed value counts as a denial.
        val allowed = parsed.allowed ?: false
        val customerIdParsed = parsed.customerId
        val providerNameParsed = parsed.providerName
        val reasonParsed = parsed.reason
        val messageParsed = parsed.message

        // 8. Save to cache + local DB
        n8nCacheDao.upsertAccountCache(
            N8nAccountCacheEntity(
                cacheKey = "$code|$digitsForCache",
                currencyCode = code,
                phone = digitsForCache,
                customerId = customerIdParsed ?: 0L,
                providerName = providerNameParsed,
                allowed = allowed,
                reason = reasonParsed,
                message = messageParsed ?: if (allowed) "Allowed" else "Not allowed",
                extraJson = callbackRaw.take(4_000),
                checkedAt = System.currentTimeMillis(),
                expiresAt = System.currentTimeMillis() + cacheTtlMs
            )
        )
        // Runs after insertCheckMobileEvent, so the row keyed by rawEvent.requestId already exists
        // when it is marked completed.
        callbackRaw.let { raw ->
            n8nCacheDao.markCheckMobileCompleted(
                requestId = rawEvent.requestId,
                status = if (allowed) "Allowed" else "Denied",
                allowed = allowed,
                customerId = customerIdParsed ?: 0L,
                providerName = providerNameParsed,
                reason = reasonParsed,
                message = messageParsed,
                completedAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                callbackRaw = raw.take(4_000)
            )
        }

        N8nCallOutcome(
            success = true,
            statusCode = 200,
            rawResponse = callbackRaw.take(600),
            data = MobileAccountCheckResult(
                allowed = allowed,
                phone = normalizedPhone,
                customerId = customerIdParsed,
                providerName = providerNameParsed,
                reason = reasonParsed,
                message = messageParsed ?: if (allowed) "Allowed" else "Not allowed",
                extraJson = callbackRaw
            )
        )
    }

}
