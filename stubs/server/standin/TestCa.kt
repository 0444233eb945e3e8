// Stand-in for the public certificate authorities behind the app's HTTPS hosts: a test CA
// (okhttp-tls HeldCertificate) that signs a certificate for each host the stand-in answers, and
// the trust store file through which the device trusts it.
package com.mz.game.standin

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object TestCa {
    const val TRUST_STORE_PASSWORD = "standin"

    /** The CA (certificate and key) kept in stubs/server/test-ca.pem; valid 2020–2040. */
    val ca: HeldCertificate by lazy { HeldCertificate.decode(Db.stubFile("test-ca.pem").readText()) }

    private val contexts = ConcurrentHashMap<String, SSLContext>()

    /**
     * Server-side TLS context with a certificate for [host], from the first TLS provider: under Robolectric that is
     * Conscrypt (the JDK's own TLS cannot start once Conscrypt leads the provider list).
     */
    fun serverContext(host: String): SSLContext = contexts.getOrPut(host.lowercase()) {
        val cert = HeldCertificate.Builder()
            .commonName(host)
            .addSubjectAlternativeName(host)
            .duration(30, TimeUnit.DAYS)
            .signedBy(ca)
            .build()
        val handshake = HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build()
        SSLContext.getInstance("TLS").apply { init(arrayOf(handshake.keyManager), null, null) }
    }

    /**
     * The trust store holding the CA's certificate (stubs/server/test-ca.p12, PKCS12). An OkHttpClient reads the
     * trust store when it is built, so the test JVM gets it from its start (pom: surefire system properties).
     */
    fun trustStoreFile(): File = Db.stubFile("test-ca.p12")
}
