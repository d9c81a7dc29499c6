/*
 * Shows the detail screen for the job named by the "jobId" argument. The id falls back to an empty
 * string when the argument is absent, and back pops a single entry.
 */
package com.zalbero.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalbero.features.history.JobDetailScreen

// ── Drill-down screens ────────────────────────────────────────────────────────
internal class JobDetailRoute(private val navController: NavHostController) {
    @Composable
    internal operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        val jobId = back.arguments?.getString("jobId") ?: ""
        // Keying remember on the controller keeps the same lambda across recompositions.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        JobDetailScreen(jobId = jobId, onBack = onBack)
    }
}
