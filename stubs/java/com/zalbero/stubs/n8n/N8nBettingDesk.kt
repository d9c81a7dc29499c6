/*
 * TEST STAND-IN (not app code) for the betting provider's cashdesk that the n8n betting webhook
 * fronts. N8nStandIn hands it each opened request on /betting; it answers from its own state in
 * the field names the app's N8nResponseParser reads:
 * device_check (device registration by device_id, session tokens and cookies), balance (by session
 * token), betting_user_check (players by user_account), betting_deposit (player credited from the
 * cashdesk) and betting_withdrawal (one-shot withdrawal codes paid out at the cashdesk).
 */
package com.zalbero.stubs.n8n

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class N8nBettingDesk {

    /** A player account at the provider, keyed by its user_account as the provider lists it. */
    class Player(val id: Long, val name: String, val token: String, @Volatile var balance: Double)

    private class WithdrawalCode(val account: String, val sum: Double)

    private val seq = AtomicLong(System.currentTimeMillis() % 1_000_000 * 1_000)

    /** Devices (device_id) allowed to log in to the cashdesk. */
    private val registeredDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Activation code → device that asked to be registered with it. */
    private val pendingActivations = ConcurrentHashMap<String, String>()
    /** Session tokens the cashdesk has issued at device_check. */
    val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val players = ConcurrentHashMap<String, Player>()
    private val withdrawalCodes = ConcurrentHashMap<String, WithdrawalCode>()

    val cashdeskId = "CD" + seq.incrementAndGet()
    @Volatile var cashdeskBalance = 1_000.0
    private val prepaidBalance = 250.0

    // ── Provider side ──────────────────────────────────────────────────────

    /** Registers the device that asked with [code] (as the operator does); false if none did. */
    fun activate(code: String): Boolean = pendingActivations.remove(code)?.let { registeredDevices.add(it) } ?: false

    fun addPlayer(account: String, name: String, balance: Double = 0.0): Player =
        Player(seq.incrementAndGet(), name, "ptk_" + UUID.randomUUID().toString().take(8), balance).also { players[account] = it }

    /** The player asks to withdraw [sum]: it is held from their balance under a new code, returned. */
    @Synchronized
    fun addWithdrawalCode(account: String, sum: Double): String {
        val p = players.getValue(account)
        require(sum <= p.balance) { "Insufficient player balance" }
        p.balance -= sum
        return ("W" + seq.incrementAndGet()).also { withdrawalCodes[it] = WithdrawalCode(account, sum) }
    }

    // ── Webhook side ───────────────────────────────────────────────────────

    /** Answers one betting request: HTTP status and JSON body. */
    @Synchronized
    fun answer(target: String, request: JSONObject): Pair<Int, String> {
        val reply = when (target) {
            "device_check" -> deviceCheck(request)
            "balance" -> balance(request)
            "betting_user_check" -> userCheck(request)
            "betting_deposit" -> deposit(request)
            "betting_withdrawal" -> withdrawal(request)
            else -> return 404 to JSONObject().put("Success", false).put("Message", "Unknown target $target").toString()
        }
        return 200 to reply.toString()
    }

    private fun deviceCheck(r: JSONObject): JSONObject {
        val deviceId = r.str("device_id")
        if (deviceId !in registeredDevices) {
            // The provider derives the activation code from the device's hash code.
            val code = r.str("betting_hash_code").takeLast(4)
            if (deviceId.isNotBlank() && code.isNotBlank()) pendingActivations[code] = deviceId
            return JSONObject().put("State", 0).put("Success", false)
                .put("Message", "Access denied: device not registered").put("ActivationCode", code)
        }
        val token = "stk_" + UUID.randomUUID().toString().replace("-", "")
        sessions += token
        return balanceReply().put("Message", "Authenticated").put("cashdesk_id", cashdeskId)
            .put("session_token", token)
            .put("session_cookies", JSONObject().put("PHPSESSID", UUID.randomUUID().toString().take(12)).put("cashdesk", cashdeskId))
    }

    private fun balance(r: JSONObject): JSONObject =
        if (r.str("session_token") in sessions) balanceReply()
        else JSONObject().put("State", 0).put("Success", false).put("Message", "Access denied")

    private fun userCheck(r: JSONObject): JSONObject {
        val p = players[r.str("user_account")]
            ?: return JSONObject().put("Success", false).put("Message", "User not found")
        return JSONObject().put("Success", true).put("User", JSONObject().put("Id", p.id).put("Name", p.name).put("Token", p.token))
    }

    private fun deposit(r: JSONObject): JSONObject {
        val p = players[r.str("user_account")]
        val sum = r.optDouble("amount", 0.0)
        val refusal = when {
            p == null -> "User not found"
            sum <= 0 -> "Invalid amount"
            sum > cashdeskBalance -> "Insufficient cashdesk balance"
            else -> null
        }
        if (refusal != null || p == null) return JSONObject().put("Success", false).put("Message", refusal)
        p.balance += sum
        cashdeskBalance -= sum
        return operation(sum, p.id).put("Message", "Operation completed")
    }

    private fun withdrawal(r: JSONObject): JSONObject {
        // A code is paid out once: it is gone after the first use.
        val w = withdrawalCodes.remove(r.str("withdrawal_code"))
            ?: return JSONObject().put("Success", false).put("Message", "Withdrawal code not found or already used")
        val p = players.getValue(w.account)
        cashdeskBalance += w.sum
        return operation(-w.sum, p.id).put("Name", p.name).put("Message", "Withdrawal paid")
    }

    private fun operation(sum: Double, userId: Long): JSONObject {
        val n = seq.incrementAndGet()
        return balanceReply().put("Operation", JSONObject().put("Sum", sum).put("OperationId", "OP$n").put("UserId", userId))
            .put("TransactionId", "TX$n")
    }

    private fun balanceReply() = JSONObject().put("State", 1).put("Success", true)
        .put("Balance", cashdeskBalance).put("PrepaidBalance", prepaidBalance)

    private fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key).trim()
}
