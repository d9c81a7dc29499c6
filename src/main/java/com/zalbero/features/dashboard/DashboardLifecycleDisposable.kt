/*
 * Serves as a DisposableEffect result: when the effect leaves composition or its keys change,
 * dispose removes the stored observer from the owner's lifecycle.
 */
package com.zalbero.features.dashboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class DashboardLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
