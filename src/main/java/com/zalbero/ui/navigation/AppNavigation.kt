/*
 * Builds the app's single navigation host and the bottom bar that moves between its top-level
 * destinations. AppNavigation owns one NavHostController and watches its current back stack entry.
 * It strips any query part from the current route so it can be compared with the bare routes in
 * bottomNavItems, and it shows the bar only when one of them matches. Each destination's content
 * is made by calling its route factory with the controller, then invoking the result with the
 * destination's AnimatedContentScope and back stack entry. BottomBar navigates so that the
 * dashboard stays beneath whichever tab is open.
 */
package com.zalbero.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/** The destinations the bottom bar offers, in its order. */
val bottomNavItems: List<Screen> = listOf(
    Screen.Dashboard, Screen.Setup, Screen.Queue, Screen.History, Screen.Settings
)

/**
 * Optional integer "tab" query argument shared by every tabbed route. A route opened without
 * "?tab=" gets 0, so navigating to a bare tab route opens its first tab.
 */
private val tabArgument = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 })

/**
 * The app's navigation graph: setup wizard until setup is complete, then the dashboard, with the
 * bottom bar shown on its top-level destinations.
 */
@Composable
fun AppNavigation(setupComplete: Boolean) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Tabbed destinations are registered as "<route>?tab={tab}", so this cuts the pattern back to
    // "<route>" before it is compared with bottomNavItems. It is null while the stack is empty,
    // and then no bar is shown.
    val currentBase = backStackEntry?.destination?.route?.substringBefore("?")
    Scaffold(
        bottomBar = {
            if (bottomNavItems.any { it.route == currentBase }) BottomBar(navController, currentBase)
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // setupComplete picks the root: the first-run wizard or the dashboard.
            NavHost(
                navController = navController,
                startDestination = if (setupComplete) Screen.Dashboard.route else Screen.SetupWizard.route
            ) {
                composable(Screen.Dashboard.route) { DashboardRoute(navController)(this, it) }
                // These patterns differ from the bare routes in bottomNavItems only by the tab
                // query, which is why currentBase drops everything from "?" onward.
                composable("${Screen.Setup.route}?tab={tab}", tabArgument) { FlowListRoute(navController)(this, it) }
                composable("${Screen.Queue.route}?tab={tab}", tabArgument) { QueueRoute(navController)(this, it) }
                composable("${Screen.Settings.route}?tab={tab}", tabArgument) { SettingsDestination(navController)(this, it) }
                composable("${Screen.OtpScreen.route}?tab={tab}", tabArgument) { OtpRoute(navController)(this, it) }
                composable("${Screen.History.route}?tab={tab}", tabArgument) { HistoryRoute(navController)(this, it) }
                composable(Screen.JobDetail.route) { JobDetailRoute(navController)(this, it) }
                composable(Screen.FlowEdit.route) { FlowEditDestination(navController)(this, it) }
                composable(Screen.TestMode.route) { TestDestination(navController)(this, it) }
                composable(Screen.ScheduleList.route) { ScheduleListDestination(navController)(this, it) }
                // The new-schedule route can take a flow id to prefill. When the query is omitted
                // it falls back to its declared default.
                composable(
                    "schedule_edit/new?prefillFlowId={prefillFlowId}",
                    listOf(navArgument("prefillFlowId") { type = NavType.StringType; defaultValue = "" })
                ) { NewScheduleRoute(navController)(this, it) }
                composable(Screen.ScheduleEdit.route) { ScheduleEditWithIdRoute(navController)(this, it) }
                // ruleId is a Long argument with no default, so every navigation to this route has
                // to supply it.
                composable(
                    Screen.SmsForwarderEdit.route,
                    listOf(navArgument("ruleId") { type = NavType.LongType })
                ) { SmsForwarderEditRoute(navController)(this, it) }
                composable(Screen.WebhookScreen.route) { WebhookRoute(navController)(this, it) }
                composable(Screen.SetupWizard.route) { SetupWizardDestination(navController)(this, it) }
                composable(Screen.Registration.route) { RegistrationDestination(navController)(this, it) }
            }
        }
    }
}

/** Same rule as the dashboard's own navigation: the dashboard stays the only entry below a tab. */
@Composable
private fun BottomBar(navController: NavHostController, currentBase: String?) {
    NavigationBar {
        bottomNavItems.forEach { item ->
            NavigationBarItem(
                selected = item.route == currentBase,
                onClick = {
                    if (item == Screen.Dashboard) {
                        // Returns to the dashboard entry already on the stack instead of pushing
                        // another one. If no dashboard entry is on the stack, nothing is popped.
                        navController.popBackStack(Screen.Dashboard.route, inclusive = false)
                    } else {
                        // Everything above the dashboard is cleared before the tab is pushed, so
                        // any number of tab switches leaves the stack as dashboard plus one tab.
                        // launchSingleTop stops a second tap on the open tab from stacking a
                        // duplicate.
                        navController.navigate(item.route) {
                            popUpTo(Screen.Dashboard.route) { inclusive = false }
                            launchSingleTop = true
                        }
                    }
                },
                icon = { item.icon?.let { Icon(it, contentDescription = item.label) } },
                label = { Text(item.label, maxLines = 1, style = MaterialTheme.typography.labelSmall) }
            )
        }
    }
}
