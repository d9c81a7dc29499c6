/*
 * Opens the schedule editor with the fixed id "new". The "prefillFlowId" argument is passed
 * through and becomes an empty string when it is missing.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.scheduler.ScheduleEditScreen

internal class NewScheduleRoute(private val navController: NavHostController) {
    @Composable
    internal operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        val prefillFlowId = back.arguments?.getString("prefillFlowId") ?: ""
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // Finishing and cancelling both pop only this entry, so the editor returns to whichever
        // screen opened it.
        val onDone = remember(navController) { { navController.popBackStack(); Unit } }
        ScheduleEditScreen(scheduleId = "new", onBack = onBack, onDone = onDone, prefillFlowId = prefillFlowId)
    }
}
