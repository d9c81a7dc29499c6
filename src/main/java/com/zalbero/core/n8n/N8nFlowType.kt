/*
 * Lists each flow with its timeout in seconds and two flags; in every entry, isMoneyMoving true
 * comes with allowPostConnectResetRetry false, and false with true.
 */
package com.zalbero.core.n8n

enum class N8nFlowType(
    val timeoutSeconds: Long,
    val isMoneyMoving: Boolean,
    val allowPostConnectResetRetry: Boolean,
) {

    /**
     * Non-money-moving flows take 15 to 90 seconds, with the deposit lookup given the longest.
     */
    MOBILE_ACCOUNT_CHECK(timeoutSeconds = 30L, isMoneyMoving = false, allowPostConnectResetRetry = true),
    BETTING_DEVICE_CHECK(timeoutSeconds = 25L, isMoneyMoving = false, allowPostConnectResetRetry = true),
    BETTING_BALANCE(timeoutSeconds = 25L, isMoneyMoving = false, allowPostConnectResetRetry = true),

    BETTING_ACCOUNT_CHECK(timeoutSeconds = 15L, isMoneyMoving = false, allowPostConnectResetRetry = true),
    MOBILE_DEPOSIT_LOOKUP(timeoutSeconds = 90L, isMoneyMoving = false, allowPostConnectResetRetry = true),
    BETTING_DEPOSIT(timeoutSeconds = 90L, isMoneyMoving = true, allowPostConnectResetRetry = false),
    MOBILE_WITHDRAWAL_CHECK(timeoutSeconds = 30L, isMoneyMoving = false, allowPostConnectResetRetry = true),
    MOBILE_WITHDRAWAL(timeoutSeconds = 90L, isMoneyMoving = true, allowPostConnectResetRetry = false),
    /**
     * This money-moving flow gets 30 seconds, a third of the 90 given to the other two.
     */
    BETTING_WITHDRAWAL(timeoutSeconds = 30L, isMoneyMoving = true, allowPostConnectResetRetry = false),
}
