package com.zalbero.sms

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalbero.MyApplication
import com.zalbero.data.resetAppDatabase

/**
 * Per test: a fresh database and a WorkManager bound to this test's app, with the app's own worker
 * factory (HiltWorkerFactory); both are JVM-wide singletons that would otherwise outlive the test.
 */
internal fun freshDatabaseAndWorkManager(app: MyApplication) {
    resetAppDatabase()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setWorkerFactory(app.workerFactory).setExecutor(SynchronousExecutor()).build()
    )
}
