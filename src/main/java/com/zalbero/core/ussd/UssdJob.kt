package com.zalbero.core.ussd

/**
 * One USSD run as the engine executes it, built by [FlowRunner] from a flow template.
 *
 * @property ussdTemplate     Dial template with `{key}` placeholders, e.g. `*712*{number}*{amount}#`.
 * @property replySteps       Replies typed into the USSD dialog one after another (placeholders allowed).
 * @property placeholders     Values for the placeholders (number, amount, reference...); a stored PIN
 *                            is added by the engine.
 * @property successKeywords  Comma-separated keywords that mark a success response.
 * @property failureKeywords  Comma-separated keywords that mark a failure response.
 * @property subscriptionId   SIM subscription to dial on, -1 for the default one.
 * @property dryRun           Only log what would be dialed and typed.
 * @property stepByStep       Pause after each intermediate step until the user continues.
 */
data class UssdJob(
    val jobId: String,
    val flowName: String,
    val ussdTemplate: String,
    val replySteps: List<String>,
    val placeholders: Map<String, String>,
    val successKeywords: String,
    val failureKeywords: String,
    val timeoutSeconds: Int,
    val retryCount: Int,
    val subscriptionId: Int = -1,
    val dryRun: Boolean = false,
    val stepByStep: Boolean = false,
)
