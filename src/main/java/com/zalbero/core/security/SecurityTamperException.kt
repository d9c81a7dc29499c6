/*
 * Security exception carrying the threat list, joined with commas into its message text.
 */
package com.zalbero.core.security

class SecurityTamperException(
    val threats: List<String>
) : SecurityException("Blocked insecure execution environment: ${threats.joinToString(", ")}")
