/*
 * Steps a first-run wizard through runtime permissions, the accessibility service and battery
 * optimisation, showing one card per WizardStep. SetupWizardScreen holds the step index and a
 * recheck counter. Every lifecycle resume and every permission-dialog result bumps the counter,
 * which makes isStepGranted run again for the current step. A granted step shows a button that
 * advances; an ungranted one shows a request button plus Skip. requestStep either launches the
 * runtime permission dialog or opens the matching system settings screen. The last step marks
 * setup complete in the view model and then calls onComplete.
 */
package com.zalbero.ui.setup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zalbero.R
import com.zalbero.accessibility.UssdAccessibilityService
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.components.liquidGlassScreenBrush

/** The wizard's steps, in order. */
private enum class WizardStep { WELCOME, CALL, NOTIFICATIONS, ACCESSIBILITY, BATTERY, DONE }

/**
 * First-run setup: asks for each permission the USSD engine needs. Each step's state is checked
 * again whenever the screen resumes (the user may grant it in system settings).
 */
@Composable
fun SetupWizardScreen(onComplete: () -> Unit, viewModel: SetupViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Index into WizardStep.entries. It is only incremented, and DONE has no advancing button, so
    // it stays within 0..5.
    var stepIndex by remember { mutableIntStateOf(0) }
    // The value itself is never read. It exists as a key that forces the granted check to run
    // again.
    var recheck by remember { mutableIntStateOf(0) }
    // The observer is registered on entering composition. The effect's result is its dispose
    // handler, which runs when the lifecycle owner changes or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) recheck++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        PermissionsStepObserverDisposable(lifecycleOwner, observer)
    }
    // The callback ignores the granted flag and only triggers a recheck, so the step's state
    // always comes from checkSelfPermission.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { recheck++ }
    val step = WizardStep.entries[stepIndex]
    // Recomputed only when the step or recheck changes. A change made in system settings is seen
    // on return because ON_RESUME bumps recheck.
    val granted = remember(step, recheck) { isStepGranted(context, step) }

    Column(
        Modifier.fillMaxSize().background(liquidGlassScreenBrush()).padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        LiquidGlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp)) {
                Text(stringResource(step.title()), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(step.description()))
                // The accessibility warning stays visible until the service is found enabled.
                if (step == WizardStep.ACCESSIBILITY && !granted) {
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.wizard_accessibility_warning), color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    when {
                        // Setup completion is saved before onComplete navigates away.
                        step == WizardStep.DONE -> Button(onClick = {
                            viewModel.markSetupComplete()
                            onComplete()
                        }) { Text(stringResource(R.string.btn_done)) }
                        // Welcome and any granted step advance. The welcome check here also picks
                        // the Start label instead of Next.
                        step == WizardStep.WELCOME || granted -> Button(onClick = { stepIndex++ }) {
                            Text(stringResource(if (step == WizardStep.WELCOME) R.string.btn_start else R.string.btn_next))
                        }
                        else -> {
                            // Pressing the request button does not advance. The step turns to Next
                            // only after a recheck finds the permission or setting in place.
                            Button(onClick = { requestStep(context, step) { permissionLauncher.launch(it) } }) {
                                Text(stringResource(step.action()))
                            }
                            // Skip advances without the permission, and the wizard never returns
                            // to that step.
                            TextButton(onClick = { stepIndex++ }) { Text(stringResource(R.string.btn_skip)) }
                        }
                    }
                }
            }
        }
    }
}

private fun WizardStep.title() = when (this) {
    WizardStep.WELCOME -> R.string.wizard_welcome_title
    WizardStep.CALL -> R.string.wizard_call_title
    WizardStep.NOTIFICATIONS -> R.string.wizard_notification_title
    WizardStep.ACCESSIBILITY -> R.string.wizard_accessibility_title
    WizardStep.BATTERY -> R.string.wizard_battery_title
    WizardStep.DONE -> R.string.wizard_done_title
}

private fun WizardStep.description() = when (this) {
    WizardStep.WELCOME -> R.string.wizard_welcome_subtitle
    WizardStep.CALL -> R.string.wizard_call_desc
    WizardStep.NOTIFICATIONS -> R.string.wizard_notification_desc
    WizardStep.ACCESSIBILITY -> R.string.wizard_accessibility_desc
    WizardStep.BATTERY -> R.string.wizard_battery_desc
    WizardStep.DONE -> R.string.wizard_done_subtitle
}

/**
 * Only accessibility and battery have their own labels. Every other step uses the generic grant
 * label.
 */
private fun WizardStep.action() = when (this) {
    WizardStep.ACCESSIBILITY -> R.string.btn_enable_accessibility
    WizardStep.BATTERY -> R.string.btn_open_settings
    else -> R.string.btn_grant_permission
}

/**
 * Welcome, Done and any other step without a check count as granted.
 */
private fun isStepGranted(context: Context, step: WizardStep): Boolean = when (step) {
    WizardStep.CALL -> hasPermission(context, Manifest.permission.CALL_PHONE)
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
    // granted.
    WizardStep.NOTIFICATIONS ->
        Build.VERSION.SDK_INT < 33 || hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    WizardStep.ACCESSIBILITY -> {
        // This secure setting lists enabled services as component names. A null value is treated
        // as empty, and the step then counts as not granted. The match looks for
        // "package/fully.qualified.ClassName" of the USSD service.
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        enabled.contains("${context.packageName}/${UssdAccessibilityService::class.java.name}")
    }
    // Granted once the app is exempt from battery optimisation.
    WizardStep.BATTERY ->
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
    else -> true
}

private fun hasPermission(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

private fun requestStep(context: Context, step: WizardStep, requestPermission: (String) -> Unit) {
    when (step) {
        WizardStep.CALL -> requestPermission(Manifest.permission.CALL_PHONE)
        // Only reached while the step is ungranted, which never happens below API 33 for this
        // step.
        WizardStep.NOTIFICATIONS -> requestPermission(Manifest.permission.POST_NOTIFICATIONS)
        // Settings screens return no result to the app, so the change is picked up by the
        // ON_RESUME recheck when the user comes back.
        WizardStep.ACCESSIBILITY -> context.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // This request screen takes the app as a "package:" URI so the system can ask about this
        // one package.
        WizardStep.BATTERY -> context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        else -> Unit
    }
}
