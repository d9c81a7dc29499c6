package com.zalbero.data

import com.zalbero.core.data.AppDatabase

/**
 * Test-only: AppDatabase keeps its singleton in a static field, which outlives Robolectric's
 * per-test app and database files. Clear it before a test so getInstance opens the current
 * test's database. Call before building anything that injects a DAO.
 */
fun resetAppDatabase() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}
