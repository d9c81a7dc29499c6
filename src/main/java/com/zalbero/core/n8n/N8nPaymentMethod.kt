/*
 * Pairs each payment method with its wire string; fromWire ignores case and surrounding spaces and
 * defaults to MOBILE_MONEY.
 */
package com.zalbero.core.n8n

enum class N8nPaymentMethod(val wireValue: String) {
    MOBILE_MONEY("mobile_money"),
    BETTING_APP("betting_app");

    companion object {
        fun fromWire(value: String?): N8nPaymentMethod =
            entries.firstOrNull { it.wireValue.equals(value?.trim(), ignoreCase = true) } ?: MOBILE_MONEY
    }
}
