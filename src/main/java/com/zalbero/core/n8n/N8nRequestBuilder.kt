/*
 * Builds webhook request bodies as JSON strings for mobile-money account checks, deposit lookups
 * and withdrawals, and for betting-app device checks, balances, account checks, deposits and
 * withdrawals. Each public builder fills a fresh JSONObject, sets a target from N8nTarget, and
 * returns its serialized text. Mobile builders copy setup fields straight from
 * MobileSetupCredentials. Betting builders first call putBettingContext to write the shared root
 * fields, then add their own keys, which replace any context key of the same name. The timestamp
 * defaults to N8nNormalizers.isoTimestampNow() but can be passed in to get repeatable output.
 */
package com.zalbero.core.n8n

import java.util.Locale

import org.json.JSONObject

/** Builds webhook JSON bodies. */
object N8nRequestBuilder {
    /**
     * Sends the uppercased currency under both currency and currency_name, and sends the phone
     * only after N8nNormalizers.normalizeSomaliPhone has processed it.
     */
    fun buildMobileAccountCheckJson(
        orderType: String,
        customerId: Long,
        currencyCode: String,
        phone: String,
        creds: MobileSetupCredentials,
        timestamp: String = N8nNormalizers.isoTimestampNow()
    ): String {
        // Trimming and uppercasing with Locale.ROOT gives the same result on any device locale, so
        // " usd " becomes "USD".
        val currencyUpper = currencyCode.trim().uppercase(Locale.ROOT)
        return JSONObject().apply {
            put("target", N8nTarget.USER_CHECK.wireValue)
            put("order_type", orderType)
            put("customer_id", customerId)
            put("currency", currencyUpper)
            put("currency_name", currencyUpper)
            put("phone", N8nNormalizers.normalizeSomaliPhone(phone))
            put("timestamp", timestamp)
            put("house", creds.house.toJson())
            // With org.json, putting a Kotlin null removes the key, so JSONObject.NULL is used to
            // keep every setup key present as a JSON null.
            put("setup_username", creds.setupUsername ?: JSONObject.NULL)
            put("setup_pin", creds.setupPin ?: JSONObject.NULL)
            put("setup_password", creds.setupPassword ?: JSONObject.NULL)
            put("setup_webhook_url", creds.setupWebhookUrl ?: JSONObject.NULL)
            put("company_number", creds.companyNumber ?: JSONObject.NULL)
        }.toString()
    }

    /**
     * Differs from the account check by dropping order_type and adding amount and dial_code.
     * dialCode is sent as given, with no trimming.
     */
    fun buildMobileDepositLookupJson(
        customerId: Long,
        currencyCode: String,
        amount: Double,
        phone: String,
        dialCode: String,
        creds: MobileSetupCredentials,
        timestamp: String = N8nNormalizers.isoTimestampNow()
    ): String {
        val currencyUpper = currencyCode.trim().uppercase(Locale.ROOT)
        return JSONObject().apply {
            put("target", N8nTarget.TRANSACTION.wireValue)
            put("customer_id", customerId)
            put("currency", currencyUpper)
            put("currency_name", currencyUpper)
            // org.json rejects NaN or infinite doubles with a JSONException, so such an amount
            // makes this builder throw instead of returning a body.
            put("amount", amount)
            put("phone", N8nNormalizers.normalizeSomaliPhone(phone))
            put("dial_code", dialCode)
            put("timestamp", timestamp)
            put("house", creds.house.toJson())
            put("setup_username", creds.setupUsername ?: JSONObject.NULL)
            put("setup_pin", creds.setupPin ?: JSONObject.NULL)
            put("setup_password", creds.setupPassword ?: JSONObject.NULL)
            put("setup_webhook_url", creds.setupWebhookUrl ?: JSONObject.NULL)
            put("company_number", creds.companyNumber ?: JSONObject.NULL)
        }.toString()
    }

