/*
 * Inspects the running process and device for signs of debugging, instrumentation, hooking
 * frameworks and traffic interception, and returns the findings as a SecurityAuditReport.
 * auditEnvironment runs the private probes in a fixed order. Debugger, tracer, memory-map, thread,
 * port and hook findings become blocking threat labels that decide isSecure; the user-CA count and
 * the local-proxy flag are only reported. assertSecureEnvironment turns a non-secure report into a
 * SecurityTamperException. Most probes wrap their I/O or reflection in runCatching and report "not
 * found" on failure, so an unreadable /proc entry or a missing service does not abort the audit.
 */
package com.zalbero.core.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.ProxyInfo
import android.os.Debug
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds only the application context and no mutable state, so each audit re-reads the current
 * environment.
 */
@Singleton
class RuntimeSecurityGuard @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Throws only on blocking threats: a detected MITM CA or local proxy on its own never throws,
     * because neither affects isSecure.
     */
    fun assertSecureEnvironment() {
        val report = auditEnvironment()
        if (!report.isSecure) {
            throw SecurityTamperException(report.threats)
        }
    }

    fun auditEnvironment(): SecurityAuditReport {
        // Labels are appended in probe order; for example, a connected debugger plus a matching
        // maps line gives [DEBUGGER_CONNECTED, FRIDA_MEMORY_MAP].
        val blockingThreats = mutableListOf<String>()
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            blockingThreats += "DEBUGGER_CONNECTED"
        }
        if (detectTracerPid()) {
            blockingThreats += "PTRACE_ATTACHED"
        }
        if (detectFridaMaps()) {
            blockingThreats += "FRIDA_MEMORY_MAP"
        }
        if (detectFridaThreads()) {
            blockingThreats += "FRIDA_THREAD"
        }
        if (detectFridaPorts()) {
            blockingThreats += "FRIDA_SERVER_PORT"
        }
        if (detectHookFrameworks()) {
            blockingThreats += "HOOK_FRAMEWORK"
        }
        // Both results are copied into the report but never added to blockingThreats.
        val userOrMitmCaCount = countSuspiciousUserOrMitmCas()
        val localProxyPresent = detectSuspiciousLocalProxy()
        return SecurityAuditReport(
            isSecure = blockingThreats.isEmpty(),
            threats = blockingThreats,
            mitmUserCaCount = userOrMitmCaCount,
            localProxyDetected = localProxyPresent
        )
    }

    /**
     * Reads the kernel's TracerPid field for this process: "TracerPid:\t1234" trims to 1234 and
     * yields true, while "TracerPid:\t0", a missing line or a non-numeric value yields false.
     */
    private fun detectTracerPid(): Boolean = runCatching {
        val statusLine = File("/proc/self/status")
            .readLines()
            .firstOrNull { it.startsWith("TracerPid:") }
        statusLine?.substringAfter(":")?.trim()?.toIntOrNull()?.let { it > 0 } ?: false
    }.getOrDefault(false)

    /**
     * Streams the map lazily and stops at the first line whose lowercased text contains any
     * marker, so the match ignores case.
     */
    private fun detectFridaMaps(): Boolean = runCatching {
        File("/proc/self/maps").useLines { lines ->
            lines.any { line ->
                val normalized = line.lowercase(Locale.ROOT)
                normalized.contains("frida") ||
                    normalized.contains("linjector") ||
                    normalized.contains("gum-js-loop") ||
                    normalized.contains("lsposed") ||
                    normalized.contains("edxposed") ||
                    normalized.contains("xposedbridge") ||
                    normalized.contains("libsubstrate")
            }
        }
    }.getOrDefault(false)

    private fun detectFridaThreads(): Boolean = runCatching {
        val taskRoot = File("/proc/self/task")
        // listFiles returns null when the directory can't be listed; orEmpty turns that into zero
        // threads and a false result.
        val threads = taskRoot.listFiles().orEmpty()
        threads.any { threadDir ->
            val commFile = File(threadDir, "comm")
            // A thread can exit between listing and reading, so an unreadable comm entry is
            // skipped rather than failing the whole scan.
            if (!commFile.canRead()) return@any false
            val comm = commFile.readText().trim().lowercase(Locale.ROOT)
            comm.contains("gum-js-loop") || comm.contains("pool-frida") || comm.contains("frida")
        }
    }.getOrDefault(false)

    /**
     * Checks the IPv4 table, then the IPv6 table, for a listening socket on either port and
     * returns at the first match; an unreadable table is skipped.
     */
    private fun detectFridaPorts(): Boolean {
        val fridaHexPorts = setOf(":69A2", ":69A3") // 27042, 27043
        val tableFiles = listOf("/proc/net/tcp", "/proc/net/tcp6")
        for (path in tableFiles) {
            val table = File(path)
            if (!table.canRead()) continue
            val hit = runCatching {
                // After trimming and splitting on whitespace, columns[1] is the local address, for
                // example "0100007F:69A2", and columns[3] is the state, where "0A" means
                // listening. The header row has "ST" in column 3, so the same test drops it.
                table.useLines { lines ->
                    lines.map { it.trim().uppercase(Locale.ROOT) }
                        .map { it.split(Regex("\\s+")) }
                        .filter { columns ->
                            if (columns.size <= 3) {
                                false
                            } else {
                                val state = columns[3]
                                if (state != "0A") {
                                    false
                                } else {
                                    fridaHexPorts.any { portSuffix ->
                                        columns[1].endsWith(portSuffix)
                                    }
                                }
                            }
                        }
                        .any()
                }
            }.getOrDefault(false)
            if (hit) {
                return true
            }
        }
        return false
    }

    /**
     * First tries to resolve known hook-framework classes, then falls back to scanning the current
     * call stack for framework names.
     */
    private fun detectHookFrameworks(): Boolean {
        val classTargets = listOf(
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XC_MethodHook",
            "io.github.lsposed.lspd.core.Main",
            "com.saurik.substrate.MS"
        )
        val classLoaded = classTargets.any { className ->
            runCatching {
                // Passing false for initialize loads a found class without running its static
                // initialisers; a ClassNotFoundException becomes false through runCatching.
                Class.forName(className, false, javaClass.classLoader)
                true
            }.getOrDefault(false)
        }
        if (classLoaded) {
            return true
        }
        return runCatching {
            // Only the calling thread's current frames are inspected; any class name containing a
            // marker matches, for example de.robv.android.xposed.XposedBridge.
            val stack = Thread.currentThread().stackTrace
            stack.any { frame ->
                val className = frame.className.lowercase(Locale.ROOT)
                listOf("xposed", "lsposed", "substrate", "frida")
                    .any { marker -> className.contains(marker) }
            }
        }.getOrDefault(false)
    }

    /**
     * Flags a JVM proxy property that names a loopback host, or an active-network HTTP proxy that
     * is either loopback or on port 8000, 8888 or 8889.
     */
    private fun detectSuspiciousLocalProxy(): Boolean = runCatching {
        val systemProxyHost = System.getProperty("https.proxyHost")
            ?: System.getProperty("http.proxyHost")
        if (!systemProxyHost.isNullOrBlank()) {
            val hostLower = systemProxyHost.trim().lowercase(Locale.ROOT)
            when (hostLower) {
                "127.0.0.1", "localhost", "::1" -> return@runCatching true
            }
        }
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = connectivity?.activeNetwork
        val linkProperties: LinkProperties? = connectivity?.getLinkProperties(network)
        val proxyInfo: ProxyInfo? = linkProperties?.httpProxy
        val host = proxyInfo?.host?.trim()?.lowercase(Locale.ROOT)
        // With no proxy the port is -1, which matches no listed port; the port test only runs when
        // a host is set.
        val port = proxyInfo?.port ?: -1
        if (!host.isNullOrBlank()) {
            val isLocalhost = host == "127.0.0.1" || host == "localhost" || host == "::1"
            val isToolkitDefaultPort = port in setOf(8000, 8888, 8889)
            if (isLocalhost || isToolkitDefaultPort) return@runCatching true
        }
        false
    }.getOrDefault(false)

    /**
     * Counts only certificates under "user:" aliases whose subject or issuer names an interception
     * tool; any keystore failure yields 0.
     */
    private fun countSuspiciousUserOrMitmCas(): Int = runCatching {
        val keyStore = KeyStore.getInstance("AndroidCAStore")
        keyStore.load(null, null)
        Collections.list(keyStore.aliases())
            .count { alias ->
                if (!alias.startsWith("user:", ignoreCase = true)) {
                    return@count false
                }
                val cert = keyStore.getCertificate(alias) as? X509Certificate ?: return@count false
                // Subject and issuer are joined, so a marker in either one counts the certificate
                // once.
                val dn = (cert.subjectX500Principal.name + " " + cert.issuerX500Principal.name)
                    .lowercase(Locale.ROOT)
                isBlockedMitmDn(dn)
            }
    }.getOrDefault(0)

    companion object {
        private val MITM_MARKERS = listOf(
            "http toolkit",
            "httptoolkit",
            "mitmproxy",
            "charles proxy",
            "xk72",
            "portswigger",
            "burp suite",
            "fiddler",
            "proxyman",
            "reqable",
            "httpcanary",
            "http canary"
        )

        // The caller must pass an already lowercased string, because the markers are lowercase and
        // contains is case-sensitive here.
        fun isBlockedMitmDn(dnLowercase: String): Boolean =
            MITM_MARKERS.any(dnLowercase::contains)
    }
}
