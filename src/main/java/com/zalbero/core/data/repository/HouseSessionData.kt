/*
 * Holds a persisted house session in a serializable form, where every field except currencyCode
 * has a default: string fields default to empty, and updatedAt defaults to the time of
 * construction. The conversion method rebuilds MobileSetupCredentials, placing the two cookies and
 * the session value inside HouseCredentials.
 */
package com.zalbero.core.data.repository

import com.zalbero.core.n8n.HouseCredentials
import com.zalbero.core.n8n.MobileSetupCredentials
import kotlinx.serialization.Serializable

/** Persisted house session storage. */
@Serializable
data class HouseSessionData(
    val currencyCode: String,
    val cookie1: String = "",
    val cookie2: String = "",
    val evcSession: String = "",
    val setupUsername: String = "",
    val setupPin: String = "",
    val setupPassword: String = "",
    val setupWebhookUrl: String = "",
    val companyNumber: String = "",
    val lastBalance: Double? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** Blank stored values are passed on as null. */
    fun toMobileSetupCredentials(): MobileSetupCredentials {
        // Arguments are passed by position, so their order must match the constructors. isNotBlank
        // also turns whitespace-only values such as " " into null.
        return MobileSetupCredentials(
            HouseCredentials(
                cookie1.takeIf { it.isNotBlank() },
                cookie2.takeIf { it.isNotBlank() },
                evcSession.takeIf { it.isNotBlank() }
            ),
            setupUsername.takeIf { it.isNotBlank() },
            setupPin.takeIf { it.isNotBlank() },
            setupPassword.takeIf { it.isNotBlank() },
            setupWebhookUrl.takeIf { it.isNotBlank() },
            companyNumber.takeIf { it.isNotBlank() }
        )
    }
}
