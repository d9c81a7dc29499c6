/*
 * Shows the setup wizard and, once it completes, moves on to the dashboard.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.ui.setup.SetupWizardScreen

internal class SetupWizardDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SetupWizardScreen(
            onComplete = {
                navController.navigate(Screen.Dashboard.route) {
                    // Inclusive popUpTo removes the wizard entry itself from the back stack, so
                    // pressing back on the dashboard cannot return to setup.
                    popUpTo(Screen.SetupWizard.route) { inclusive = true }
                }
            },
        )
    }
}
