/*
 * Shows the OTP screen, opening on the tab index taken from the integer "tab" argument.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.otp.OtpScreen

internal class OtpRoute(private val navController: NavHostController) {
    @Composable
    internal operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Bundle.getInt already returns 0 for a missing key, so this fallback only covers a null
        // arguments bundle.
        val tab    = back.arguments?.getInt("tab") ?: 0
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        OtpScreen(onBack = onBack, initialTab = tab)
    }
}
