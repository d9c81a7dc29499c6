/*
 * Shows the webhook screen, which reads no route arguments. Its back action pops one entry off the
 * back stack.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.webhook.WebhookScreen

internal class WebhookRoute(private val navController: NavHostController) {
    @Composable
    internal operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Keying remember on the controller keeps this lambda stable across recompositions.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        WebhookScreen(onBack = onBack)
    }
}
