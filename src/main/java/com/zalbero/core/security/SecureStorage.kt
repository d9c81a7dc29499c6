package com.zalbero.core.security

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val PREFS_FILE = "aamapay_secure_prefs"

private const val TAG = "SecureStorage"

/**
 * Stores settings in EncryptedSharedPreferences (AES-256), falling back to plain
 * SharedPreferences if the encrypted store cannot be created.
 */
@Singleton
class SecureStorage @Inject constructor(private val application: Application) {
    /**
     * Built on first access, and init touches it, so this runs during construction. Any exception
     * while creating the master key or the encrypted store falls back to plain prefs in a file of
     * their own, so they never mix with the encrypted file's entries.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(application)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                application,
                PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create EncryptedSharedPreferences, falling back to plain prefs", e)
            application.getSharedPreferences("${PREFS_FILE}_plain", Context.MODE_PRIVATE)
        }
    }

    private val _darkModeFlow = MutableStateFlow(false)
    val darkModeFlow: StateFlow<Boolean> = _darkModeFlow.asStateFlow()

    init {
        // Auto-generate device ID on first run
        if (prefs.getString("device_id", null).isNullOrBlank()) {
            // "dev_" plus the first 12 hex digits of a random UUID, 16 characters in all.
            val newId = "dev_${UUID.randomUUID().toString().replace("-", "").take(12)}"
            prefs.edit().putString("device_id", newId).apply()
        }
        
        // Initialize reactive flow state
        _darkModeFlow.value = prefs.getBoolean("dark_mode_enabled", false)
    }

    val deviceId: String
        get() = prefs.getString("device_id", "") ?: ""

    fun resetRegistration(generateNewDeviceId: Boolean = true): String {
        val newId = if (generateNewDeviceId) {
            "dev_${UUID.randomUUID().toString().replace("-", "").take(12)}"
        } else {
            // Keeps the current id but still clears the token and resets status.
            deviceId
        }
        // One edit, so the id, token and status change together.
        prefs.edit()
            .putString("device_id", newId)
            .remove("api_token")
            .putString("reg_status", "UNREGISTERED")
            .apply()
        return newId
    }

    var fcmToken: String
        get() = prefs.getString("fcm_token", "") ?: ""
        set(token) = prefs.edit().putString("fcm_token", token).apply()

    var gatewayUrl: String
        get() = prefs.getString("gateway_url", "https://sampleco.example") ?: "https://sampleco.example"
        set(url) = prefs.edit().putString("gateway_url", url.trim().trimEnd('/')).apply()

    var apiToken: String
        get() = prefs.getString("api_token", "") ?: ""
        set(token) = prefs.edit().putString("api_token", token).apply()

    fun generateNewToken(): String {
        // "sec_" plus 32 hex digits, replacing any stored token.
        val token = "sec_${UUID.randomUUID().toString().replace("-", "")}"
        apiToken = token
        return token
    }

    var pin: String
        get() = prefs.getString("pin", "") ?: ""
        set(pin) = prefs.edit().putString("pin", pin).apply()

    /**
     * A blank PIN counts as no PIN.
     */
    fun hasPin(): Boolean = pin.isNotBlank()

    var ipAllowlist: List<String>
        get() {
            val raw = prefs.getString("ip_allowlist", "") ?: ""
            // An empty stored value gives an empty list.
            return raw.split(",").map { it.trim() }.filter { it.isNotBlank() }
        }
        set(ips) = prefs.edit().putString("ip_allowlist", ips.joinToString(",")).apply()

    var webhookPort: Int
        get() = prefs.getInt("webhook_port", 8080)
        set(port) = prefs.edit().putInt("webhook_port", port).apply()

    var isAccessibilityPreferred: Boolean
        get() = prefs.getBoolean("use_accessibility", true)
        set(enabled) = prefs.edit().putBoolean("use_accessibility", enabled).apply()

