/*
 * Defines each navigation destination as a singleton in a sealed hierarchy, so the set of screens
 * is fixed and can be matched exhaustively. Every destination carries a route string, a display
 * label and an optional icon. The route holds either a plain name or a pattern with a braced
 * placeholder. Companion functions on individual objects build the concrete string for one visit.
 * Five of the six icon-bearing screens add routeWithTab for a tab query argument, and the detail
 * screens fill their placeholder with an id.
 */
package com.zalbero.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icon defaults to null, and every detail, automation and onboarding destination below leaves
 * it unset.
 */
sealed class Screen(
    val route: String,
    val label: String,
    val icon: ImageVector? = null,
) {
    // ── Screens with icons ───────────────────────────────────────────────────
    object Dashboard         : Screen("dashboard", "Dashboard", Icons.Default.Dashboard)
    object Setup             : Screen("setup",     "Flows",     Icons.Default.Tune) {
        /**
         * Appends the tab index as a query argument, for example routeWithTab(2) gives
         * "setup?tab=2", and the default gives "setup?tab=0".
         */
        fun routeWithTab(tab: Int = 0) = "$route?tab=$tab"
    }
    object Queue             : Screen("queue",     "Queue",     Icons.Default.List) {
        fun routeWithTab(tab: Int = 0) = "$route?tab=$tab"
    }
    object Settings          : Screen("settings",  "Settings",  Icons.Default.Settings) {
        fun routeWithTab(tab: Int = 0) = "$route?tab=$tab"
    }

    // ── OTP ──────────────────────────────────────────────────────────────────
    object OtpScreen         : Screen("otp",       "OTP",       Icons.Default.Message) {
        fun routeWithTab(tab: Int = 0) = "$route?tab=$tab"
    }

    // ── History ──────────────────────────────────────────────────────────────
    object History           : Screen("history",   "History",    Icons.Default.History) {
        fun routeWithTab(tab: Int = 0) = "$route?tab=$tab"
    }

    // ── Detail screens ───────────────────────────────────────────────────────
    object JobDetail         : Screen("job_detail/{jobId}", "Job Detail") {
        /**
         * Replaces the {jobId} placeholder of the pattern with the given id, so route("42") yields
         * "job_detail/42".
         */
        fun route(jobId: String) = "job_detail/$jobId"
    }
    object FlowEdit          : Screen("flow_edit/{flowId}", "Edit Flow") {
        fun route(flowId: String = "new") = "flow_edit/$flowId"        // "new" = new flow
    }
    object TestMode          : Screen("test_mode/{flowId}", "Test Mode") {
        fun route(flowId: String = "") = "test_mode/$flowId"
    }
    object ScheduleList      : Screen("schedule_list",       "Schedules")
    object ScheduleEdit      : Screen("schedule_edit/{scheduleId}", "Edit Schedule") {
        fun route(scheduleId: String = "new") = "schedule_edit/$scheduleId"
        /**
         * Always targets the "new" schedule and adds the flow id as a query argument, for example
         * routeWithFlow("f1") gives "schedule_edit/new?prefillFlowId=f1".
         */
        fun routeWithFlow(flowId: String) = "schedule_edit/new?prefillFlowId=$flowId"
    }

    // ── Native Automation screens ────────────────────────────────────────────
    object SmsForwarderEdit  : Screen("sms_forwarder_edit/{ruleId}", "SMS Rule") {
        /**
         * Unlike the other ids, which are strings, ruleId is a Long, and the default builds
         * "sms_forwarder_edit/0".
         */
        fun route(ruleId: Long = 0) = "sms_forwarder_edit/$ruleId"
    }
    object WebhookScreen     : Screen("webhook", "Webhook")

    // ── Setup / Onboarding ────────────────────────────────────────────────────
    object SetupWizard       : Screen("setup_wizard", "Setup Wizard")
    object Registration      : Screen("registration", "Register Device")
}