    /**
     * Writes the same fields as the deposit lookup, and only the target value differs.
     */
    fun buildMobileWithdrawalJson(
        customerId: Long,
        currencyCode: String,
        amount: Double,
        phone: String,
        dialCode: String,
        creds: MobileSetupCredentials,
        timestamp: String = N8nNormalizers.isoTimestampNow()
    ): String {
        val currencyUpper = currencyCode.trim().uppercase(Locale.ROOT)
        return JSONObject().apply {
            put("target", N8nTarget.WITHDRAWAL.wireValue)
            put("customer_id", customerId)
            put("currency", currencyUpper)
            put("currency_name", currencyUpper)
            put("amount", amount)
            put("phone", N8nNormalizers.normalizeSomaliPhone(phone))
            put("dial_code", dialCode)
            put("timestamp", timestamp)
            put("house", creds.house.toJson())
            put("setup_username", creds.setupUsername ?: JSONObject.NULL)
            put("setup_pin", creds.setupPin ?: JSONObject.NULL)
            put("setup_password", creds.setupPassword ?: JSONObject.NULL)
            put("setup_webhook_url", creds.setupWebhookUrl ?: JSONObject.NULL)
            put("company_number", creds.companyNumber ?: JSONObject.NULL)
        }.toString()
    }

    /** Flat betting root fields, written in both snake_case and camelCase. */
    private fun JSONObject.putBettingContext(ctx: BettingWebhookContext, timestamp: String) {
        // The same uppercased code fills every currency-code alias. It also fills name when
        // providerName is blank, so a blank provider with "usd" yields name "USD".
        val currencyUpper = ctx.currencyCode.trim().uppercase(Locale.ROOT)
        val creds = ctx.creds
        // The numeric currencyId is written under three keys, id, currency_id and currencyId.
        put("id", ctx.currencyId)
        put("currency_id", ctx.currencyId)
        put("currencyId", ctx.currencyId)
        put("currency_code", currencyUpper)
        put("currencyCode", currencyUpper)
        put("code", currencyUpper)
        put("currency", currencyUpper)
        put("currency_name", currencyUpper)
        put("name", ctx.providerName.ifBlank { currencyUpper })
        put("payment_method", N8nPaymentMethod.BETTING_APP.wireValue)
        put("portal_type", "myaccount")
        put("gateway_type", JSONObject.NULL)
        put("timestamp", timestamp)
        // A blank or whitespace-only deviceId is sent as JSON null, never as an empty string.
        put("device_id", if (ctx.deviceId.isBlank()) JSONObject.NULL else ctx.deviceId)
        put("betting_login", creds.bettingLogin ?: JSONObject.NULL)
        put("bettingLogin", creds.bettingLogin ?: JSONObject.NULL)
        put("betting_cashdesk_id", creds.bettingCashdeskId ?: JSONObject.NULL)
        put("bettingCashdeskId", creds.bettingCashdeskId ?: JSONObject.NULL)
        put("betting_cashier_pass", creds.bettingCashierPass ?: JSONObject.NULL)
        put("bettingCashierPass", creds.bettingCashierPass ?: JSONObject.NULL)
        put("betting_hash_code", creds.bettingHashCode ?: JSONObject.NULL)
        put("bettingHashCode", creds.bettingHashCode ?: JSONObject.NULL)
        put("betting_street", creds.bettingStreet ?: JSONObject.NULL)
        put("bettingStreet", creds.bettingStreet ?: JSONObject.NULL)
        put("betting_mobile_model", creds.bettingMobileModel ?: JSONObject.NULL)
        put("bettingMobileModel", creds.bettingMobileModel ?: JSONObject.NULL)
        put("betting_user_agent", creds.bettingUserAgent ?: JSONObject.NULL)
        put("bettingUserAgent", creds.bettingUserAgent ?: JSONObject.NULL)
        put("betting_app_version", creds.bettingAppVersion ?: JSONObject.NULL)
        put("bettingAppVersion", creds.bettingAppVersion ?: JSONObject.NULL)
        // A session token that is null or blank both become JSON null.
        put("session_token", ctx.sessionToken?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        put("sessionToken", ctx.sessionToken?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        // Cookies are written as a JSON string value, not as a nested object, and default to the
        // text "{}" when blank.
        val cookies = ctx.sessionCookiesJson.ifBlank { "{}" }
        put("session_cookies_json", cookies)
        put("sessionCookiesJson", cookies)
        put("last_balance", ctx.lastBalance ?: JSONObject.NULL)
        put("lastBalance", ctx.lastBalance ?: JSONObject.NULL)
        put("last_prepaid_balance", ctx.lastPrepaidBalance ?: JSONObject.NULL)
        put("lastPrepaidBalance", ctx.lastPrepaidBalance ?: JSONObject.NULL)
        put("is_logged_in", ctx.isLoggedIn)
        put("isLoggedIn", ctx.isLoggedIn)
    }

    /**
     * The target and operation both carry the DEVICE_CHECK wire value. username and password
     * repeat the betting login and cashier pass that the context already wrote.
     */
    fun buildBettingDeviceCheckJson(
        ctx: BettingWebhookContext,
        customerId: Long = 0,
        timestamp: String = N8nNormalizers.isoTimestampNow()
    ): String {
        val creds = ctx.creds
        return JSONObject().apply {
            // The context goes in first, so the keys added after it replace any shared key with
            // the same name.
            putBettingContext(ctx, timestamp)
            put("target", N8nTarget.DEVICE_CHECK.wireValue)
            put("operation", N8nTarget.DEVICE_CHECK.wireValue)
            put("action", "login")
            put("customer_id", customerId)
            put("username", creds.bettingLogin ?: JSONObject.NULL)
            put("password", creds.bettingCashierPass ?: JSONObject.NULL)
        }.toString()
    }

    /**
     * operation is always "deposit", and the is_active, can_deposit and can_withdrawal flags are
     * always true, whatever the context holds.
     */
    fun buildBettingBalanceJson(
        ctx: BettingWebhookContext,
        otpGetType: String = "manual",
        customerId: Long = 0,
        timestamp: String = N8nNormalizers.isoTimestampNow()
    ): String = JSONObject().apply {
        putBettingContext(ctx, timestamp)
        put("target", N8nTarget.BALANCE.wireValue)
        put("operation", "deposit")
        put("otp_get_type", otpGetType)
        put("customer_id", customerId)
        put("is_active", true)
        put("can_deposit", true)
        put("can_withdrawal", true)
    }.toString()

    fun buildBettingAccountCheckJson(
        ctx: BettingWebhookContext,
        customerId: Long,
        userAccount: String,
        timestamp: String = N8nNormalizers.isoTimestampNow()
    ): String = JSONObject().apply {
        putBettingContext(ctx, timestamp)
        put("target", N8nTarget.BETTING_USER_CHECK.wireValue)
        put("customer_id", customerId)
        // The account passes through N8nNormalizers.padBettingAccount before it is sent. The raw
        // value is not included.
        put("user_account", N8nNormalizers.padBettingAccount(userAccount))
    }.toString()

    fun buildBettingDepositJson(
        ctx: BettingWebhookContext,
        customerId: Long,
        playerId: String,
        amount: Double,
        timestamp: String = N8nNormalizers.isoTimestampNow()
    ): String {
        // The trimmed id goes out twice: padded under user_account and unpadded under player_id.
        // For example, " 123 " is sent as player_id "123".
        val pid = playerId.trim()
        return JSONObject().apply {
            putBettingContext(ctx, timestamp)
            put("target", N8nTarget.BETTING_DEPOSIT.wireValue)
            put("operation", "deposit")
            put("customer_id", customerId)
            put("user_account", N8nNormalizers.padBettingAccount(pid))
            put("player_id", pid)
            put("amount", amount)
        }.toString()
    }

    fun buildBettingWithdrawalJson(
        ctx: BettingWebhookContext,
        customerId: Long,
        withdrawalCode: String,
        timestamp: String = N8nNormalizers.isoTimestampNow()
    ): String {
        // Trimming here means code and withdrawal_code carry the same cleaned value.
        val code = withdrawalCode.trim()
        return JSONObject().apply {
            putBettingContext(ctx, timestamp)
            put("target", N8nTarget.BETTING_WITHDRAWAL.wireValue)
            put("operation", "withdrawal")
            put("customer_id", customerId)
            // This replaces the "code" key that putBettingContext set to the currency code, so the
            // withdrawal code takes its place. Moving this line above putBettingContext would send
            // the currency code under "code" instead.
            put("code", code)
            put("withdrawal_code", code)
        }.toString()
    }
}
