package com.zalbero.core.ussd

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Classifies a USSD/SMS response by the flow's comma-separated keywords (case-insensitive contains).
 */
@Singleton
class KeywordDetector @Inject constructor() {

    /**
     * Failure keywords are checked first, so "Transfer not successful" with success "successful" and
     * failure "not successful" is FAILED. Blank keywords never match. No match gives UNKNOWN.
     */
    fun detect(response: String, success: String, failure: String): DetectionResult = when {
        matches(response, failure) -> DetectionResult.FAILED
        matches(response, success) -> DetectionResult.SUCCESS
        else                       -> DetectionResult.UNKNOWN
    }

    private fun matches(response: String, keywords: String): Boolean =
        keywords.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .any { response.contains(it, ignoreCase = true) }
}
