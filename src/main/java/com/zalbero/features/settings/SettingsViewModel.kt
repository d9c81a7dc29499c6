/*
 * Backs the settings screen with a single SettingsUiState flow. refresh builds it from secure
 * storage, runtime permission checks, system settings and a security audit. Each setter writes to
 * SecureStorage first, then copies the value into the current state, so the screen updates without
 * a full refresh. Connection status has its own pair of flows, filled from the registration
 * repository and guarded by a checking flag that both the status check and the reset path raise
 * and lower. Sound controls forward to SoundManager, and a separate method draws a plan summary to
 * a PNG in the cache and opens a share chooser for it.
 */
package com.zalbero.features.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.accessibility.UssdAccessibilityService
import com.zalbero.core.data.repository.DeviceRegistrationRepository
import com.zalbero.core.security.RuntimeSecurityGuard
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.system.SoundManager
import com.zalbero.features.webhook.AamapayFirebaseMessagingService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The injected context is the application context and is used for system and permission queries;
 * the drawing and sharing path instead takes a caller-supplied context.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val secureStorage: SecureStorage,
    @ApplicationContext private val context: Context,
    private val deviceRegistrationRepository: DeviceRegistrationRepository,
    private val soundManager: SoundManager,
    private val runtimeSecurityGuard: RuntimeSecurityGuard
) : ViewModel() {

    /**
     * Only this class writes the state; readers collect `state`. Because refresh builds a fresh
     * SettingsUiState, it also returns pinError and pinSuccess to the constructor's defaults.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Null until the first fetch finishes; afterwards it holds the repository's string, or
     * "UNREGISTERED" after a reset.
     */
    private val _connectionStatus = MutableStateFlow<String?>(null)
    val connectionStatus: StateFlow<String?> = _connectionStatus.asStateFlow()

    /**
     * True while a status fetch or a reset is running; checkConnectionStatus reads it to skip a
     * call that arrives during a running check.
     */
    private val _isCheckingConnection = MutableStateFlow(false)
    val isCheckingConnection: StateFlow<Boolean> = _isCheckingConnection.asStateFlow()

    /**
     * refresh runs synchronously, so the state holds stored values before the launched status
     * fetch delivers its result.
     */
    init {
        refresh()
        checkConnectionStatus()
    }

    /**
     * When a check is already marked running, this returns at once and onResult is never called.
     * Otherwise it publishes the fetched string and clears the flag before invoking onResult, so a
     * callback that starts another check is not skipped.
     */
    fun checkConnectionStatus(onResult: ((String) -> Unit)? = null) {
        if (_isCheckingConnection.value) return
        viewModelScope.launch {
            _isCheckingConnection.value = true
            val statusString = deviceRegistrationRepository.fetchDeviceStatus()
            _connectionStatus.value = statusString
            _isCheckingConnection.value = false
            onResult?.invoke(statusString)
        }
    }

    /**
     * Raises the checking flag without first testing it, so it proceeds even while a status check
     * is marked running. It publishes "UNREGISTERED" directly instead of fetching, and calls
     * onComplete only after storage, repository and state are all reset.
     */
    fun resetAndReRegister(onComplete: () -> Unit) {
        viewModelScope.launch {
            _isCheckingConnection.value = true
            // Storage is cleared before refresh so that the rebuilt state reads the reset values.
            secureStorage.resetRegistration(true)
            deviceRegistrationRepository.resetLocalState()
            refresh()
            _connectionStatus.value = "UNREGISTERED"
            _isCheckingConnection.value = false
            onComplete()
        }
    }

    /**
     * Replaces the whole state rather than copying it, re-reading storage and querying the system
     * each time. Permissions granted in system screens only appear after the next call.
     */
    fun refresh() {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager counts as not exempt.
        val batteryExempt = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions it is treated as granted.
        val notificationsGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else true

        // Does a plain substring search for the package name in the enabled notification listeners
        // setting; a null setting or any exception counts as not granted.
        val notifAccess = try {
            val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            enabled?.contains(context.packageName) == true
        } catch (e: Exception) { false }

        // Accessibility counts as enabled if either the service's own flag or the system list says
        // so. SMS counts as granted if either RECEIVE_SMS or READ_SMS is held.
        _state.value = SettingsUiState(
            deviceId = secureStorage.deviceId,
            fcmToken = secureStorage.fcmToken,
            gatewayUrl = secureStorage.gatewayUrl,
            apiToken = secureStorage.apiToken,
            isWebhooksEnabled = secureStorage.isWebhooksEnabled,
            isWebhookSoundEnabled = secureStorage.isWebhookSoundEnabled,
            pin = secureStorage.pin,
            hasPin = secureStorage.hasPin(),
            isAccessibilityEnabled = UssdAccessibilityService.isEnabled().value || checkAccessibilityInSystem(),
            isNotificationGranted = notificationsGranted,
            isNotificationAccessGranted = notifAccess,
            isCallPhoneGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED,
            isReadPhoneStateGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED,
            isSmsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED,
            isBatteryOptimizedExempted = batteryExempt,
            isEncryptAllServerRequests = secureStorage.isEncryptAllServerRequests,
            isSecurityEnvironmentClean = runtimeSecurityGuard.auditEnvironment().isSecure,
            detectedSecurityThreats = runtimeSecurityGuard.auditEnvironment().threats,
            isDarkMode = secureStorage.isDarkModeEnabled
        )
    }

    /**
     * Each setter below follows the same order: persist, then copy into state. No refresh runs, so
     * every other field keeps its current value.
     */
    fun setDarkModeEnabled(enabled: Boolean) {
        secureStorage.isDarkModeEnabled = enabled
        _state.value = _state.value.copy(isDarkMode = enabled)
    }

    fun setEncryptAllServerRequests(enabled: Boolean) {
        secureStorage.isEncryptAllServerRequests = enabled
        _state.value = _state.value.copy(isEncryptAllServerRequests = enabled)
    }

    fun setWebhooksEnabled(enabled: Boolean) {
        secureStorage.isWebhooksEnabled = enabled
        _state.value = _state.value.copy(isWebhooksEnabled = enabled)
    }

    fun setWebhookSoundEnabled(enabled: Boolean) {
        secureStorage.isWebhookSoundEnabled = enabled
        _state.value = _state.value.copy(isWebhookSoundEnabled = enabled)
    }

    /**
     * Exposed exactly as SoundManager provides it, so the screen can reflect play and stop.
     * stopSound and testSound only forward to the manager.
     */
    val isSoundPlaying = soundManager.isPlaying

    fun stopSound() {
        soundManager.stop()
    }

    fun testSound() {
        soundManager.playWebhookTrigger()
    }

    /**
     * Builds the entry "package/fully.qualified.ClassName"; for package p that is
     * "p/com.zalbero.accessibility.UssdAccessibilityService". It then does a case-insensitive
     * substring search of the enabled accessibility services setting. A null setting becomes "",
     * giving false, and any exception also yields false.
     */
    private fun checkAccessibilityInSystem(): Boolean {
        return try {
            val expected = "${context.packageName}/${UssdAccessibilityService::class.java.canonicalName}"
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            enabled.contains(expected, ignoreCase = true)
        } catch (e: Exception) { false }
    }

    fun saveGatewayUrl(url: String) {
        // Trims whitespace, then strips every trailing slash, so "  abc///  " is stored as "abc".
        val clean = url.trim().trimEnd('/')
        secureStorage.gatewayUrl = clean
        _state.value = _state.value.copy(gatewayUrl = clean)
    }

    fun saveApiToken(token: String) {
        val clean = token.trim()
        // Stored before the push-token call below, which receives secureStorage rather than the
        // token itself.
        secureStorage.apiToken = clean
        _state.value = _state.value.copy(apiToken = clean)
        // Re-register the push token with the new API token
        AamapayFirebaseMessagingService.registerPushToken(context, secureStorage)
    }

    /**
     * No format check happens here. hasPin is derived from the trimmed text instead of asking
     * storage, so a blank PIN sets it false.
     */
    fun savePin(pin: String) {
        val clean = pin.trim()
        secureStorage.pin = clean
        _state.value = _state.value.copy(pin = clean, hasPin = clean.isNotBlank())
    }

    /** Clears the PIN card's error and success lines. */
    fun clearStatus() {
        _state.value = _state.value.copy(pinError = null, pinSuccess = null)
    }

    /**
     * Saves the PIN from the PIN card when it has 4 to 8 digits; otherwise only the error line is
     * set and the stored PIN stays as it was.
     */
    fun onSavePin(pin: String, context: Context) {
        // Whole-string match with no trimming: "1234" and "12345678" pass, while "123", "12a4" and
        // " 1234" fail.
        if (!pin.matches(Regex("\\d{4,8}"))) {
            _state.value = _state.value.copy(pinError = "PIN must be 4–8 digits", pinSuccess = null)
            return
        }
        // savePin's copy sets pin and hasPin; the copy below keeps those values and only adds the
        // success line.
        savePin(pin)
        _state.value = _state.value.copy(pinError = null, pinSuccess = "PIN saved")
        Toast.makeText(context, "PIN saved", Toast.LENGTH_SHORT).show()
    }

    /**
     * Draws a fixed 1000 by 660 card at hard-coded coordinates, saves it to the cache and starts a
     * chooser through shareContext. shareContext also supplies the resources and cache directory.
     * Any exception in drawing, saving or sharing ends in a toast carrying its message instead of
     * propagating.
     */
    fun generateAndShareSubscriptionImage(
        shareContext: Context,
        planTitle: String,
        planPrice: String,
        billingCycle: String
    ) {
        try {
            val W = 1000; val H = 660
            // ARGB_8888 uses 4 bytes per pixel, so this bitmap holds 1000 × 660 × 4 = 2,640,000
            // bytes in memory until it is recycled.
            val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)

            // ── Background ──────────────────────────────────────────────
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A") }
            canvas.drawRoundRect(0f, 0f, W.toFloat(), H.toFloat(), 36f, 36f, bgPaint)

            // Top glow bar
            val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, 0f, W.toFloat(), 0f,
                    intArrayOf(Color.parseColor("#1A6FD4"), Color.parseColor("#2196F3"), Color.parseColor("#0A4FC4")),
                    floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            }
            // A 12 px strip across the full width at the top edge.
            canvas.drawRoundRect(0f, 0f, W.toFloat(), 12f, 6f, 6f, barPaint)

            // ── Logo badge ───────────────────────────────────────────────
            val left = 44f; val top = 36f; val size = 80f
            val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(left, top, left + size, top + size,
                    intArrayOf(Color.parseColor("#2196F3"), Color.parseColor("#1565C0")),
                    floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
            }
            canvas.drawRoundRect(left, top, left + size, top + size, 20f, 20f, logoPaint)
            // Draw real logo image inside badge
            try {
                val res = shareContext.resources
                // Try aamapay_logo first, then ic_logo as fallback
                var resId = res.getIdentifier("aamapay_logo", "drawable", shareContext.packageName)
                if (resId == 0) resId = res.getIdentifier("ic_logo", "drawable", shareContext.packageName)
                if (resId != 0) {
                    val logoBmp = BitmapFactory.decodeResource(res, resId)
                    val pad = 6f
                    // Inset by pad on every side: 44+6 = 50 to 124−6 = 118, a 68 px square. The
                    // logo is scaled into it whatever its source size.
                    val dst = RectF(left + pad, top + pad, left + size - pad, top + size - pad)
                    val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
                    canvas.drawBitmap(logoBmp, null, dst, lp)
                    // Safe to recycle here because drawBitmap has already written its pixels into
                    // bmp.
                    logoBmp.recycle()
                }
            } catch (_: Exception) { /* logo image is optional */ }
            // Brand name
            val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 42f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            // x = 144 places the text 20 px right of the badge's right edge at 124.
            canvas.drawText("AAMAPAY", 144f, 80f, brandPaint)
            val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#90CAF9"); textSize = 22f
            }
            canvas.drawText("Exchange Service  •  Subscription Order", 144f, 112f, subPaint)

            // ── License badge (top-right) ────────────────────────────────
            val bpRight = 970f
            val bpLeft = 820f
            val bpTop = 44f
            val bpBot = 90f
            val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(bpLeft, 0f, bpRight, 0f,
                    Color.parseColor("#1A6FD4"), Color.parseColor("#0A4FC4"), Shader.TileMode.CLAMP)
            }
            canvas.drawRoundRect(bpLeft, bpTop, bpRight, bpBot, 14f, 14f, badgePaint)
            val badgeTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 23f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            canvas.drawText("LICENSE", bpLeft + 24f, bpTop + 32f, badgeTxt)

            // ── Divider ──────────────────────────────────────────────────
            val divPaint = Paint().apply { color = Color.parseColor("#1E40AF"); alpha = 80; strokeWidth = 1.5f; style = Paint.Style.STROKE }
            canvas.drawLine(44f, 136f, W - 44f, 136f, divPaint)

            // ── Helper to draw a labelled field ──────────────────────────
            fun drawField(label: String, value: String, xOff: Float, yOff: Float, isMono: Boolean = false) {
                val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#64748B"); textSize = 20f }
                canvas.drawText(label, xOff, yOff, lp)
                val vp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE; textSize = 28f
                    typeface = if (isMono) Typeface.MONOSPACE else Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
                canvas.drawText(value, xOff, yOff + 40f, vp)
            }

            // x of the right-hand column used by Price and Admin Support.
            val col2 = 560f

            // ── Row 1: Device ID ─────────────────────────────────────────
            val rawId = _state.value.deviceId?.takeIf { it.isNotBlank() } ?: secureStorage.deviceId
            drawField("Device ID", rawId.takeIf { it.isNotBlank() } ?: "Unregistered", 44f, 174f, isMono = true)
            canvas.drawLine(44f, 254f, W - 44f, 254f, divPaint)

            // ── Row 2: Device Model ──────────────────────────────────────
            val model = "${Build.MODEL}"
            drawField("Device Model", model, 44f, 294f)
            canvas.drawLine(44f, 374f, W - 44f, 374f, divPaint)

            // ── Row 3: Plan + Price ──────────────────────────────────────
            drawField("Selected Plan", planTitle, 44f, 414f)
            drawField("Price", planPrice, col2, 414f)
            canvas.drawLine(44f, 494f, W - 44f, 494f, divPaint)

            // ── Row 4: Billing Cycle + Support ───────────────────────────
            drawField("Billing Cycle", billingCycle, 44f, 534f)
            drawField("Admin Support", "+000 000 000 000", col2, 534f)
            canvas.drawLine(44f, 592f, W - 44f, 592f, divPaint)

            // ── Footer ───────────────────────────────────────────────────
            val footFmt = SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault())
            val footDate = footFmt.format(Date())

            // Small bullet dot
            val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1A6FD4") }
            canvas.drawCircle(178f, 630f, 3f, dotPaint)
            val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2196F3"); textSize = 20f }
            canvas.drawText("exchange.example", 44f, 640f, fp)
            val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#475569"); textSize = 20f }
            canvas.drawText(footDate, 194f, 640f, dp)

            // The file name is fixed, so each share overwrites the previous image. mkdirs
            // returning false for an existing directory is harmless.
            val dir = File(shareContext.cacheDir, "aamapay_images")
            dir.mkdirs()
            val file = File(dir, "subscription_order.png")
            // The quality value is ignored for PNG, which is lossless. `use` closes the stream
            // before the bitmap is recycled on the next line.
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bmp.recycle()

            // The authority must match a FileProvider whose paths cover this cache subfolder.
            // Otherwise getUriForFile throws and the catch shows the toast.
            val uri = FileProvider.getUriForFile(
                shareContext, "${shareContext.packageName}.fileprovider", file
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without any file permission of its
                // own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            shareContext.startActivity(Intent.createChooser(shareIntent, "Share Subscription Order"))
        } catch (e: Exception) {
            Toast.makeText(shareContext, "Could not share plan image: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
