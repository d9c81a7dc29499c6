/*
 * Keeps an in-memory trigger list mirrored to shared preferences. The list is read once at
 * construction. record prepends an entry, trims the list and rewrites the whole list as JSON, and
 * clearAll empties both copies. Both writers are synchronized, so concurrent calls cannot
 * interleave their read-modify-write.
 */
package com.zalbero.core.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.zalbero.core.data.entities.SuspectedTrigger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps the most recent [SuspectedTrigger] entries (newest first, at most 100)
 * persisted as JSON in shared preferences.
 */
@Singleton
class SuspectedTriggerRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("aamapay_suspected_triggers", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * load() runs during construction, so prefs and json must be declared above this line or load
     * would use them uninitialised.
     */
    private val _triggers = MutableStateFlow(load())
    val triggers: StateFlow<List<SuspectedTrigger>> = _triggers.asStateFlow()

    private fun load(): List<SuspectedTrigger> {
        val raw = prefs.getString("triggers_json", null) ?: return emptyList()
        // Corrupt or incompatible stored JSON yields an empty list instead of failing
        // construction, and the next record overwrites it.
        return try { json.decodeFromString(ListSerializer(SuspectedTrigger.serializer()), raw) }
        catch (_: Exception) { emptyList() }
    }

    @Synchronized
    fun record(
        source: String,
        reason: String,
        description: String,
        rawPayload: String
    ) {
        val newItem = SuspectedTrigger(
            source = source,
            reason = reason,
            description = description,
            rawPayload = rawPayload
        )
        // Example: with 100 stored entries, prepending gives 101, and take drops the oldest to
        // leave 100.
        val updated = (listOf(newItem) + _triggers.value).take(100)
        _triggers.value = updated
        // Memory is updated before persisting, so if encoding fails, observers still see the new
        // entry while storage keeps the old list.
        try {
            prefs.edit()
                .putString("triggers_json", json.encodeToString(ListSerializer(SuspectedTrigger.serializer()), updated))
                .apply()
        } catch (_: Exception) {}
    }

    @Synchronized
    fun clearAll() {
        _triggers.value = emptyList()
        prefs.edit().remove("triggers_json").apply()
    }
}
