package com.zalbero.core.security

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * Produces OkHttp clients that trust only filtered system CAs, refuse redirects and proxies, and
 * re-check the runtime environment and optional per-host SPKI pins on every request.
 */
@Singleton
class SecureHttpClientFactory @Inject constructor(
    private val runtimeSecurityGuard: RuntimeSecurityGuard,
    private val secureStorage: SecureStorage
) {
    /**
     * Builds an [OkHttpClient] pre-configured with the same anti-MITM enforcement as [newClient].
     * Use this from components that are not created through injection.
     */
    companion object {
        fun buildStandalone(
            context: Context,
            secureStorage: SecureStorage,
            connectTimeoutSeconds: Long = 15,
            readTimeoutSeconds: Long = 25,
        ): OkHttpClient {
            // Only the application context is passed to the guard, so the client never holds on to
            // an Activity.
            val factory = SecureHttpClientFactory(
                runtimeSecurityGuard = RuntimeSecurityGuard(context.applicationContext),
                secureStorage = secureStorage
            )
            // The standalone defaults differ from newClient: read timeout 25 s instead of 30 s.
            return factory.newClient(
                connectTimeoutSeconds = connectTimeoutSeconds,
                readTimeoutSeconds = readTimeoutSeconds
            )
        }
    }

    /**
     * Every client gets its own trust manager, built from the CA store at call time.
     */
    fun newClient(
        connectTimeoutSeconds: Long = 15,
        readTimeoutSeconds: Long = 30,
        writeTimeoutSeconds: Long = 30,
        callTimeoutSeconds: Long? = null,
        preferIpv4: Boolean = true,
        allowLoopbackCleartext: Boolean = false
    ): OkHttpClient {
        val strongManager = buildSystemOnlyAntiMitmTrustManager()
        // Prefer TLS 1.3 explicitly; fall back to generic "TLS" if the device doesn't support it
        val sslContext = runCatching { SSLContext.getInstance("TLSv1.3") }
            .getOrElse { SSLContext.getInstance("TLS") }
        // Null key managers mean no client certificate is ever offered.
        sslContext.init(null, arrayOf<TrustManager>(strongManager), SecureRandom())

        val builder = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .sslSocketFactory(sslContext.socketFactory, strongManager)
            .hostnameVerifier(OkHostnameVerifier)
            .followRedirects(false)
            .followSslRedirects(false)
            // Allow CLEARTEXT connections only when explicitly requested (loopback traffic)
            .connectionSpecs(
                if (allowLoopbackCleartext) {
                    // RESTRICTED_TLS is dropped in this mode, so loopback clients accept the wider
                    // MODERN_TLS cipher set.
                    listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)
                } else {
                    // RESTRICTED_TLS is tried first; MODERN_TLS is the fallback for servers that
                    // reject the stricter suites.
                    listOf(ConnectionSpec.RESTRICTED_TLS, ConnectionSpec.MODERN_TLS)
                }
            )
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor(SecurityEnforcementInterceptor(allowLoopbackCleartext))
            // Again once connected, so the pins are checked before anything is sent.
            .addNetworkInterceptor(SecurityEnforcementInterceptor(allowLoopbackCleartext))

        // Null, zero or negative values leave OkHttp's default, which has no overall call timeout.
        callTimeoutSeconds?.takeIf { it > 0 }?.let {
            builder.callTimeout(it, TimeUnit.SECONDS)
        }
        if (preferIpv4) {
            builder.dns(ipv4FirstDns)
        }
        return builder.build()
    }

    /** DNS that returns only the IPv4 addresses when there are any, otherwise all system results. */
    private val ipv4FirstDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val systemResults = Dns.SYSTEM.lookup(hostname)
            val ipv4Only = systemResults.filterIsInstance<Inet4Address>()
            // A host resolving to one IPv4 and one IPv6 address yields just the IPv4 one; an
            // IPv6-only host keeps all its results.
            return (if (ipv4Only.isEmpty()) systemResults else ipv4Only)
        }
    }

    // ─── Trust Manager ────────────────────────────────────────────────────────

    /**
     * Builds an X509TrustManager backed by the **system's root CAs only**.
     * User-installed CAs are NOT loaded — only `AndroidCAStore` is read and filtered. A chain is
     * rejected if **any** certificate (leaf, intermediate, or root) has a MITM-signature DN.
     *
     * If no system CA could be loaded, we fall back to the default platform trust
     * manager — never to a "trust any" manager.
     */
    private fun buildSystemOnlyAntiMitmTrustManager(): X509TrustManager {
        // Build a fresh KeyStore containing ONLY system + non-MITM-signed CAs.
        val cleanSystemStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // A KeyStore must be loaded before entries can be set; null arguments create an empty one.
        cleanSystemStore.load(null, null)
        var loadedCount = 0

        try {
            val androidStore = KeyStore.getInstance("AndroidCAStore")
            androidStore.load(null, null)
            val aliases = androidStore.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                // AndroidCAStore lists both system ("system:" prefix) and user ("user:" prefix) CAs.
                // Explicitly reject user CAs.
                if (alias.startsWith("user:", ignoreCase = true)) continue

                val cert = androidStore.getCertificate(alias) as? X509Certificate ?: continue
                // Subject and issuer are checked together, so a CA is dropped if either DN
                // matches.
                val subject = (cert.subjectX500Principal.name + " " + cert.issuerX500Principal.name).lowercase()
                if (RuntimeSecurityGuard.isBlockedMitmDn(subject)) continue

                cleanSystemStore.setCertificateEntry(alias, cert)
                loadedCount++
            }
        } catch (e: Exception) {
            // AndroidCAStore may be unavailable; tolerate this.
            // We still proceed with whatever we managed to load (may be empty).
        }

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // An empty store would reject every server, so zero loaded CAs means using the platform
        // default instead.
        if (loadedCount > 0) {
            tmf.init(cleanSystemStore)
        } else {
            // Last-resort fallback: platform default trust manager. Refuse to fall back to a "trust all".
            tmf.init(null as KeyStore?)
        }

        // Throws NoSuchElementException if the factory yields no X509 trust manager.
        val delegate = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        val extendedDelegate = delegate as? X509ExtendedTrustManager

        return object : X509ExtendedTrustManager() {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                delegate.checkClientTrusted(chain, authType)
            }

            override fun checkClientTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?,
                socket: Socket?
            ) {
                // The extended delegate gets the socket or engine; a plain delegate falls back to
                // the two-argument check.
                extendedDelegate?.checkClientTrusted(chain, authType, socket) ?: delegate.checkClientTrusted(chain, authType)
            }

            override fun checkClientTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?,
                engine: SSLEngine?
            ) {
                extendedDelegate?.checkClientTrusted(chain, authType, engine) ?: delegate.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // The DN check runs first, so a blocked certificate is rejected even when its
                // chain is otherwise valid.
                verifyChainClean(delegate, chain)
                delegate.checkServerTrusted(chain, authType)
            }

            override fun checkServerTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?,
                socket: Socket?
            ) {
                verifyChainClean(delegate, chain)
                extendedDelegate?.checkServerTrusted(chain, authType, socket) ?: delegate.checkServerTrusted(chain, authType)
            }

            override fun checkServerTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?,
                engine: SSLEngine?
            ) {
                verifyChainClean(delegate, chain)
                extendedDelegate?.checkServerTrusted(chain, authType, engine) ?: delegate.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
        }
    }

    /**
     * Rejects an empty chain and a delegate TrustManager that looks hooked. Then walks the full
     * chain provided by the server: if any certificate's subject or issuer DN matches a known
     * MITM proxy signature, the handshake is rejected before system chain validation runs.
     */
    private fun verifyChainClean(delegate: X509TrustManager, chain: Array<out X509Certificate>?) {
        if (chain.isNullOrEmpty()) {
            throw CertificateException("Empty server certificate chain")
        }
        // The runtime class name of the delegate is inspected; a dynamic proxy or a name
        // containing "frida" aborts the handshake.
        val hookSig = delegate.javaClass.name
        if (hookSig.contains("\$Proxy") || hookSig.lowercase().contains("frida")) {
            throw CertificateException("Detected hooked TrustManager: $hookSig")
        }
        for (cert in chain) {
            val blob = (cert.subjectX500Principal.name + " " + cert.issuerX500Principal.name).lowercase()
            if (RuntimeSecurityGuard.isBlockedMitmDn(blob)) {
                throw CertificateException(
                    "Rejected MITM interception certificate: ${cert.issuerX500Principal.name}"
                )
            }
        }
    }

    private fun sha256Base64(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    // ─── Interceptor ──────────────────────────────────────────────────────────

    private inner class SecurityEnforcementInterceptor(
        private val allowLoopbackCleartext: Boolean
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Only the network pass has a connection; it follows the application pass of the same
            // call, which has already audited the environment.
            val connection = chain.connection()
            if (connection == null) try {
                // Runs before every request; the tamper exception is rethrown as IOException so it
                // fails the call through OkHttp's normal error path.
                runtimeSecurityGuard.assertSecureEnvironment()
            } catch (e: SecurityTamperException) {
                throw IOException(e.message ?: "Blocked insecure execution environment", e)
            }

            val req = chain.request()
            val url = req.url
            // Only these exact host strings count as loopback.
            val isLoopback = url.host == "127.0.0.1" || url.host == "localhost"

            if (!url.isHttps && !(allowLoopbackCleartext && isLoopback)) {
                throw IOException("Blocked non-HTTPS request to ${url.host}")
            }

            // An empty pin set means no pinning for this host; only system validation applies.
            val configuredPins = secureStorage.getHostSpkiPins(url.host)
            // header() replaces any caller-supplied values for these names.
            val secured = req.newBuilder()
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .build()

            // SPKI pinning enforcement on top of system chain validation.
            // Only applied for HTTPS connections when pins are configured for the host, on the
            // network pass (which has the connection), before the request is sent on it.
            if (configuredPins.isNotEmpty() && url.isHttps && connection != null) {
                // A match on any certificate in the chain (leaf, intermediate or root) is enough.
                val certs = connection.handshake()?.peerCertificates
                    ?.filterIsInstance<X509Certificate>()
                    .orEmpty()
                val matched = certs.any { cert ->
                    val pin = "sha256/" + sha256Base64(cert.publicKey.encoded)
                    configuredPins.contains(pin)
                }
                if (!matched) {
                    // This kind of IOException is one that OkHttp does not retry.
                    throw javax.net.ssl.SSLPeerUnverifiedException("TLS pin mismatch for ${url.host}")
                }
            }

            return chain.proceed(secured)
        }
    }
}
