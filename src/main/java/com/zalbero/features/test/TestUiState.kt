package com.zalbero.features.test

/**
 * Screen state for one dry-run test; replaced whole on each change.
 */
data class TestUiState(
    val isRunning: Boolean = false,
    /** Live USSD dialog monitor lines — appended in real-time */
    val logLines: List<String> = emptyList(),
    val selectedFlowId: String = "",
    val number: String = "",
    val amount: String = "",
    val currentJobId: String = ""
)
