/*
 * Shows the registration screen for a back-stack entry and wires its back action to pop the stack,
 * returning to whichever entry opened it, such as settings.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.registration.RegistrationScreen

internal class RegistrationDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RegistrationScreen(
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
