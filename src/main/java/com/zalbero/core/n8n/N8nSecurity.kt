/*
 * Secures exchanges with a remote workflow server using secrets passed in on each call. Outgoing
 * requests get an HMAC-SHA256 hex signature of the body and id, timestamp and origin headers from
 * buildN8nHeaders, and optionally an AES-GCM envelope whose key and associated data are both
 * derived from the same request id and timestamp. Replies are opened by
 * decryptN8nResponseIfEncrypted, which mirrors that derivation, and checked by verifyN8nResponse
 * against the request id. Signing and comparison rely on hmacSha256Hex, hkdfSha256 and
 * constantTimeEquals, and byte copies of secrets and derived keys are zeroed once used.
 */
package com.zalbero.core.n8n

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * n8n security system.
 *
 *   • HMAC-SHA256 request signing (pure crypto)
 *   • AES-256-GCM request body encryption (HKDF-derived key + AAD binding)
 *   • HKDF-SHA256 response decryption
 *   • Response verification (verificationCode constant-time, or signature, or payment code)
 *   • All secrets are runtime arguments — never hardcoded in binary.
 */
@Singleton
class N8nSecurity @Inject constructor() {

    /**
     * Header names are shared by OutboundHeaders.toMap and buildResponseHeaders, so a rename
     * changes what both sides send.
     */
    companion object {
        const val HEADER_VERIFICATION_CODE = "X-Verification-Code"
        const val HEADER_SIGNATURE         = "X-Signature"
        const val HEADER_REQUEST_ID        = "X-Request-ID"
        const val HEADER_TIMESTAMP         = "X-Timestamp"
        const val HEADER_APP_ORIGIN        = "X-App-Origin"
        const val HEADER_ENCRYPTED         = "X-Encrypted"
        const val HEADER_RESPONSE_SIGNATURE = "X-Response-Signature"
        const val HEADER_PAYMENT_CODE      = "X-Payment-Code"

        /**
         * The tag length is given in bits to GCMParameterSpec and in bytes when splitting output,
         * so the two values must stay equal (128 / 8 = 16).
         */
        private const val AES_GCM_TAG_BITS = 128
        private const val AES_GCM_TAG_BYTES = 16
        private const val IV_LENGTH = 12
    }

    data class OutboundHeaders(
        val requestId: String,
        val timestamp: String,
        val verificationCode: String,
        val signature: String,
        val appOrigin: String,
        val paymentCode: String? = null,
        val encrypted: Boolean = false
    ) {
        /**
         * Blank verificationCode and blank or null paymentCode are left out rather than sent
         * empty; buildN8nHeaders passes "", so headers built there carry no verification code.
         */
        fun toMap(): Map<String, String> = buildMap {
            put("Content-Type",        "application/json")
            if (verificationCode.isNotBlank()) put(HEADER_VERIFICATION_CODE, verificationCode)
            put(HEADER_SIGNATURE,         signature)
            put(HEADER_REQUEST_ID,        requestId)
            put(HEADER_TIMESTAMP,         timestamp)
            put(HEADER_APP_ORIGIN,        appOrigin)
            if (encrypted) put(HEADER_ENCRYPTED, "1")
            if (!paymentCode.isNullOrBlank()) put(HEADER_PAYMENT_CODE, paymentCode)
        }
    }

