package com.zalbero

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zalbero.core.security.SecureStorage
import com.zalbero.features.webhook.AamapayTaskSync
import com.zalbero.features.webhook.TaskPollingWorker
import com.zalbero.ui.navigation.AppNavigation
import com.zalbero.ui.theme.AamapayTheme
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The only launcher activity. Hosts the Compose navigation graph; the theme follows the
 * dark-mode setting. On start it picks up any tasks the gateway holds for this device and keeps
 * the periodic task poll scheduled.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var secureStorage: SecureStorage

    @Inject
    lateinit var taskSync: AamapayTaskSync

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val darkTheme by secureStorage.darkModeFlow.collectAsState()
            AamapayTheme(darkTheme = darkTheme) {
                AppNavigation(setupComplete = secureStorage.isSetupComplete)
            }
        }
        lifecycleScope.launch(Dispatchers.IO) { taskSync.fetchAndExecutePendingTasks() }
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "task_polling", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<TaskPollingWorker>(15, TimeUnit.MINUTES).build()
        )
    }
}
