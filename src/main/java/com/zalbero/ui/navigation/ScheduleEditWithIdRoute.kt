/*
 * Opens the schedule editor for the schedule named by "scheduleId". A missing argument becomes
 * "new", which matches the fixed id the create route passes.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.scheduler.ScheduleEditScreen

internal class ScheduleEditWithIdRoute(private val navController: NavHostController) {
    @Composable
    internal operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        val scheduleId = back.arguments?.getString("scheduleId") ?: "new"
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // Done and back both pop exactly one entry.
        val onDone = remember(navController) { { navController.popBackStack(); Unit } }
        ScheduleEditScreen(scheduleId = scheduleId, onBack = onBack, onDone = onDone)
    }
}