    var isAutoStartEnabled: Boolean
        get() = prefs.getBoolean("auto_start_on_boot", false)
        set(enabled) = prefs.edit().putBoolean("auto_start_on_boot", enabled).apply()

    var isServerEnabled: Boolean
        get() = prefs.getBoolean("server_enabled", false)
        set(enabled) = prefs.edit().putBoolean("server_enabled", enabled).apply()

    var isSetupComplete: Boolean
        get() = prefs.getBoolean("setup_complete", false)
        set(done) = prefs.edit().putBoolean("setup_complete", done).apply()

    var defaultSimSubscriptionId: Int
        get() = prefs.getInt("default_sim", -1)
        set(subId) = prefs.edit().putInt("default_sim", subId).apply()

    var globalTimeoutSeconds: Int
        get() = prefs.getInt("global_timeout", 30)
        set(seconds) = prefs.edit().putInt("global_timeout", seconds).apply()

    var registrationStatus: String
        get() = prefs.getString("reg_status", "UNREGISTERED") ?: "UNREGISTERED"
        set(status) = prefs.edit().putString("reg_status", status).apply()

    var isWebhooksEnabled: Boolean
        get() = prefs.getBoolean("accept_webhooks", true)
        set(enabled) = prefs.edit().putBoolean("accept_webhooks", enabled).apply()

    var isWebhookSoundEnabled: Boolean
        get() = prefs.getBoolean("webhook_sound_enabled", true)
        set(enabled) = prefs.edit().putBoolean("webhook_sound_enabled", enabled).apply()

