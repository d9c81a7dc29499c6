/*
 * Pairs each n8n destination with the string used for it on the wire, and parses incoming strings
 * back into destinations.
 */
package com.zalbero.core.n8n

/** Destinos n8n con su valor de transmisión. */
enum class N8nTarget(val wireValue: String) {
    USER_CHECK("user_check"),
    TRANSACTION("transaction"),
    WITHDRAWAL("withdrawal"),
    DEVICE_CHECK("device_check"),
    BALANCE("balance"),
    BETTING_USER_CHECK("betting_user_check"),
    BETTING_DEPOSIT("betting_deposit"),
    BETTING_WITHDRAWAL("betting_withdrawal");

    companion object {
        fun fromWire(value: String?): N8nTarget? {
            // Trims the input and ignores case, so " Balance " gives BALANCE; null, blank or
            // unknown input returns null.
            return entries.firstOrNull { it.wireValue.equals(value?.trim(), ignoreCase = true) }
        }
    }
}
