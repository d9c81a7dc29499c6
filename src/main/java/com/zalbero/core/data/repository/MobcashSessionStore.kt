/*
 * Stores Mobcash betting sessions, house sessions and an n8n webhook config as JSON strings in one
 * preferences file, which is encrypted when the encrypted store can be built. Each store has a
 * matching StateFlow. Every write encodes the whole map or config, saves it with apply() and then
 * publishes it to the flow, so readers see the new value without waiting for the disk write.
 * Betting sessions are keyed by the trimmed, lowercased provider id, and house sessions by the
 * trimmed, uppercased currency code. Betting sessions always take their device id and mobile model
 * from SecureStorage, and a legacy set of logged-in ids there is kept in step.
 */
package com.zalbero.core.data.repository

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.zalbero.core.security.SecureStorage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private const val SESSION_PREFS_FILE = "aamapay_mobcash_sessions"

private const val TAG = "MobcashSessionStore"

@Singleton
class MobcashSessionStore @Inject constructor(
    application: Application,
    private val secureStorage: SecureStorage
) {
    /**
     * ignoreUnknownKeys lets stored JSON that has extra fields still decode, and encodeDefaults
     * writes fields even when they hold default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * The first access happens in init through reloadAll, so building the key and opening the file
     * take place while the singleton is constructed.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(application)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                application,
                SESSION_PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // If the encrypted file cannot be created, the store falls back to a plain app-private
            // file of its own, so the two never mix. Data written there is not readable through
            // the encrypted path later, and the reverse holds too.
            Log.e(TAG, "Encrypted prefs unavailable, falling back to private prefs", e)
            application.getSharedPreferences("${SESSION_PREFS_FILE}_plain", android.content.Context.MODE_PRIVATE)
        }
    }

    /**
     * Maps each normalized provider id to its session; the map is replaced as a whole on each
     * change and never mutated in place.
     */
    private val _bettingSessions = MutableStateFlow<Map<String, MobcashSessionData>>(emptyMap())
    val bettingSessions: StateFlow<Map<String, MobcashSessionData>> = _bettingSessions.asStateFlow()

    private val _houseSessions = MutableStateFlow<Map<String, HouseSessionData>>(emptyMap())
    val houseSessions: StateFlow<Map<String, HouseSessionData>> = _houseSessions.asStateFlow()

    private val _webhookConfig = MutableStateFlow(N8nWebhookConfig())
    val webhookConfig: StateFlow<N8nWebhookConfig> = _webhookConfig.asStateFlow()

    /**
     * Loads all three stores at construction, so the flows hold stored data before any caller
     * reads them.
     */
    init {
        reloadAll()
    }

    /**
     * Replaces each flow value with what is on disk. Legacy entries added while loading betting
     * sessions stay in memory only until the next betting write persists them.
     */
    fun reloadAll() {
        _webhookConfig.value = loadWebhookConfig()
        _bettingSessions.value = loadAllBettingSessions()
        _houseSessions.value = loadAllHouseSessions()
    }

    val currentWebhookConfig: N8nWebhookConfig
        get() = _webhookConfig.value

    fun getWebhookConfig(): N8nWebhookConfig = currentWebhookConfig

    /**
     * Blank or whitespace-only appOrigin becomes secureStorage.gatewayUrl before saving, so the
     * stored config carries the fallback explicitly; e.g. "  " is saved as the gateway URL.
     */
    fun saveWebhookConfig(config: N8nWebhookConfig) {
        val next = config.copy(
            depositWebhookUrl = config.depositWebhookUrl.trim(),
            withdrawalWebhookUrl = config.withdrawalWebhookUrl.trim(),
            bettingWebhookUrl = config.bettingWebhookUrl.trim(),
            webhookSecret = config.webhookSecret.trim(),
            appOrigin = config.appOrigin.trim().ifBlank { secureStorage.gatewayUrl }
        )
        prefs.edit().putString(KEY_N8N_CONFIG, json.encodeToString(N8nWebhookConfig.serializer(), next)).apply()
        _webhookConfig.value = next
    }

    /**
     * A missing, blank or undecodable value yields a default config. A blank appOrigin is filled
     * from gatewayUrl here but not written back.
     */
    private fun loadWebhookConfig(): N8nWebhookConfig {
        val raw = prefs.getString(KEY_N8N_CONFIG, null)
        val parsed = if (!raw.isNullOrBlank()) {
            runCatching { json.decodeFromString<N8nWebhookConfig>(raw) }.getOrNull()
        } else {
            null
        }

        val config = parsed ?: N8nWebhookConfig()
        return if (config.appOrigin.isBlank()) {
            config.copy(appOrigin = secureStorage.gatewayUrl)
        } else {
            config
        }
    }

    /**
     * Reads by the lowercased id, the same casing the writers use as keys.
     */
    fun getBettingSession(providerId: String): MobcashSessionData? =
        _bettingSessions.value[providerId.lowercase()]

    fun upsertBettingSession(session: MobcashSessionData) {
        // Normalizes the key, e.g. " BJ " becomes "bj", and a blank currencyCode then defaults to
        // "BJ".
        val key = session.providerId.trim().lowercase()
        val normalized = session.copy(
            providerId = key,
            currencyCode = session.currencyCode.ifBlank { key.uppercase() },
            bettingMobileModel = secureStorage.getAutoMobileModel(),
            boundDeviceId = secureStorage.getMobcashDeviceId(),
            updatedAt = System.currentTimeMillis()
        )
        // Copies the current map, replaces one entry and hands the whole map to
        // persistBettingSessions, which saves and publishes it.
        val merged = _bettingSessions.value.toMutableMap()
        merged[key] = normalized
        persistBettingSessions(merged)
    }

    fun markBettingLoggedIn(
        providerId: String,
        loggedIn: Boolean,
        sessionToken: String? = null,
        sessionCookiesJson: String? = null,
        expiresAt: Long? = null,
        authStatus: String? = null,
        authMessage: String? = null,
        authResponseJson: String? = null,
        activationCode: String? = null
    ) {
        val key = providerId.trim().lowercase()
        // With no stored entry, starts from a fresh session whose currency is the uppercased id.
        val existing = _bettingSessions.value[key] ?: MobcashSessionData(
            providerId = key,
            currencyCode = key.uppercase(),
            bettingMobileModel = secureStorage.getAutoMobileModel(),
            boundDeviceId = secureStorage.getMobcashDeviceId()
        )
        val now = System.currentTimeMillis()
        // Null arguments mean keep the old value on login but reset on logout: logging out with no
        // token gives "" and cookies "{}", while logging in with no token keeps the existing one.
        val nextToken = sessionToken ?: if (loggedIn) existing.sessionToken else ""
        val nextCookies = sessionCookiesJson ?: if (loggedIn) existing.sessionCookiesJson else "{}"
        // Logging out always clears expiry, and logging in with no expiresAt also clears it.
        val nextExpiresAt = if (loggedIn) expiresAt else null
        // Repeated logins keep the first login time; only logout resets it to 0, so the next login
        // stamps the current time.
        val nextLoggedInAt = if (loggedIn) {
            if (existing.loggedInAt > 0L) existing.loggedInAt else now
        } else {
            0L
        }
        // On logout with no code the old activation code is kept, and on login with no code it is
        // cleared to "". The auth status defaults to "AUTHENTICATED" or "LOGGED_OUT".
        val next = existing.copy(
            bettingMobileModel = secureStorage.getAutoMobileModel(),
            boundDeviceId = secureStorage.getMobcashDeviceId(),
            isLoggedIn = loggedIn,
            sessionToken = nextToken,
            sessionCookiesJson = nextCookies,
            activationCode = activationCode ?: if (!loggedIn) existing.activationCode else "",
            lastAuthStatus = authStatus ?: if (loggedIn) "AUTHENTICATED" else "LOGGED_OUT",
            lastAuthMessage = authMessage ?: existing.lastAuthMessage,
            lastAuthResponseJson = authResponseJson ?: existing.lastAuthResponseJson,
            loggedInAt = nextLoggedInAt,
            updatedAt = now,
            expiresAt = nextExpiresAt
        )
        val merged = _bettingSessions.value.toMutableMap()
        merged[key] = next
        persistBettingSessions(merged)
    }

    fun updateBettingBalances(
        providerId: String,
        balance: Double? = null,
        prepaidBalance: Double? = null
    ) {
        val key = providerId.trim().lowercase()
        // Balances are only recorded for a provider that already has a session; an unknown id is
        // ignored. A null balance keeps the old value, but the check time still moves forward.
        val existing = _bettingSessions.value[key] ?: return
        val now = System.currentTimeMillis()
        val next = existing.copy(
            bettingMobileModel = secureStorage.getAutoMobileModel(),
            boundDeviceId = secureStorage.getMobcashDeviceId(),
            lastBalance = balance ?: existing.lastBalance,
            lastPrepaidBalance = prepaidBalance ?: existing.lastPrepaidBalance,
            lastBalanceCheckedAt = now,
            updatedAt = now
        )
        val merged = _bettingSessions.value.toMutableMap()
        merged[key] = next
        persistBettingSessions(merged)
    }

    /**
     * Removing the entry also drops the id from the legacy logged-in set when
     * persistBettingSessions recomputes it.
     */
    fun clearBettingSession(providerId: String) {
        val key = providerId.trim().lowercase()
        val merged = _bettingSessions.value.toMutableMap()
        merged.remove(key)
        persistBettingSessions(merged)
    }

    /**
     * Saves the whole map, publishes it, then rebuilds the legacy id set from entries with
     * isLoggedIn true.
     */
    private fun persistBettingSessions(sessions: Map<String, MobcashSessionData>) {
        prefs.edit().putString(
            KEY_BETTING_SESSIONS,
            json.encodeToString(
                MapSerializer(String.serializer(), MobcashSessionData.serializer()),
                sessions
            )
        ).apply()
        _bettingSessions.value = sessions

        // Keep the legacy logged-in id set in sync.
        secureStorage.mobcashLoggedInIds = sessions.values
            .filter { it.isLoggedIn }
            .map { it.providerId }
            .toSet()
    }

    /**
     * Reads the device id and model once and applies them to every loaded entry.
     */
    private fun loadAllBettingSessions(): Map<String, MobcashSessionData> {
        val sharedDeviceId = secureStorage.getMobcashDeviceId()
        val autoModel = secureStorage.getAutoMobileModel()

        val raw = prefs.getString(KEY_BETTING_SESSIONS, null)
        val loaded = if (!raw.isNullOrBlank()) {
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), MobcashSessionData.serializer()),
                    raw
                )
            }.getOrDefault(emptyMap())
        } else {
            emptyMap()
        }
        // Stored device fields are always replaced by the current ones, so sessions stay bound to
        // this device's values.
        val normalized = loaded.mapValues { (_, value) ->
            value.copy(
                bettingMobileModel = autoModel,
                boundDeviceId = sharedDeviceId
            )
        }.toMutableMap()

        // Backward compatibility with old boolean-only session ids.
        secureStorage.mobcashLoggedInIds.forEach { providerId ->
            val key = providerId.lowercase()
            // Each legacy id missing from the map gets a minimal logged-in session; for example,
            // legacy "BJ" with no stored entry becomes key "bj", currency "BJ" and loggedInAt now.
            // An existing entry that is logged out is switched to logged in.
            val existing = normalized[key]
            if (existing == null) {
                normalized[key] = MobcashSessionData(
                    providerId = key,
                    currencyCode = key.uppercase(),
                    bettingMobileModel = autoModel,
                    boundDeviceId = sharedDeviceId,
                    isLoggedIn = true,
                    lastAuthStatus = "AUTHENTICATED",
                    loggedInAt = System.currentTimeMillis()
                )
            } else if (!existing.isLoggedIn) {
                normalized[key] = existing.copy(isLoggedIn = true)
            }
        }

        return normalized
    }

    /**
     * Normalizes the lookup the same way as the writers, e.g. " xof" reads key "XOF".
     */
    fun getHouseSession(currencyCode: String): HouseSessionData? =
        _houseSessions.value[currencyCode.trim().uppercase()]

    fun upsertHouseSession(session: HouseSessionData) {
        val key = session.currencyCode.trim().uppercase()
        val merged = _houseSessions.value.toMutableMap()
        // The stored copy gets the normalized code and a fresh updatedAt timestamp.
        merged[key] = session.copy(currencyCode = key, updatedAt = System.currentTimeMillis())
        prefs.edit().putString(
            KEY_HOUSE_SESSIONS,
            json.encodeToString(
                MapSerializer(String.serializer(), HouseSessionData.serializer()),
                merged
            )
        ).apply()
        _houseSessions.value = merged
    }

    /**
     * Writes the remaining map even when it is empty, so the key then holds "{}" rather than being
     * removed.
     */
    fun clearHouseSession(currencyCode: String) {
        val key = currencyCode.trim().uppercase()
        val merged = _houseSessions.value.toMutableMap()
        merged.remove(key)
        prefs.edit().putString(
            KEY_HOUSE_SESSIONS,
            json.encodeToString(
                MapSerializer(String.serializer(), HouseSessionData.serializer()),
                merged
            )
        ).apply()
        _houseSessions.value = merged
    }

    private fun loadAllHouseSessions(): Map<String, HouseSessionData> {
        // Only a missing key returns early here. A blank or malformed value fails to decode and
        // also gives an empty map.
        val raw = prefs.getString(KEY_HOUSE_SESSIONS, null) ?: return emptyMap()
        return runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), HouseSessionData.serializer()),
                raw
            )
        }.getOrDefault(emptyMap())
    }

    /**
     * All three keys live in the same preferences file chosen by prefs.
     */
    companion object {
        private const val KEY_N8N_CONFIG = "n8n_webhook_config_v1"
        private const val KEY_BETTING_SESSIONS = "mobcash_betting_sessions_v1"
        private const val KEY_HOUSE_SESSIONS = "mobile_house_sessions_v1"
    }
}
