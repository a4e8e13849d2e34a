/*
 * Turns a PEM certificate string into a TLS socket factory and installs it on HTTPS connections.
 * The factory is built lazily on the first read of socketFactory, including through applyTo. A
 * malformed PEM therefore throws at that point, not when PinnedTls is constructed. The built
 * factory is reused for every later connection, and applyTo leaves plain HTTP connections
 * unchanged.
 */
package com.example.wgapplink

import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

private const val PINNED_CA_ALIAS = "pinned-ca"

/**
 * Builds an SSLSocketFactory that trusts exactly one certificate: [caPem]
 * (a PEM-encoded CA certificate), never the system or user trust store.
 */
class PinnedTls(private val caPem: String) {
    val socketFactory: SSLSocketFactory by lazy {
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(caPem.trim().byteInputStream())

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with nulls creates an empty in-memory keystore, which must happen before
        // setCertificateEntry can add the CA.
        keyStore.load(null, null)
        keyStore.setCertificateEntry(PINNED_CA_ALIAS, certificate)

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val trustManager = trustManagerFactory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()

        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers means no client certificate is offered, and null randomness selects
        // the default source.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        sslContext.socketFactory
    }

    fun applyTo(connection: HttpURLConnection) {
        if (connection is HttpsURLConnection) {
            connection.sslSocketFactory = socketFactory
        }
    }
}
