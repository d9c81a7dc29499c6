/*
 * Shows the SMS forwarding rule editor for the rule id in the entry's arguments and pops the back
 * stack the same way whether the user leaves or saves.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.smsforwarder.SmsForwarderEditScreen

internal class SmsForwarderEditRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        back:  NavBackStackEntry
    ) {
        // Without arguments or a ruleId key the id is 0L.
        val ruleId = back.arguments?.getLong("ruleId") ?: 0L
        SmsForwarderEditScreen(
            ruleId = ruleId,
            onBack = { navController.popBackStack() },
            onSaved = { navController.popBackStack() }
        )
    }
}
