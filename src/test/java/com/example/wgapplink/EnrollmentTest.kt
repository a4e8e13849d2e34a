package com.example.wgapplink

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import com.google.zxing.client.android.Intents
import com.google.zxing.client.android.R
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.net.HttpURLConnection
import java.net.URL
import java.security.Security
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The test reads the "server" preferences directly to inspect the stored token and to tamper
     * with it.
     */
    private val prefs = context.getSharedPreferences("server", Context.MODE_PRIVATE)
    /**
     * A store built with a different second argument loads nothing from these same preferences.
     */
    private val store = ServerStore("wgapp", "key")
    private val settings = ServerSettings("h", 8443, "secret")
    private val link = "wgapp://enroll?host=h&port=8443&token=secret"

    init {
        // Security.addProvider returns -1 and changes nothing if the provider is already
        // installed, so it is harmless for each test instance to run this.
        Security.addProvider(AndroidKeyStoreStub())
    }

    @Test
    fun scannerReadsQrCodeAnywhereInViewAndReturnsIt() {
        val scanner = scanQrCode(link)
        val view = scanner.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)!!
        // The viewfinder and the status text are hidden, and the margin fraction is zero, so a
        // code anywhere in the preview is decoded.
        assertEquals(View.GONE, view.viewFinder.visibility)
        assertEquals(View.GONE, view.statusView.visibility)
        assertEquals(0.0, view.barcodeView.marginFraction, 0.0)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals(link, shadowOf(scanner).resultIntent.getStringExtra(Intents.Scan.RESULT))
    }

    @Test
    fun parsesOnlyEnrollmentLinks() {
        assertEquals(settings, store.parseEnrollmentUri(Uri.parse(link)))
        // Each link breaks one rule: a wrong scheme, a wrong host part, a missing or empty host, a
        // missing or non-numeric port, or a missing or empty token. The link doubles as the
        // failure message.
        listOf(
            "x://enroll?host=h&port=1&token=t", "wgapp://x?host=h&port=1&token=t", "wgapp://enroll?port=1&token=t",
            "wgapp://enroll?host=&port=1&token=t", "wgapp://enroll?host=h&token=t", "wgapp://enroll?host=h&port=x&token=t",
            "wgapp://enroll?host=h&port=1", "wgapp://enroll?host=h&port=1&token=",
        ).forEach { assertNull(it, store.parseEnrollmentUri(Uri.parse(it))) }
    }

    @Test
    fun savesAndLoadsWithTheTokenSealed() {
        assertNull(store.load(context))
        // Settings with port 0 never load back.
        store.save(context, settings.copy(port = 0))
        assertNull(store.load(context))
        store.save(context, settings)
        // The stored token must not contain the plaintext.
        assertFalse(prefs.getString("token", null)!!.contains("secret"))
        assertEquals(settings, ServerStore("wgapp", "key").load(context))
        assertNull(ServerStore("wgapp", "other").load(context))
        val sealed = prefs.getString("token", null)!!
        // The first value has no colon at all. The second keeps the sealed part after ':' but
        // replaces the part before it. load must return null for both.
        for (token in listOf("not-sealed", "AAAAAAAAAAAAAAAA:" + sealed.substringAfter(':'))) {
            prefs.edit().putString("token", token).commit()
            assertNull(token, store.load(context))
        }
    }

    private fun open(url: String, caPem: String) =
        (URL(url).openConnection() as HttpURLConnection).also { PinnedTls(caPem).applyTo(it) }

    @Test
    fun pinnedTlsTrustsOnlyItsCa() {
        // The server listens on a free port with a certificate for 127.0.0.1.
        val server = EnrollmentServer()
        val url = "https://127.0.0.1:${server.port}/enroll"
        // The server echoes the request method and path, which shows the request passed the pin.
        assertEquals("GET /enroll", open(url, server.pem("ca")).inputStream.reader().readText())
        // The server's key was not certified by "other", so the handshake fails.
        assertThrows(SSLException::class.java) { open(url, server.pem("other")).inputStream }
        server.close()
        // Plain HTTP is left alone: the malformed PEM is never read.
        open("http://localhost/", "not a certificate")
        // The PEM is parsed only when the socket factory is requested.
        assertThrows(CertificateException::class.java) { PinnedTls("not a certificate").socketFactory }
    }

    @Test
    fun localNetworkNeedsThePermissionFromApi37() {
        assertTrue(localNetworkAllowed(context))
        // SDK_INT is forced to 37. Below that level, access is allowed without the permission.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        assertFalse(localNetworkAllowed(context))
        shadowOf(context).grantPermissions("android.permission.ACCESS_LOCAL_NETWORK")
        assertTrue(localNetworkAllowed(context))
    }
}
