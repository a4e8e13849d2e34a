// Stand-in for the enrollment server: HTTPS on 127.0.0.1, answering with the request's method and
// path. Its key in enrollment-server.p12 is certified for IP 127.0.0.1 by the CA "ca", not "other".
package com.example.wgapplink

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

private val PASSWORD = "changeit".toCharArray()

/** Listens on 127.0.0.1 at [port], 0 for a free one. */
class EnrollmentServer(port: Int = 0) : AutoCloseable {
    private val keys = KeyStore.getInstance(File("stubs/enrollment-server.p12"), PASSWORD)
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = server.address.port

    init {
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") {
            val body = "${it.requestMethod} ${it.requestURI}".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
    }

    fun pem(alias: String) = "-----BEGIN CERTIFICATE-----\n" +
        Base64.getMimeEncoder().encodeToString(keys.getCertificate(alias).encoded) + "\n-----END CERTIFICATE-----"

    override fun close() = server.stop(0)
}
