/*
 * Shows the queue destination on the tab from the entry's arguments and sends schedule edits (with
 * an id) and creation (without one) to the schedule edit route.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class QueueRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        back:  NavBackStackEntry
    ) {
        // Tab 0 when there are no arguments or no tab key.
        val tab = back.arguments?.getInt("tab") ?: 0
        QueueScreen(
            initialTab = tab,
            onEditSchedule = { id -> navController.navigate(Screen.ScheduleEdit.route(id)) },
            onCreateSchedule = { navController.navigate(Screen.ScheduleEdit.route()) }
        )
    }
}
