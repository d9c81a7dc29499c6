/*
 * Shows the test screen for the flow named by the entry's flowId argument, with back popping the
 * stack.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.test.TestScreen

internal class TestDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Unlike the flow editor, which substitutes "new", a missing flowId here is passed on as
        // an empty string.
        val flowId = back.arguments?.getString("flowId") ?: ""
        TestScreen(
            flowId = flowId,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
