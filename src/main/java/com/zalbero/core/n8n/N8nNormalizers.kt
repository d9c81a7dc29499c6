package com.zalbero.core.n8n

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Normalizers shared by the repository, the request builder and the response parser. Each one is
 * idempotent, because values are normalized once by the caller and again by the builder, and a
 * blank input stays blank.
 */
object N8nNormalizers {

    /** Width a purely numeric betting account is left-padded to with zeros. */
    private const val BETTING_ACCOUNT_WIDTH = 9

    /**
     * Local significant digits of a Somali number: non-digits are dropped, then any leading "00",
     * "252" country code and trunk "0" are removed until none is left. "+252 61 234 5678",
     * "00252612345678" and "0612345678" all give "612345678", which provider records written in
     * either form contain.
     */
    fun normalizeSomaliPhone(phone: String): String {
        var digits = phone.filter { it.isDigit() }
        while (true) {
            digits = when {
                digits.startsWith("00") -> digits.removePrefix("00")
                digits.startsWith("252") && digits.length > 3 -> digits.removePrefix("252")
                digits.startsWith("0") && digits.length > 1 -> digits.removePrefix("0")
                else -> return digits
            }
        }
    }

    /**
     * Trims a betting account; a purely numeric account shorter than [BETTING_ACCOUNT_WIDTH] is
     * left-padded with zeros, so "1234" and "000001234" name the same player.
     */
    fun padBettingAccount(account: String): String {
        val trimmed = account.trim()
        if (trimmed.isEmpty() || !trimmed.all { it.isDigit() }) return trimmed
        return trimmed.padStart(BETTING_ACCOUNT_WIDTH, '0')
    }

    /** Current time as ISO-8601 UTC with milliseconds, e.g. "2025-01-31T08:15:00.000Z". */
    fun isoTimestampNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}
