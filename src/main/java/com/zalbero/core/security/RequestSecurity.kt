package com.zalbero.core.security

import android.util.Base64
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

@Singleton
class RequestSecurity @Inject constructor(
    private val secretVault:         SecretVault,
    private val runtimeSecurityGuard: RuntimeSecurityGuard,
) {
    companion object {
        private const val IV_LENGTH         = 12
        private const val AES_GCM_TAG_BITS  = 128
        /**
         * This must stay equal to AES_GCM_TAG_BITS / 8, or the ct/tag split will be misaligned.
         */
        private const val AES_GCM_TAG_BYTES = 16   // 128-bit GCM tag
    }

    // ── Pre-registration request (v1 body keyed with APP_SIGNING_KEY) ──────

    /**
     * Builds a pre-registration request.
     * The payload is encrypted as a v1 body and signed, both with a key derived from
     * APP_SIGNING_KEY. The key is assembled from the vault only for this call
     * and zeroed afterwards.
     */
    fun buildPreRegistrationRequest(
        plainPayload: String,
        deviceId: String,
    ): SecureRequest {
        // This check comes first, so no key bytes are assembled if it throws.
        runtimeSecurityGuard.assertSecureEnvironment()
        val key = secretVault.assembleAppSigningKeyBytes()
        return try {
            buildSecureRequestBytes(
                plainPayload = plainPayload,
                keyBytes = key,
                deviceId = deviceId,
            )
        } finally {
            // The key is zeroed in finally, so it is cleared even when building the request
            // throws.
            Arrays.fill(key, 0.toByte())
        }
    }

    /**
     * Signs a pre-registration proof message using APP_SIGNING_KEY.
     * Returns the Base64 HMAC-SHA256 signature without exposing the key to callers.
     */
    fun signPreRegistrationMessage(data: String): String {
        runtimeSecurityGuard.assertSecureEnvironment()
        val key = secretVault.assembleAppSigningKeyBytes()
        return try {
            hmacSha256Bytes(key, data.toByteArray())
        } finally {
            Arrays.fill(key, 0.toByte())
        }
    }

    // ── Main request builder ──────────────────────────────────────────────────

    /**
     * Builds a secure request keyed with [signingKey].
     * The plaintext payload is encrypted with AES-256-GCM, then sent with an HMAC for integrity.
     *
     * [deviceId] binds the encrypted body to this device via the derived key.
     */
    fun buildSecureRequest(plainPayload: String, signingKey: String, deviceId: String): SecureRequest {
        runtimeSecurityGuard.assertSecureEnvironment()
        val keyBytes = signingKey.toByteArray(Charsets.UTF_8)
        return try {
            buildSecureRequestBytes(
                plainPayload = plainPayload,
                keyBytes = keyBytes,
                deviceId = deviceId,
            )
        } finally {
            Arrays.fill(keyBytes, 0.toByte())
        }
    }

    /**
     * Builds a v2 envelope encrypted with AES-256-GCM using an HKDF-derived per-request key.
     */
    fun buildEncryptedV2Request(
        plainPayload: String,
        signingKey: String,
        deviceId: String,
        purpose: String = "aamapay-server-v2",
    ): SecureRequest {
        runtimeSecurityGuard.assertSecureEnvironment()
        val signingKeyBytes = signingKey.toByteArray(Charsets.UTF_8)
        // These are whole seconds since the epoch, so 12345678 ms becomes "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val sessionId = UUID.randomUUID().toString()
        // The AAD binds device, timestamp and session ID to the ciphertext. Changing any of them
        // makes the tag check fail on decryption.
        val aad = "$deviceId|$timestamp|$sessionId".toByteArray(Charsets.UTF_8)
        // The session ID salt and the timestamp in info give each request its own key. Decryption
        // needs the same requestId, timestamp and purpose.
        val derivedSessionKey = hkdfSha256(
            ikm = signingKeyBytes,
            salt = sessionId.toByteArray(Charsets.UTF_8),
            info = "$deviceId:$purpose:$timestamp".toByteArray(Charsets.UTF_8),
            length = 32
        )
        return try {
            // A new random 12-byte IV is made on every call. The v1 key is fixed per device and
            // signing key, so only the IV differs between its requests.
            val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(derivedSessionKey, "AES"),
                GCMParameterSpec(AES_GCM_TAG_BITS, iv),
            )
            cipher.updateAAD(aad)
            val combined = cipher.doFinal(plainPayload.toByteArray(Charsets.UTF_8))
            // The JCE GCM cipher returns the ciphertext followed by the 16-byte tag, so the output
            // is split here. For example, a 20-byte payload gives 36 bytes: 20 bytes of ct and 16
            // bytes of tag.
            val ctLen = combined.size - AES_GCM_TAG_BYTES
            val ct = combined.copyOf(ctLen)
            val tag = combined.copyOfRange(ctLen, combined.size)
            // The signature covers the exact serialized envelope string that is sent
            val envelope = JSONObject().apply {
                put("v", 2)
                put("alg", "AES-256-GCM")
                put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                put("tag", Base64.encodeToString(tag, Base64.NO_WRAP))
            }.toString()
            // The parts are joined with '.' as envelope.timestamp.sessionId. The HMAC uses the raw
            // signing key, not the derived session key.
            val signingInput = "$envelope.$timestamp.$sessionId".toByteArray(Charsets.UTF_8)
            val signature = hmacSha256Bytes(signingKeyBytes, signingInput)
            SecureRequest(
                encryptedBodyJson = envelope,
                deviceId = deviceId,
                timestamp = timestamp,
                nonce = sessionId,
                signature = signature,
            )
        } finally {
            // Both key arrays are zeroed even when encryption or signing throws.
            Arrays.fill(signingKeyBytes, 0.toByte())
            Arrays.fill(derivedSessionKey, 0.toByte())
        }
    }

    /**
     * Decrypts and returns the plaintext from a [SecureRequest.encryptedBodyJson].
     *
     * Selects v1 (HMAC-derived device key) or v2 (nonce-salted HKDF) decryption
     * based on the `v` field in the envelope. Pass [timestamp] and [nonce]
     * for v2 decryption; without them the v1 key is used.
     */
    fun decryptPayload(
        encryptedJson: String,
        signingKey: String,
        deviceId: String,
        timestamp: String = "",
        nonce: String = "",
        purpose: String = "aamapay-server-v2",
    ): String {
        runtimeSecurityGuard.assertSecureEnvironment()
        val obj = JSONObject(encryptedJson)
        // An envelope without "v" is treated as v1.
        val version = obj.optInt("v", 1)
        val iv = Base64.decode(obj.getString("iv"), Base64.NO_WRAP)
        val ct = Base64.decode(obj.getString("ct"), Base64.NO_WRAP)
        val tag = Base64.decode(obj.getString("tag"), Base64.NO_WRAP)
        // The tag is appended again because GCM decryption in the JCE expects ciphertext and tag
        // as one input.
        val combined = ct + tag
        val signingKeyBytes = signingKey.toByteArray(Charsets.UTF_8)
        // The HKDF key is used only when the envelope says v2 and both nonce and timestamp are
        // non-blank. A v2 envelope passed without them is tried with the v1 key and no AAD, so the
        // tag check fails.
        val decKey = if (version >= 2 && nonce.isNotBlank() && timestamp.isNotBlank()) {
            hkdfSha256(
                ikm = signingKeyBytes,
                salt = nonce.toByteArray(Charsets.UTF_8),
                info = "$deviceId:$purpose:$timestamp".toByteArray(Charsets.UTF_8),
                length = 32
            )
        } else {
            deriveV1KeyBytes(signingKeyBytes, deviceId)
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(decKey, "AES"),
                GCMParameterSpec(AES_GCM_TAG_BITS, iv),
            )
            // This must rebuild the AAD exactly as encryption did, in the order
            // deviceId|timestamp|nonce. Here nonce is the requestId of the v2 request.
            if (version >= 2 && nonce.isNotBlank() && timestamp.isNotBlank()) {
                val aad = "$deviceId|$timestamp|$nonce".toByteArray(Charsets.UTF_8)
                cipher.updateAAD(aad)
            }
            String(cipher.doFinal(combined), Charsets.UTF_8)
        } finally {
            Arrays.fill(signingKeyBytes, 0.toByte())
            Arrays.fill(decKey, 0.toByte())
        }
    }

    /**
     * Decrypts an AES-256-GCM encrypted FCM data payload.
     * @param data The map containing "iv", "ct", and optionally "tag".
     * @param apiToken The API token used as the base for key derivation.
     * @param deviceId The device ID mixed into the key derivation.
     */
    fun decryptFcmData(
        data: Map<String, String>,
        apiToken: String,
        deviceId: String,
    ): Map<String, String> {
        val ivB64 = data["iv"] ?: throw IllegalArgumentException("Missing IV")
        val ctB64 = data["ct"] ?: throw IllegalArgumentException("Missing CT")
        // "tag" may be absent. Then only ct is passed in, and GCM reads the last 16 bytes of ct as
        // the tag.
        val tagB64 = data["tag"] ?: ""

        // DEFAULT decoding also accepts line-wrapped Base64.
        val iv = Base64.decode(ivB64, Base64.DEFAULT)
        val ct = Base64.decode(ctB64, Base64.DEFAULT)
        val tag = if (tagB64.isNotBlank()) Base64.decode(tagB64, Base64.DEFAULT) else byteArrayOf()

        val combined = ct + tag
        val tokenBytes = apiToken.toByteArray(Charsets.UTF_8)
        // FCM data always uses the v1 derivation keyed by the API token, with no AAD.
        val decKey = deriveV1KeyBytes(tokenBytes, deviceId)

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(decKey, "AES"),
                GCMParameterSpec(AES_GCM_TAG_BITS, iv),
            )

            // doFinal throws if the tag does not match, before any JSON is parsed.
            val plaintext = String(cipher.doFinal(combined), Charsets.UTF_8)
            val json = JSONObject(plaintext)

            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Null and JSON null values are dropped. Numbers and nested objects or arrays
                    // are kept as their string form.
                    val v = json.opt(key)
                    if (v != null && v != JSONObject.NULL) {
                        put(key, v.toString())
                    }
                }
            }
        } finally {
            Arrays.fill(tokenBytes, 0.toByte())
            Arrays.fill(decKey, 0.toByte())
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun buildSecureRequestBytes(
        plainPayload: String,
        keyBytes: ByteArray,
        deviceId: String,
    ): SecureRequest {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val nonce     = UUID.randomUUID().toString()

        val encryptedBody = encryptV1Body(plainPayload, keyBytes, deviceId)

        // The signature covers the encrypted body, not the plaintext. It is keyed with the raw key
        // bytes, while encryption uses the derived key.
        val dataToSign = "$encryptedBody.$timestamp.$nonce".toByteArray(Charsets.UTF_8)
        val signature  = hmacSha256Bytes(keyBytes, dataToSign)

        return SecureRequest(
            encryptedBodyJson = encryptedBody,
            deviceId      = deviceId,
            timestamp     = timestamp,
            nonce         = nonce,
            signature     = signature,
        )
    }

    /**
     * Encrypts [plaintext] with a key derived from the signing key bytes and device ID.
     * The derived key is created and zeroed inside this method.
     * Output: JSON string {"v":1,"iv":"...","ct":"...","tag":"..."}
     */
    private fun encryptV1Body(
        plaintext: String,
        signingKeyBytes: ByteArray,
        deviceId: String,
    ): String {
        val key = deriveV1KeyBytes(signingKeyBytes, deviceId)
        return try {
            val iv     = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(AES_GCM_TAG_BITS, iv),
            )

            val combined = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
            val ctLen    = combined.size - AES_GCM_TAG_BYTES
            val ct       = combined.copyOf(ctLen)
            val tag      = combined.copyOfRange(ctLen, combined.size)

            // The JSON is built by hand. NO_WRAP Base64 has no quotes or backslashes, so no
            // escaping is needed. The field order is fixed, so the signed bytes are predictable.
            buildString {
                append("{")
                append("\"v\":1,")
                append("\"iv\":\"${Base64.encodeToString(iv,  Base64.NO_WRAP)}\",")
                append("\"ct\":\"${Base64.encodeToString(ct,  Base64.NO_WRAP)}\",")
                append("\"tag\":\"${Base64.encodeToString(tag, Base64.NO_WRAP)}\"")
                append("}")
            }
        } finally {
            Arrays.fill(key, 0.toByte())
        }
    }

    /**
     * Derives a 256-bit AES-GCM encryption key via HMAC-SHA-256 over "<deviceId>:aamapay-v1"
     * keyed with the signing key bytes.
     */
    private fun deriveV1KeyBytes(signingKeyBytes: ByteArray, deviceId: String): ByteArray {
        val infoBytes = "$deviceId:aamapay-v1".toByteArray(Charsets.UTF_8)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(signingKeyBytes, "HmacSHA256"))
        // HMAC-SHA256 output is already 32 bytes, so copyOf(32) leaves it unchanged and yields an
        // AES-256 key.
        return mac.doFinal(infoBytes).copyOf(32)
    }

    /**
     * Convenience overload that accepts the key as a String.
     * Zeros the internal byte copy after use.
     */
    fun hmacSha256(key: String, data: String): String {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        return try {
            hmacSha256Bytes(keyBytes, data.toByteArray(Charsets.UTF_8))
        } finally {
            Arrays.fill(keyBytes, 0.toByte())
        }
    }

    private fun hmacSha256Bytes(keyBytes: ByteArray, data: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        // The 32-byte MAC encodes to 44 Base64 characters with no line breaks.
        return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP)
    }

    /**
     * HKDF-SHA256 key derivation (RFC 5869) — produces a derived key that is
     * domain-separated from [ikm] via the [info] label.
     * A unique [salt] (e.g. a random UUID per request) gives each request a fresh key.
     */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // Extract
        val effectiveSalt = if (salt.isEmpty()) ByteArray(32) else salt
        val extractMac = Mac.getInstance("HmacSHA256")
        extractMac.init(SecretKeySpec(effectiveSalt, "HmacSHA256"))
        val prk = extractMac.doFinal(ikm)

        // Expand
        val okm = ByteArray(length)
        // t starts empty because the first expand block has no previous output.
        var t = ByteArray(0)
        var done = 0
        var counter = 1
        try {
            while (done < length) {
                val expandMac = Mac.getInstance("HmacSHA256")
                expandMac.init(SecretKeySpec(prk, "HmacSHA256"))
                expandMac.update(t)
                expandMac.update(info)
                // The counter goes in as a single byte. Every caller here asks for 32 bytes, which
                // is one HMAC block and one pass.
                expandMac.update(counter.toByte())
                t = expandMac.doFinal()
                val toCopy = minOf(t.size, length - done)
                System.arraycopy(t, 0, okm, done, toCopy)
                done += toCopy
                counter++
            }
        } finally {
            // Only prk and the last block are cleared. okm is returned, and callers zero it.
            Arrays.fill(prk, 0)
            Arrays.fill(t, 0)
        }
        return okm
    }
}
