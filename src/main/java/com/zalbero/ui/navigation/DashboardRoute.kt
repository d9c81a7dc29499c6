/*
 * Builds the dashboard destination and gives it one navigation callback that picks a back-stack
 * policy from the route with any query string removed. Going back to the dashboard pops to the
 * existing dashboard entry. A bottom-nav target clears everything above the dashboard. Any other
 * route stacks on top, and launchSingleTop stops a repeated tap from pushing a duplicate.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.dashboard.DashboardScreen

internal class DashboardRoute(private val navController: NavHostController) {
    @Composable
    internal operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        val onNavigate = remember(navController) { { route: String ->
                val baseRoute   = route.substringBefore("?")
                val isBottomNav = bottomNavItems.any { item -> item.route == baseRoute }
                // Bottom-nav destinations keep the dashboard as the only entry below them
                when {
                    baseRoute == Screen.Dashboard.route ->
                        navController.popBackStack(Screen.Dashboard.route, inclusive = false)
                    isBottomNav ->
                        navController.navigate(route) {
                            popUpTo(Screen.Dashboard.route) { inclusive = false }
                            launchSingleTop = true
                        }
                    else ->
                        navController.navigate(route) { launchSingleTop = true }
                }
                // popBackStack yields a Boolean and navigate yields Unit, so this line makes the
                // lambda return Unit.
                Unit
        } }
        DashboardScreen(onNavigate = onNavigate)
    }
}
