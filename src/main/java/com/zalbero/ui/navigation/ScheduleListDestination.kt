/*
 * Shows the schedule list and routes its actions: adding and editing both open the schedule
 * editor, while back pops the stack.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.scheduler.ScheduleListScreen

internal class ScheduleListDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScheduleListScreen(
            onAdd = { navController.navigate(Screen.ScheduleEdit.route()) },
            onEdit = { id -> navController.navigate(Screen.ScheduleEdit.route(id)) },
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
