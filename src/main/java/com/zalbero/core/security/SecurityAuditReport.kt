/*
 * Immutable result of one security check: verdict, threat list, user-CA count, proxy flag, check
 * time.
 */
package com.zalbero.core.security

data class SecurityAuditReport(
    val isSecure: Boolean,
    val threats: List<String>,
    val mitmUserCaCount: Int,
    val localProxyDetected: Boolean = false,
    val checkedAtMs: Long = System.currentTimeMillis()
)