    /**
     * AES-256-GCM request encryption bound to (requestId, timestamp).
     *
     * Builds JSON: {"v":2,"alg":"AES-256-GCM","nonce":...,"ts":...,"iv":...,"ct":...,"tag":...}
     * Key = HKDF-SHA256(secret, salt=sha256("{requestId}:{timestamp}"), info="examplepay-n8n-v2:{requestId}:{timestamp}")
     * AAD = UTF8("{requestId}|{timestamp}")
     */
    fun encryptN8nPayload(plainJson: String, secret: String, requestId: String, timestamp: String): String {
        val secretBytes = secret.toByteArray(Charsets.UTF_8)
        try {
            // Salt, info and AAD all embed requestId and timestamp, so the receiver must know
            // exactly the same pair to rebuild the key and pass the AAD check.
            val salt = sha256Bytes("$requestId:$timestamp".toByteArray(Charsets.UTF_8))
            val info = "examplepay-n8n-v2:$requestId:$timestamp".toByteArray(Charsets.UTF_8)
            val key = hkdfSha256(secretBytes, salt, info, 32)
            try {
                val aad = "$requestId|$timestamp".toByteArray(Charsets.UTF_8)
                // A fresh random 12-byte IV is drawn on every call and shipped in the envelope,
                // because the receiver cannot rebuild it.
                val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(AES_GCM_TAG_BITS, iv))
                    updateAAD(aad)
                }
                val combined = cipher.doFinal(plainJson.toByteArray(Charsets.UTF_8))
                // The JCE GCM cipher appends the tag to its output; for a 40-byte JSON body
                // doFinal returns 56 bytes, giving 40 bytes of ct and the last 16 as tag.
                val ct = combined.copyOf(combined.size - AES_GCM_TAG_BYTES)
                val tag = combined.copyOfRange(combined.size - AES_GCM_TAG_BYTES, combined.size)
                return JSONObject().apply {
                    put("v", 2)
                    put("alg", "AES-256-GCM")
                    put("nonce", requestId)
                    put("ts", timestamp)
                    put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                    put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                    put("tag", Base64.encodeToString(tag, Base64.NO_WRAP))
                }.toString()
            } finally {
                // Only the derived key and the UTF-8 copy of the secret are wiped; the String
                // argument itself cannot be cleared.
                Arrays.fill(key, 0.toByte())
            }
        } finally {
            Arrays.fill(secretBytes, 0.toByte())
        }
    }

    /**
     * Decrypt an AES-256-GCM encrypted n8n response.
     * Mirror of encryptN8nPayload — uses the envelope's nonce (or fallbackRequestId
     * when it is blank) and ts. Bodies that are not an encrypted envelope are
     * returned unchanged.
     */
    fun decryptN8nResponseIfEncrypted(rawBody: String, secret: String, fallbackRequestId: String): String {
        val trimmed = rawBody.trim()
        // Non-object bodies, unparsable JSON and objects lacking iv, ct or tag all return the
        // original untrimmed body, so plain responses pass through untouched.
        if (!trimmed.startsWith("{")) return rawBody
        val wrapper = runCatching { JSONObject(trimmed) }.getOrNull() ?: return rawBody
        if (!wrapper.has("iv") || !wrapper.has("ct") || !wrapper.has("tag")) return rawBody

        // A missing "v" counts as version 2, so the key choice below really hinges on whether ts
        // is present.
        val version = wrapper.optInt("v", 2)
        val envelopeRid = wrapper.optString("nonce", fallbackRequestId).ifBlank { fallbackRequestId }
        val envelopeTs  = wrapper.optString("ts", "")

        // Malformed Base64 and a failed tag check are not caught here; they propagate as
        // exceptions instead of returning the raw body.
        val iv  = Base64.decode(wrapper.getString("iv"), Base64.NO_WRAP)
        val ct  = Base64.decode(wrapper.getString("ct"), Base64.NO_WRAP)
        val tag = Base64.decode(wrapper.getString("tag"), Base64.NO_WRAP)
        // The tag is appended back to the ciphertext because the JCE decrypting cipher expects it
        // at the end of its input.
        val ctAndTag = ct + tag

        val secretBytes = secret.toByteArray(Charsets.UTF_8)
        try {
            // v2 with a timestamp uses an HKDF-derived key; otherwise the key is sha256(secret)
            val key: ByteArray
            if (version >= 2 && envelopeTs.isNotBlank()) {
                val salt = sha256Bytes("$envelopeRid:$envelopeTs".toByteArray(Charsets.UTF_8))
                val info = "examplepay-n8n-v2:$envelopeRid:$envelopeTs".toByteArray(Charsets.UTF_8)
                key = hkdfSha256(secretBytes, salt, info, 32)
            } else {
                // v1 fallback: sha256(secret)
                key = sha256Bytes(secretBytes)
            }
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(AES_GCM_TAG_BITS, iv))
                    // AAD is added only in the HKDF branch, matching encryptN8nPayload; the
                    // sha256(secret) fallback decrypts without associated data.
                    if (version >= 2 && envelopeTs.isNotBlank()) {
                        updateAAD("$envelopeRid|$envelopeTs".toByteArray(Charsets.UTF_8))
                    }
                }
                val plain = cipher.doFinal(ctAndTag)
                return String(plain, Charsets.UTF_8)
            } finally {
                Arrays.fill(key, 0.toByte())
            }
        } finally {
            Arrays.fill(secretBytes, 0.toByte())
        }
    }

    fun buildN8nHeaders(
        rawBody: String,
        secret: String,
        appOrigin: String,
        paymentCode: String? = null,
        requestId: String = UUID.randomUUID().toString(),
        timestamp: String = (System.currentTimeMillis() / 1000).toString(),
        encrypted: Boolean = false,
    ): OutboundHeaders {
        // The signature covers rawBody exactly, so any change to whitespace or encoding after
        // signing makes it fail to match on the receiving side.
        val signature = hmacSha256Hex(secret, rawBody)
        // The secret itself never goes out; the server checks the body signature.
        return OutboundHeaders(
            requestId = requestId,
            timestamp = timestamp,
            verificationCode = "",
            signature = signature,
            appOrigin = appOrigin,
            paymentCode = paymentCode,
            encrypted = encrypted
        )
    }

    /**
     * The first mode that matches decides the result: a verification code equal to the secret
     * makes the answer depend only on the request id, and signature or payment-code modes are not
     * tried.
     */
    fun verifyN8nResponse(
        secret: String,
        requestId: String,
        responseVerificationCode: String?,
        responseRequestId: String?,
        responseSignature: String?,
        responsePaymentCode: String? = null,
        expectedPaymentCode: String? = null
    ): Boolean {
        if (secret.isBlank()) return false
        // Primary mode: n8n echoes your shared verification code back.
        if (!responseVerificationCode.isNullOrBlank() &&
            constantTimeEquals(responseVerificationCode.trim(), secret)) {
            return !responseRequestId.isNullOrBlank() &&
                   constantTimeEquals(responseRequestId.trim(), requestId)
        }
        // Signature mode: HMAC of the request id.
        if (!responseSignature.isNullOrBlank()) {
            // This expected value is what buildResponseHeaders puts in X-Response-Signature, so
            // the two form a matching pair.
            val expected = hmacSha256Hex(secret, requestId)
            // The incoming signature is lowercased because hmacSha256Hex produces lowercase hex.
            if (constantTimeEquals(responseSignature.trim().lowercase(), expected)) return true
        }
        // Payment code mode: the response carries the expected payment code.
        if (!expectedPaymentCode.isNullOrBlank()) {
            if (!responsePaymentCode.isNullOrBlank() &&
                constantTimeEquals(
                    responsePaymentCode.trim(),
                    expectedPaymentCode.trim()
                )
            ) return true
        }
        return false
    }

    fun verifyInboundRequest(
        secret: String,
        rawBody: String,
        verificationCode: String?,
        signature: String?
    ): Boolean {
        if (secret.isBlank()) return false
        // A matching verification code is accepted on its own; otherwise a signature over the
        // exact raw body is required.
        if (!verificationCode.isNullOrBlank() &&
            constantTimeEquals(verificationCode.trim(), secret)) return true
        if (signature.isNullOrBlank()) return false
        return constantTimeEquals(signature.trim().lowercase(), hmacSha256Hex(secret, rawBody))
    }

    fun buildResponseHeaders(
        secret: String,
        requestId: String
    ): Map<String, String> = mapOf(
        HEADER_REQUEST_ID        to requestId,
        HEADER_RESPONSE_SIGNATURE to hmacSha256Hex(secret, requestId)
    )

    fun hmacSha256Hex(secret: String, data: String): String {
        val secretBytes = secret.toByteArray(Charsets.UTF_8)
        try {
            val mac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(secretBytes, "HmacSHA256"))
            }
            // Each of the 32 MAC bytes becomes two lowercase hex digits, negative bytes included,
            // giving a 64-character string.
            return mac.doFinal(data.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } finally {
            Arrays.fill(secretBytes, 0.toByte())
        }
    }

    // ── Private crypto helpers ─────────────────────────────────────────────

    private fun sha256Bytes(input: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(input)

    /**
     * Follows HKDF: extract a pseudorandom key from ikm with the salt, then expand it in HMAC
     * blocks of 32 bytes until length bytes are filled.
     */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val prk: ByteArray
        run {
            val mac = Mac.getInstance("HmacSHA256")
            // Every salt passed from this class is a 32-byte SHA-256 digest, so the empty-salt
            // branch is not reached from here.
            mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
            prk = mac.doFinal(ikm)
        }
        try {
            val okm = ByteArray(length)
            var offset = 0
            var counter: Byte = 1
            var t = ByteArray(0)
            // Each block is HMAC(prk, previous block || info || counter); for length 32 the loop
            // runs once with counter 1, while length 40 would copy 32 bytes then 8 from a second
            // block.
            while (offset < length) {
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(prk, "HmacSHA256"))
                mac.update(t)
                mac.update(info)
                mac.update(counter)
                t = mac.doFinal()
                val copy = minOf(t.size, length - offset)
                System.arraycopy(t, 0, okm, offset, copy)
                offset += copy
                counter++
            }
            Arrays.fill(t, 0.toByte())
            return okm
        } finally {
            Arrays.fill(prk, 0.toByte())
        }
    }

    /** Constant-time string comparison — prevents timing oracle attacks. */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        val aBytes = a.toByteArray(Charsets.UTF_8)
        val bBytes = b.toByteArray(Charsets.UTF_8)
        // MessageDigest.isEqual returns false at once when lengths differ, so only equal-length
        // inputs are compared byte by byte.
        return MessageDigest.isEqual(aBytes, bBytes)
    }
}
