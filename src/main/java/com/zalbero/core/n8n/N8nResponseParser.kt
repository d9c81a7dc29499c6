/*
 * Turns raw HTTP response bodies from mobile-money and betting endpoints into typed result
 * objects, and picks a matching deposit record from a transaction list. Each parser first strips
 * an optional "[Array: ...]" wrapper and, where one object is expected, takes the first element of
 * a top-level array. It then reads fields through tolerant lookups that try several key spellings
 * in order and accept numbers, numeric strings or booleans. From those fields each parser derives
 * an ok/accepted flag, and it always keeps the raw body on the result. The betting parsers fall
 * back to an empty object when the body does not parse; the mobile ones and the account check let
 * the JSON parse exception reach the caller.
 */
package com.zalbero.core.n8n

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object N8nResponseParser {

    /**
     * Active only when the result code is exactly 2001 and ReceiverInfo.STATUS equals ACTIVE in
     * any case. A missing code reads as 0, and a missing ReceiverInfo leaves status, name and
     * account id empty. Either one makes ok false.
     */
    fun parseMobileAccountCheck(rawBody: String): MobileAccountCheckResult {
        val root = JSONObject(unwrapSingleJson(rawBody))
        val resultCode = optIntAny(root, "resultCode", "ResultCode", "result_code") ?: 0
        val receiver = optObjectAny(root, "ReceiverInfo", "receiverInfo", "receiver_info")
        val status = receiver?.let { r -> optStringAny(r, "STATUS", "status") }.orEmpty()
        val name = receiver?.let { r -> optStringAny(r, "NAME", "name") }.orEmpty()
        val accountId = receiver?.let { r -> optStringAny(r, "ACCOUNTID", "accountId", "account_id") }.orEmpty()
        val active = resultCode == 2001 && status.equals("ACTIVE", ignoreCase = true)
        return MobileAccountCheckResult(
            ok = active,
            resultCode = resultCode,
            status = status,
            accountId = accountId,
            userName = name,
            rawJson = rawBody,
        )
    }

    /**
     * Accepts a bare array, an object holding a "data" or "items" array (checked in that order),
     * or anything else as an empty list. A body starting with "[" that is not valid JSON throws
     * from JSONArray.
     */
    fun parseMobileTransactionRecords(rawBody: String): List<MobileTransactionRecord> {
        val body = unwrapN8nArrayWrapper(rawBody).trim()
        val array = when {
            body.startsWith("[") -> JSONArray(body)
            body.startsWith("{") -> JSONObject(body).let { obj ->
                obj.optJSONArray("data")
                    ?: obj.optJSONArray("items")
                    ?: JSONArray()
            }
            else -> JSONArray()
        }
        return buildList {
            for (i in 0 until array.length()) {
                // Array entries that are not objects are skipped silently, and so are entries with
                // no parseable credit.
                val item = array.optJSONObject(i) ?: continue
                val credit = optDoubleAny(item, "CREDIT", "credit", "amount") ?: continue
                val transactionId = optStringAny(item, "TRANSACTIONID", "transactionid", "transaction_id").orEmpty()
                val transferId = optStringAny(item, "TRANSFERID", "transferid", "transfer_id").orEmpty()
                // A record needs at least one identifier, so that matchMobileDepositRecord can
                // check it against usedIds.
                if (transactionId.isBlank() && transferId.isBlank()) continue
                add(
                    MobileTransactionRecord(
                        transactionId = transactionId,
                        transferId = transferId,
                        credit = credit,
                        transferDate = optStringAny(item, "TRANSFERDATE", "transferDate", "transfer_date").orEmpty(),
                        otherPartyAccount = optStringAny(item, "OTHERPARTYACCOUNT", "otherPartyAccount", "other_party_account").orEmpty(),
                        description = optStringAny(item, "DESCRIPTION", "description").orEmpty(),
                        transferStatus = optStringAny(item, "TRANSFERSTATUS", "transferStatus", "transfer_status").orEmpty(),
                        balance = optDoubleAny(item, "BALANCE", "balance"),
                    )
                )
            }
        }
    }

    /**
     * Returns the first record, in list order, whose credit is within 0.001 of expectedAmount,
     * whose ids are not in usedIds, and whose otherPartyAccount contains the normalized phone.
     * Otherwise it returns null.
     */
    fun matchMobileDepositRecord(
        records: List<MobileTransactionRecord>,
        expectedAmount: Double,
        expectedPhone: String,
        usedIds: Set<String>,
    ): MobileTransactionRecord? {
        val phone = N8nNormalizers.normalizeSomaliPhone(expectedPhone)
        val candidates = records.filter { record ->
            val amountMatch = abs(record.credit - expectedAmount) <= 0.001
            // A blank id is never looked up, so an empty string in usedIds cannot exclude records
            // that lack one of the two ids.
            val idUsed = (record.transactionId.isNotBlank() && record.transactionId in usedIds) ||
                (record.transferId.isNotBlank() && record.transferId in usedIds)
            amountMatch && !idUsed
        }
        // A blank normalized phone would be contained in every account string, so it is rejected
        // here instead of matching the first candidate.
        if (candidates.isEmpty() || phone.isBlank()) return null
        return candidates.firstOrNull { record ->
            record.otherPartyAccount.contains(phone)
        }
    }

    fun parseMobileWithdrawal(rawBody: String): MobileWithdrawalResult {
        val root = JSONObject(unwrapSingleJson(rawBody))
        // Fields may sit at the top level or under "data"; the top level is tried first for both
        // the result code and transferInfo.
        val data = optObjectAny(root, "data") ?: root
        val resultCode = optIntAny(root, "resultCode", "ResultCode")
            ?: optIntAny(data, "resultCode", "ResultCode")
            ?: 0
        val transferInfo = optObjectAny(root, "transferInfo", "TransferInfo")
            ?: optObjectAny(data, "transferInfo", "TransferInfo")
        val transferId = transferInfo?.let { ti ->
            optStringAny(ti, "Transfer-Id", "transferId", "transfer_id", "TRANSFERID")
        }.orEmpty()
        val transferCode = transferInfo?.let { ti ->
            optStringAny(ti, "Transfer-Code", "transferCode", "transfer_code")
        }.orEmpty()
        val transferDate = transferInfo?.let { ti ->
            optStringAny(ti, "Transaction-Date", "transferDate", "transfer_date")
        }.orEmpty()
        val transferStatus = transferInfo?.let { ti ->
            optStringAny(ti, "Transfer-Status", "transferStatus", "transfer_status")
        }.orEmpty()
        val replyMessage = optStringAny(root, "replyMessage", "ReplyMessage", "message").orEmpty()
        val currentBalance = transferInfo?.let { ti ->
            optDoubleAny(ti, "CurrentBalance", "currentBalance", "balance")
        }
        // Trimmed and lowercased before lookup, so " Completed " matches the "completed" entry.
        val successStatus = transferStatus.trim().lowercase() in SUCCESS_TRANSFER_STATUSES
        // Because && binds tighter than ||, a 2001 code alone is enough. Without it, both a
        // non-blank transfer id and a listed status are needed; for example, code 0 with id "T1"
        // and status "paid" gives ok true.
        val success = resultCode == 2001 ||
            transferId.isNotBlank() && successStatus
        return MobileWithdrawalResult(
            ok = success,
            resultCode = resultCode,
            transferId = transferId,
            transferCode = transferCode,
            transferDate = transferDate,
            transferStatus = transferStatus,
            replyMessage = replyMessage,
            currentBalance = currentBalance,
            rawJson = rawBody,
        )
    }

    fun parseBettingDeviceCheck(rawBody: String, bettingHashCode: String = ""): BettingDeviceCheckResult {
        // Unparseable bodies become an empty object, so every lookup yields null and the result
        // reports not registered instead of throwing.
        val root = runCatching { JSONObject(unwrapSingleJson(rawBody)) }.getOrNull() ?: JSONObject()
        val state = optIntAny(root, "State", "state")
        val message = optStringAny(root, "Message", "message").orEmpty()
        val status = optStringAny(root, "status", "Status").orEmpty().lowercase()
        val successExplicit = optBooleanAny(
            root,
            "Success",
            "success",
            "ok",
            "authenticated",
            "registered",
            "is_logged_in",
            "isLoggedIn",
        )
        // A State of exactly 0 counts as denied, while a missing State (null) does not.
        val accessDenied = state == 0 ||
            message.contains("access denied", ignoreCase = true) ||
            optBooleanAny(root, "logged_out", "loggedOut") == true

        // Only an explicit false counts here; a missing success flag leaves the decision to status
        // and balance.
        val authFailed = successExplicit == false ||
            status == "failed" ||
            status == "error" ||
            status == "denied" ||
            status == "suspected"

        val balance = optDoubleAny(root, "balance", "Balance")
        val prepaidBalance = optDoubleAny(root, "prepaid_balance", "PrepaidBalance", "prepaidBalance")
        val finGroup = optLongAny(root, "FinGroup", "finGroup", "fin_group")
        // When no cashdesk id string is present, the numeric FinGroup is used in its place, as
        // text.
        val cashdeskId = optStringAny(root, "cashdesk_id", "CashdeskId", "cashdeskId", "betting_cashdesk_id")
            ?: finGroup?.toString()
        val sessionToken = optStringAny(root, "session_token", "sessionToken", "Token", "token")
        val cookiesObject = optObjectAny(root, "session_cookies", "sessionCookies", "cookies")
        // A cookies object is serialized back to JSON text; when there is none, a pre-serialized
        // string field is used.
        val sessionCookies = cookiesObject?.toString()
            ?: optStringAny(root, "session_cookies_json", "sessionCookiesJson")
        // Needs no denial, no failure and at least one positive sign. For example, {"balance":5}
        // registers, {"State":0,"balance":5} does not, and {} does not because nothing positive is
        // present.
        val registered = !accessDenied && !authFailed && (
            balance != null ||
                successExplicit == true ||
                status == "success" ||
                status == "authenticated" ||
                status == "registered"
        )

        // Only for unregistered devices is the code taken from the last four characters of the
        // trimmed hash, so "  abcd12345 " gives "2345". A hash shorter than four characters is
        // returned whole.
        val activationCode = if (!registered && bettingHashCode.isNotBlank()) {
            bettingHashCode.trim().takeLast(4)
        } else {
            ""
        }

        return BettingDeviceCheckResult(
            registered = registered,
            accessDenied = accessDenied,
            balance = balance,
            prepaidBalance = prepaidBalance,
            cashdeskId = cashdeskId,
            finGroup = finGroup,
            state = state,
            activationCode = activationCode,
            sessionToken = sessionToken,
            sessionCookiesJson = sessionCookies,
            message = message.ifBlank {
                // The fallback message is used only when the response carries no non-blank
                // message.
                if (registered) "Authenticated" else "Authentication failed"
            },
            rawJson = rawBody,
        )
    }

    fun parseBettingBalance(rawBody: String): BettingBalanceResult {
        val root = runCatching { JSONObject(unwrapSingleJson(rawBody)) }.getOrNull() ?: JSONObject()
        val state = optIntAny(root, "State", "state")
        val message = optStringAny(root, "Message", "message").orEmpty()
        val successExplicit = optBooleanAny(root, "Success", "success", "ok")
        // Unlike the device check, "unauthorized" text and an explicit is_logged_in false also
        // count as logged out.
        val loggedOut = state == 0 ||
            message.contains("access denied", ignoreCase = true) ||
            message.contains("unauthorized", ignoreCase = true) ||
            optBooleanAny(root, "logged_out", "loggedOut") == true ||
            optBooleanAny(root, "is_logged_in", "isLoggedIn") == false
        val balance = optDoubleAny(root, "balance", "Balance")
        val prepaidBalance = optDoubleAny(root, "prepaid_balance", "PrepaidBalance", "prepaidBalance")
        val sessionToken = optStringAny(root, "session_token", "sessionToken", "Token", "token")
        val cookiesObject = optObjectAny(root, "session_cookies", "sessionCookies", "cookies")
        val cookiesJson = cookiesObject?.toString()
            ?: optStringAny(root, "session_cookies_json", "sessionCookiesJson")
        // An explicit false always fails. Otherwise success needs a balance, or an explicit true
        // even without one.
        val success = !loggedOut && (successExplicit != false) &&
            (balance != null || successExplicit == true)
        return BettingBalanceResult(
            ok = success,
            loggedOut = loggedOut,
            balance = balance ?: 0.0,
            prepaidBalance = prepaidBalance,
            sessionToken = sessionToken,
            sessionCookiesJson = cookiesJson,
            message = message.ifBlank { if (success) "Balance synced" else "Balance unavailable" },
            rawJson = rawBody,
        )
    }

    fun parseBettingAccountCheck(rawBody: String): BettingAccountCheckResult {
        // Not wrapped in runCatching: a body starting with "{" that is not valid JSON throws from
        // here.
        val root = JSONObject(unwrapSingleJson(rawBody))
        val status = optStringAny(root, "status")
        val suspected = status.orEmpty().equals("suspected", ignoreCase = true)
        val success = optBooleanAny(root, "Success", "success") ?: false
        val user = optObjectAny(root, "User", "user")
        // The nested User object is preferred; its id is read before the root-level UserId
        // spellings. Absent everywhere, the id becomes 0, which makes ok false.
        val userId = (user?.let { optLongAny(it, "Id", "id") } ?: optLongAny(root, "UserId", "userid", "user_id")) ?: 0L
        val userName = (user?.let { optStringAny(it, "Name", "name", "UserName") } ?: optStringAny(root, "Name", "name", "UserName")).orEmpty()
        val sessionToken = user?.let { optStringAny(it, "Token", "token") }?.takeIf { it.isNotBlank() }
        // All three conditions are required: not suspected, an explicit success, and a non-zero
        // user id.
        val accountOk = !suspected && success && userId != 0L
        return BettingAccountCheckResult(
            ok = accountOk,
            suspected = suspected,
            userId = userId,
            userName = userName,
            userToken = sessionToken,
            rawJson = rawBody,
        )
    }

    fun parseBettingDeposit(rawBody: String, httpCode: Int, paymentCodeMatched: Boolean): BettingDepositResult {
        val root = runCatching { JSONObject(unwrapSingleJson(rawBody)) }.getOrNull() ?: JSONObject()
        val status = optStringAny(root, "status")
        val suspected = status.orEmpty().equals("suspected", ignoreCase = true)
        val message = optStringAny(root, "Message", "message").orEmpty()
        // Three separate signals mark the payment code invalid: the HTTP code, any occurrence of
        // the digits 908 in the message, or the literal "Status Code: 908" text in the raw body.
        val invalidPaymentCode = httpCode == 908 ||
            message.contains("908") ||
            rawBody.contains("Status Code: 908")
        val success = optBooleanAny(root, "Success", "success", "ok") ?: false
        val messageComplete = message.contains("completed", ignoreCase = true)
        val operation = optObjectAny(root, "Operation", "operation")
        // The sign is dropped, so an Operation.Sum of -25.0 is reported as 25.0. The operation's
        // Sum is preferred over root-level fields, and 0.0 is used when none exist.
        val amount = abs(
            operation?.let { op -> optDoubleAny(op, "Sum", "sum") }
                ?: optDoubleAny(root, "Summa", "summa", "amount")
                ?: 0.0
        )
        val transactionId = optStringAny(root, "TransactionId", "transactionId", "transaction_id").orEmpty()
        // If Operation exists but has no id, the let yields null and the root-level id is tried,
        // so operationId is never null.
        val operationId = operation?.let { op ->
            optStringAny(op, "OperationId", "operationId", "operation_id")
        } ?: optStringAny(root, "OperationId", "operationId", "operation_id").orEmpty()
        val userId = operation?.let { op -> optLongAny(op, "UserId", "userId", "user_id") }
            ?: optLongAny(root, "UserId", "userId")
        val balance = optDoubleAny(root, "Balance", "balance")
        val prepaidBalance = optDoubleAny(root, "PrepaidBalance", "prepaidBalance", "prepaid_balance")
        val sessionToken = optStringAny(root, "session_token", "sessionToken", "Token", "token")
        val cookiesObject = optObjectAny(root, "session_cookies", "sessionCookies", "cookies")
        val cookiesJson = cookiesObject?.toString()
            ?: optStringAny(root, "session_cookies_json", "sessionCookiesJson")
        // A suspected status or an invalid payment code vetoes acceptance. Otherwise any one of
        // the success flag, a "completed" message, or the caller's paymentCodeMatched is enough.
        val accepted = !suspected && !invalidPaymentCode &&
            (success || messageComplete || paymentCodeMatched)
        return BettingDepositResult(
            ok = accepted,
            suspected = suspected,
            invalidPaymentCode = invalidPaymentCode,
            amount = amount,
            transactionId = transactionId,
            operationId = operationId,
            userId = userId,
            balance = balance,
            prepaidBalance = prepaidBalance,
            sessionToken = sessionToken,
            sessionCookiesJson = cookiesJson,
            message = message,
            rawJson = rawBody,
        )
    }

    fun parseBettingWithdrawal(rawBody: String, httpCode: Int): BettingWithdrawalResult {
        val root = runCatching { JSONObject(unwrapSingleJson(rawBody)) }.getOrNull() ?: JSONObject()
        val status = optStringAny(root, "status")
        val suspected = status.orEmpty().equals("suspected", ignoreCase = true)
        val success = optBooleanAny(root, "Success", "success", "ok") ?: false
        val operation = optObjectAny(root, "Operation", "operation")
        val amount = abs(
            operation?.let { op -> optDoubleAny(op, "Sum", "sum") }
                ?: optDoubleAny(root, "Summa", "summa", "amount")
                ?: 0.0
        )
        val transactionId = optStringAny(root, "TransactionId", "transactionId", "transaction_id").orEmpty()
        val operationId = operation?.let { op ->
            optStringAny(op, "OperationId", "operationId", "operation_id")
        } ?: optStringAny(root, "OperationId", "operationId", "operation_id").orEmpty()
        val balance = optDoubleAny(root, "Balance", "balance")
        val prepaidBalance = optDoubleAny(root, "PrepaidBalance", "prepaidBalance", "prepaid_balance")
        val userName = optStringAny(root, "Name", "name", "UserName").orEmpty()
        val message = optStringAny(root, "Message", "message").orEmpty()
        val sessionToken = optStringAny(root, "session_token", "sessionToken", "Token", "token")
        val cookiesObject = optObjectAny(root, "session_cookies", "sessionCookies", "cookies")
        val cookiesJson = cookiesObject?.toString()
            ?: optStringAny(root, "session_cookies_json", "sessionCookiesJson")
        // Stricter than the deposit check: the HTTP code must be exactly 200 and the success flag
        // must be explicitly true, and message text is not considered.
        val accepted = httpCode == 200 && !suspected && success
        return BettingWithdrawalResult(
            ok = accepted,
            suspected = suspected,
            amount = amount,
            transactionId = transactionId,
            operationId = operationId,
            balance = balance,
            prepaidBalance = prepaidBalance,
            recipientName = userName,
            sessionToken = sessionToken,
            sessionCookiesJson = cookiesJson,
            message = message,
            rawJson = rawBody,
        )
    }

    /**
     * Unwraps a `[Array: [ {...} ]]` body into the inner JSON array.
     */
    private fun unwrapN8nArrayWrapper(raw: String): String {
        var body = raw.trim()
        // Both ends are checked so that only the literal wrapper form is touched; any other body
        // is returned trimmed.
        if (body.startsWith("[Array:") && body.endsWith("]")) {
            // The search starts at index 1 to skip the outer "[" and find the first inner bracket.
            // lastIndexOf from length - 2 skips the outer closing "]".
            val firstBracket = body.indexOf('[', 1)
            val lastBracket = body.lastIndexOf(']', body.length - 2)
            // If no inner "[" exists (-1) or it does not come before the inner "]", the body is
            // left as is.
            if (firstBracket in 1 until lastBracket) {
                body = body.substring(firstBracket, lastBracket + 1)
            }
        }
        return body
    }

    private fun unwrapSingleJson(raw: String): String {
        val body = unwrapN8nArrayWrapper(raw).trim()
        // For an array, only the first element is used. A non-object first element gives "{}",
        // while an empty or unparseable array falls through to the final check and also yields
        // "{}".
        if (body.startsWith("[")) {
            val array = runCatching { JSONArray(body) }.getOrNull()
            if (array != null && array.length() > 0) {
                return array.optJSONObject(0)?.toString() ?: "{}"
            }
        }
        return if (body.startsWith("{")) body else "{}"
    }

    private fun optStringAny(obj: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                // org.json's optString stringifies non-string values, so a numeric id such as
                // 12345 is returned as "12345".
                val value = obj.optString(key, "")
                // A blank value does not stop the search; the next key spelling is tried.
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    private fun optIntAny(obj: JSONObject, vararg keys: String): Int? {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.opt(key)
                // Numbers are truncated toward zero, so 2001.9 gives 2001. A non-numeric string
                // falls through to the next key instead of failing.
                when (value) {
                    is Number -> return value.toInt()
                    is String -> value.toIntOrNull()?.let { return it }
                }
            }
        }
        return null
    }

    private fun optLongAny(obj: JSONObject, vararg keys: String): Long? {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.opt(key)
                // Handled the same way as optIntAny, but widened to Long so large user ids and fin
                // groups keep all digits.
                when (value) {
                    is Number -> return value.toLong()
                    is String -> value.toLongOrNull()?.let { return it }
                }
            }
        }
        return null
    }

    private fun optDoubleAny(obj: JSONObject, vararg keys: String): Double? {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.opt(key)
                // Numeric strings such as "12.50" are accepted, so amounts sent as text still
                // parse.
                when (value) {
                    is Number -> return value.toDouble()
                    is String -> value.toDoubleOrNull()?.let { return it }
                }
            }
        }
        return null
    }

    private fun optBooleanAny(obj: JSONObject, vararg keys: String): Boolean? {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.opt(key)
                // Strings other than true/false in any case, such as "yes", are ignored and the
                // next key is tried. Numbers count as true when non-zero after truncation, so 0.5
                // reads as false.
                when (value) {
                    is Boolean -> return value
                    is String -> when {
                        value.equals("true", ignoreCase = true) -> return true
                        value.equals("false", ignoreCase = true) -> return false
                    }
                    is Number -> return value.toInt() != 0
                }
            }
        }
        return null
    }

    private fun optObjectAny(obj: JSONObject, vararg keys: String): JSONObject? {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                // A key holding a non-object value, such as a string or array, is skipped and the
                // next spelling is tried.
                obj.optJSONObject(key)?.let { return it }
            }
        }
        return null
    }

    /**
     * All entries are lowercase because the caller trims and lowercases the status before lookup.
     */
    private val SUCCESS_TRANSFER_STATUSES = setOf(
        "success",
        "successful",
        "completed",
        "complete",
        "approved",
        "paid",
        "sent",
        "ok",
        "200",
        "2001",
    )
}
