package com.zalbero.data

import androidx.core.content.FileProvider
import com.zalbero.core.data.AppDatabase

/**
 * Test-only: AppDatabase keeps its singleton in a static field, which outlives Robolectric's
 * per-test app and database files. Clear it before a test so getInstance opens the current
 * test's database. Call before building anything that injects a DAO.
 */
fun resetAppDatabase() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/**
 * Test-only: FileProvider caches each authority's roots (cacheDir and so on) in a static map, so a
 * later test's files, under a new app directory, would match no root. Clear it before sharing.
 */
fun resetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
