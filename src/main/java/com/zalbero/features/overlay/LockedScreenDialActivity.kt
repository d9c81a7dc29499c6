package com.zalbero.features.overlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Activity used solely to dial USSD codes while the device is locked.
 *
 * It shows over the lock screen, turns the screen on, fires the dial intent
 * and finishes itself one second later.
 */
@AndroidEntryPoint
class LockedScreenDialActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configure the window for display over the lock screen before dialing.
        applyLockScreenFlags()

        val ussdCode = intent.getStringExtra(EXTRA_USSD_CODE)
        // A blank or missing code is not dialed, but the activity still finishes after the delay.
        if (!ussdCode.isNullOrBlank()) {
            dialUssd(ussdCode)
            Log.i(TAG, "Lock-screen dial dispatched: $ussdCode")
        } else {
            Log.w(TAG, "No USSD code in intent extras — finishing.")
        }

        // Auto-finish after a short delay so user doesn't see a stuck transparent
        // activity if the dialer takes a moment to appear.
        window.decorView.postDelayed({
            // Skips the call when the activity is already finishing by the time the delay ends.
            if (!isFinishing) finish()
        }, 1_000L)
    }

    /**
     * Apply lock-screen-aware window flags. API 27+ has the dedicated API
     * methods; earlier versions fall back to the legacy flags.
     */
    private fun applyLockScreenFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
        }
        // Applied on every API level, since the API 27+ methods have no keep-screen-on
        // counterpart.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Launches the system dialer with ACTION_CALL for the given USSD code.
     */
    private fun dialUssd(code: String) {
        try {
            // Uri.encode turns '#' into %23; left raw, '#' would be read as a URI fragment and cut
            // from the dialed code.
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(code)}")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            // Errors such as a SecurityException without CALL_PHONE permission are only logged;
            // the delayed finish still runs.
            Log.e(TAG, "ACTION_CALL failed from lock screen: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "LockedScreenDial"

        /** Extra that carries the raw USSD code to dial. */
        const val EXTRA_USSD_CODE: String = "ussd_code"

        /**
         * Build an Intent that launches this Activity with the given USSD code.
         * Flags: FLAG_ACTIVITY_NEW_TASK (can start from non-Activity context),
         * FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP (reuse a running
         * instance).
         */
        fun createIntent(context: Context, ussdCode: String): Intent =
            Intent(context, LockedScreenDialActivity::class.java).apply {
                putExtra(EXTRA_USSD_CODE, ussdCode)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            }
    }
}
