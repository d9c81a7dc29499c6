package com.zalbero

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * App entry point.
 *
 * [HiltAndroidApp] triggers Hilt's code generation at the application level,
 * creating the application-level DI component.
 *
 * [Configuration.Provider] is implemented so WorkManager uses the Hilt-aware
 * worker factory.
 */
@HiltAndroidApp
class MyApplication : Hilt_MyApplication(), Configuration.Provider {

    /**
     * Hilt's worker factory — supplies @HiltWorker-annotated workers with their
     * dependencies. Populated automatically by Hilt-generated code once the
     * application is instantiated.
     */
    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    /**
     * WorkManager reads this on first use. It depends on workerFactory already being injected,
     * because reading an uninitialized lateinit property throws.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
}
