package com.zalbero.core.system

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the CPU awake while a USSD session runs, and tells the engine whether the screen can take a
 * direct dial (interactive and unlocked) or needs the lock-screen activity.
 */
@Singleton
class WakeLockHelper @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val powerManager get() = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val keyguardManager get() = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    private var wakeLock: PowerManager.WakeLock? = null

    /** A partial wake lock that ends by itself after [timeoutMs]; any earlier one is released first. */
    @Synchronized
    fun acquire(timeoutMs: Long) {
        release()
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZalbeRo:UssdSession").apply {
            setReferenceCounted(false)
            acquire(timeoutMs)
        }
    }

    @Synchronized
    fun release() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    val isScreenInteractive: Boolean get() = powerManager.isInteractive

    val isKeyguardLocked: Boolean get() = keyguardManager.isKeyguardLocked
}
