package com.zalbero.core.ussd

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Fills `{key}` placeholders ({number}, {amount}, {pin}, {reference}...) and masks the PIN in logs.
 */
@Singleton
class PlaceholderEngine @Inject constructor() {

    /**
     * Replaces each `{key}` whose key is in [values] (case-insensitive, so `{Number}` counts, as the
     * test screen reads it). Unknown placeholders are left as written.
     */
    fun fill(template: String, values: Map<String, String>): String {
        val byKey = values.mapKeys { it.key.lowercase() }
        return PLACEHOLDER.replace(template) { m -> byKey[m.groupValues[1].lowercase()] ?: m.value }
    }

    /** Every occurrence of a non-blank [pin] becomes `****`, the same rule as the stored step logs. */
    fun maskPin(text: String, pin: String): String =
        if (pin.isNotBlank()) text.replace(pin, "****") else text

    private companion object {
        val PLACEHOLDER = Regex("""\{([A-Za-z0-9_]+)\}""")
    }
}
