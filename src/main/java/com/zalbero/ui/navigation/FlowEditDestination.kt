/*
 * Shows the flow editor for a back-stack entry, taking its flowId argument and popping back both
 * after a save and on back.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.flows.FlowEditScreen

internal class FlowEditDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Falls back to "new" when the entry has no arguments or no flowId string.
        val flowId = back.arguments?.getString("flowId") ?: "new"
        FlowEditScreen(
            flowId = flowId,
            onSaved = { navController.popBackStack() },
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
