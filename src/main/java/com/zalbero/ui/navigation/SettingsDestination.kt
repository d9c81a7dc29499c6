/*
 * Shows settings at the tab given by the entry's tab argument and pushes the webhook or
 * registration destination on top when asked.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.settings.SettingsScreen

internal class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Bundle.getInt already yields 0 for a missing key, so this fallback only matters when the
        // entry has no arguments at all.
        val tab = back.arguments?.getInt("tab") ?: 0
        SettingsScreen(
            onNavigateToWebhook = {
                navController.navigate(Screen.WebhookScreen.route)
            },
            onNavigateToRegistration = {
                navController.navigate(Screen.Registration.route)
            },
            initialTab = tab,
        )
    }
}
