// The example, not a test: plays the calling app with the link given as -Dlink, printing each step.
package com.example.wgapplink

import android.net.Uri
import com.google.zxing.client.android.Intents
import java.net.HttpURLConnection
import java.net.URL
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnrollmentExample {
    @Test
    fun enroll() {
        val context = RuntimeEnvironment.getApplication()
        // scanQrCode drives the scanner until it finishes. The decoded text comes back as the
        // result extra, as it would for a calling app.
        val scanned = shadowOf(scanQrCode(System.getProperty("link"))).resultIntent.getStringExtra(Intents.Scan.RESULT)
        println("scanned: $scanned")
        val store = ServerStore("wgapp", "enrollment")
        // A link that is not an enrollment link yields null and ends the run here.
        val settings = store.parseEnrollmentUri(Uri.parse(scanned)) ?: return println("rejected: not an enrollment link")
        Security.addProvider(AndroidKeyStoreStub())
        store.save(context, settings)
        // A fresh store loads what was saved, so the settings persist outside the object that
        // saved them.
        println("saved, loaded: ${ServerStore("wgapp", "enrollment").load(context)}")
        println("local network allowed: ${localNetworkAllowed(context)}")
        // The server listens on the link's port so that baseUrl reaches it. use stops the server
        // afterward.
        EnrollmentServer(settings.port).use { server ->
            val connection = URL(settings.baseUrl).openConnection() as HttpURLConnection
            // The connection trusts only the CA "ca", which certified the server's key.
            PinnedTls(server.pem("ca")).applyTo(connection)
            // runCatching prints a connection or TLS failure instead of aborting the run.
            println("${settings.baseUrl}: " + runCatching { connection.inputStream.reader().readText() }.getOrElse { "failed, $it" })
        }
    }
}
