/*
 * Shows the history destination, opening a job's detail route by id and starting on the tab given
 * in the entry's arguments.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.history.HistoryScreen

internal class HistoryRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        back:  NavBackStackEntry
    ) {
        // Missing arguments or a missing tab key both give tab 0.
        val tab = back.arguments?.getInt("tab") ?: 0
        HistoryScreen(
            onOpenJob = { id -> navController.navigate(Screen.JobDetail.route(id)) },
            initialTab = tab
        )
    }
}
