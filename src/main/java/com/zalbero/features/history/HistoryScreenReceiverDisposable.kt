package com.zalbero.features.history

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

/**
 * Disposable that unregisters a BroadcastReceiver when it leaves the composition.
 * Uses a Ref to safely check the registration state.
 */
class HistoryScreenReceiverDisposable(
    private val registered: Ref.BooleanRef,
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Unregisters only when registration was recorded; an exception from unregisterReceiver is
        // caught and ignored, so it does not escape dispose.
        if (registered.element) {
            try { context.unregisterReceiver(receiver) } catch (e: Exception) { }
        }
    }
}