    /**
     * Auto-detects the device's phone model.
     *
     * Uses the trimmed [Build.MODEL] when it is not blank, otherwise
     * "Manufacturer Model".
     */
    fun getAutoMobileModel(): String {
        val model = Build.MODEL?.trim().orEmpty()
        // Reached only when MODEL is blank, so the result is mostly the manufacturer.
        return if (model.isNotBlank()) model else "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    /**
     * The Mobcash `device_id` — a stable SHA-256 hex digest of a hardware fingerprint.
     *
     * Seeds from the Widevine DRM `deviceUniqueId` ([getWidevineDeviceUniqueIdHex]) when
     * available; otherwise from Build fields + [Settings.Secure.ANDROID_ID].
     */
    fun getMobcashDeviceId(): String {
        // Recomputed on every call. The stored copy is only compared here and overwritten when it
        // differs, never returned.
        val computed = computePersistentHardwareDeviceId()
        // Store the computed value whenever it differs from the saved one
        val existing = prefs.getString("mobcash_device_id", null)
        if (existing != computed) prefs.edit().putString("mobcash_device_id", computed).apply()
        return computed
    }

    /** Returns the persistent hardware id; nothing is regenerated. */
    fun regenerateMobcashDeviceId(): String = getMobcashDeviceId()

    private fun computePersistentHardwareDeviceId(): String {
        val wideVineHex = getWidevineDeviceUniqueIdHex()
        // Separate prefixes keep a Widevine seed and a hardware seed from ever hashing the same
        // input.
        val hashInput = if (!wideVineHex.isNullOrBlank()) {
            "sampleco-mobcash-wv:${wideVineHex}"
        } else {
            // A failed or null lookup becomes an empty string, so the hash still has input.
            val androidId = runCatching {
                Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull().orEmpty()
            val hw = listOf(
                Build.BOARD,
                Build.BRAND,
                Build.DEVICE,
                Build.HARDWARE,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.PRODUCT,
                Build.SUPPORTED_ABIS.joinToString(","),
            ).joinToString("|")
            "sampleco-mobcash-hw:${androidId}|${hw}"
        }
        // The hash prefixes and every seed field are part of the id, so changing any of them gives
        // each device a different id.
        val digest = MessageDigest.getInstance("SHA-256").digest(hashInput.toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, and "%02x" renders each as two lowercase hex digits, so the
        // result is always 64 characters. A byte of 10 becomes "0a".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Widevine `deviceUniqueId` (hex), if [MediaDrm] can read it.
     */
    private fun getWidevineDeviceUniqueIdHex(): String? {
        val widevineUuid = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
        // Declared outside try so finally can release whatever was opened.
        var drm: MediaDrm? = null
        return try {
            drm = MediaDrm(widevineUuid)
            val raw = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            // An empty id is treated the same as an unreadable one, and the caller falls back to
            // the hardware seed.
            if (raw.isEmpty()) null else raw.joinToString("") { "%02x".format(it) }
        } catch (e: Throwable) {
            null
        } finally {
            // Release failures are ignored
            try {
                drm?.release()
            } catch (e: Throwable) {
            }
        }
    }

    // ── Mobcash gateway order & enabled state ────────────────────────────────

    /** Stored order of mobile wallet IDs. null = nothing stored or an empty list. */
    fun getMobcashOrder(): List<String>? {
        // A stored value with no non-blank entries also yields null.
        val raw = prefs.getString("mobcash_order_ids", null) ?: return null
        return raw.split(",").map { it.trim() }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
    }

    fun setMobcashOrder(ids: List<String>) {
        prefs.edit().putString("mobcash_order_ids", ids.joinToString(",")).apply()
    }

    /**
     * Enabled wallet IDs.
     * null = not yet initialised.
     * Uses [SharedPreferences.contains] so an explicitly saved empty set is never treated as unset.
     */
    fun getMobcashEnabledIds(): Set<String>? {
        // A saved empty string reads back as an empty set, not null.
        if (!prefs.contains("mobcash_enabled_ids")) return null
        val raw = prefs.getString("mobcash_enabled_ids", "") ?: ""
        // Ids are joined with ",", so an id containing a comma reads back as two ids.
        return raw.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }

    fun setMobcashEnabledIds(ids: Set<String>) {
        prefs.edit().putString("mobcash_enabled_ids", ids.joinToString(",")).apply()
    }

    // ── Mobcash logged-in wallet IDs ──────────────────────────────────────────

    var mobcashLoggedInIds: Set<String>
        get() {
            val raw = prefs.getString("mobcash_logged_in_ids", "") ?: ""
            return raw.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
        }
        set(ids) = prefs.edit().putString("mobcash_logged_in_ids", ids.joinToString(",")).apply()

    // ── Server request encryption ─────────────────────────────────────────────

    /** Always true; the setter always stores true regardless of its argument. */
    var isEncryptAllServerRequests: Boolean
        get() = true
        set(@Suppress("UNUSED_PARAMETER") enabled) = prefs.edit().putBoolean("encrypt_all_server_requests", true).apply()

    // ── SSL certificate pinning ───────────────────────────────────────────────

    /**
     * Returns the set of SPKI pins (entries starting with "sha256/") configured for [host].
     */
    fun getHostSpkiPins(host: String): Set<String> {
        // Host is trimmed and lowercased in both getter and setter, so " Example.COM " and
        // "example.com" share one key.
        val key = "spki_pins_" + host.trim().lowercase()
        return (prefs.getString(key, "") ?: "")
            .split(",").map { it.trim() }.filter { it.startsWith("sha256/") }.toSet()
    }

    fun setHostSpkiPins(host: String, pins: Set<String>) {
        prefs.edit().putString("spki_pins_" + host.trim().lowercase(), pins.joinToString(",")).apply()
    }

    // ── App Theme ────────────────────────────────────────────────────────────

    var isDarkModeEnabled: Boolean
        get() = prefs.getBoolean("dark_mode_enabled", false)
        set(enabled) {
            prefs.edit().putBoolean("dark_mode_enabled", enabled).apply()
            // Written after the store so collectors see the value already persisted.
            _darkModeFlow.value = enabled
        }

    /** Toggles dark mode state in persistent storage and returns the updated state. */
    fun toggleDarkMode(): Boolean {
        // Reads the persisted value, not the flow.
        val next = !isDarkModeEnabled
        isDarkModeEnabled = next
        return next
    }
}
