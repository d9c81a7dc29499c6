/*
 * TEST STAND-IN (not app code): TLS material for the HTTPS stand-in servers on 127.0.0.1, and their start.
 * Makes a throwaway CA and a server certificate for 127.0.0.1/localhost signed by it, and adds the
 * CA to the test JVM's default trust store (javax.net.ssl.trustStore), which the app's clients fall
 * back to when AndroidCAStore is absent. The app's clients are not touched. The store is extended,
 * not replaced, so other stand-ins that trust their own CA the same way keep working.
 */
package com.zalbero.stubs.gateway

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object LoopbackTls {

    private var root: HeldCertificate? = null
    private var trustedStorePath: String? = null

    private val certificates: HandshakeCertificates by lazy {
        val root = HeldCertificate.Builder()
            .certificateAuthority(0)
            .commonName("Loopback Test CA")
            .build()
        this.root = root
        val server = HeldCertificate.Builder()
            .signedBy(root)
            .commonName("127.0.0.1")
            .addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("localhost")
            .build()
        HandshakeCertificates.Builder().heldCertificate(server, root.certificate).build()
    }

    /** Server-side socket factory for MockWebServer.useHttps; (re)adds the CA to the JVM trust store if the setting moved. */
    val serverSocketFactory: SSLSocketFactory
        @Synchronized get() {
            val factory = certificates.sslSocketFactory()
            if (trustedStorePath == null || System.getProperty("javax.net.ssl.trustStore") != trustedStorePath) trustInJvm(root!!.certificate)
            return factory
        }

    /** Starts [server] over HTTPS on 127.0.0.1 (a free port), answering every request with [route]. */
    fun serve(server: MockWebServer, route: (RecordedRequest) -> MockResponse) {
        server.useHttps(serverSocketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private fun trustInJvm(ca: X509Certificate) {
        val path = System.getProperty("javax.net.ssl.trustStore")
        val type = if (path != null) System.getProperty("javax.net.ssl.trustStoreType") ?: KeyStore.getDefaultType() else "PKCS12"
        val password = (if (path != null) System.getProperty("javax.net.ssl.trustStorePassword") else null) ?: "changeit"
        val store = KeyStore.getInstance(type)
        if (path != null && File(path).isFile) {
            FileInputStream(path).use { store.load(it, password.toCharArray()) }
        } else {
            store.load(null, null)
        }
        store.setCertificateEntry("loopback-" + UUID.randomUUID(), ca)
        // A new file each time, so the JDK's trust store cache sees a changed store.
        val file = File.createTempFile("loopback-truststore", ".p12").apply { deleteOnExit() }
        FileOutputStream(file).use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", type)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        trustedStorePath = file.absolutePath
    }
}
