/*
 * Renders the flow list destination from a back stack entry, mapping each list action to a
 * navigate call on the shared controller so the screen holds no routes.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.flows.FlowListScreen

internal class FlowListRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        back:  NavBackStackEntry
    ) {
        // Falls back to tab 0 both when arguments are null and, through Bundle.getInt, when the
        // key is missing.
        val tab = back.arguments?.getInt("tab") ?: 0
        // Schedule creation passes the flow id along through routeWithFlow.
        FlowListScreen(
            onCreateFlow    = { navController.navigate(Screen.FlowEdit.route()) },
            onOpenFlowEdit  = { id -> navController.navigate(Screen.FlowEdit.route(id)) },
            onOpenTestMode  = { id -> navController.navigate(Screen.TestMode.route(id)) },
            onCreateSchedule = { fid -> navController.navigate(Screen.ScheduleEdit.routeWithFlow(fid)) },
            onCreateSmsRule = { navController.navigate(Screen.SmsForwarderEdit.route()) },
            onEditSmsRule   = { id -> navController.navigate(Screen.SmsForwarderEdit.route(id)) },
            initialTab = tab
        )
    }
}
