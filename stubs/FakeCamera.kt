// Stand-in for the camera, a device that Robolectric only shadows: it shows the scanner a QR code.
package com.example.wgapplink

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.Intents
import com.google.zxing.client.android.R
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers.getField

/** Starts the scanner (beep off) with a back camera that sees a QR code of [text] until it finishes. */
fun scanQrCode(text: String): EnrollmentScanActivity {
    val app = RuntimeEnvironment.getApplication()
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val intent = Intent(app, EnrollmentScanActivity::class.java).putExtra(Intents.Scan.BEEP_ENABLED, false)
    val scanner = Robolectric.buildActivity(EnrollmentScanActivity::class.java, intent).setup().get()
    val preview = scanner.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)!!.barcodeView
    val surface = getField<SurfaceView>(preview, "surfaceView")
    // The camera and the decoder work on threads of their own: wait for them, about 20 s.
    repeat(2000) {
        if (scanner.isFinishing) return scanner
        val manager = getField<CameraManager>(preview.cameraInstance, "cameraManager")
        if (!preview.isPreviewActive) {
            shadowOf(surface).fakeSurfaceHolder.emitSurfaceChanged(0, surface.width, surface.height)
        } else manager.camera?.let {
            // A greyscale (NV21) frame, white but for the code in the framing rect.
            val width = manager.naturalPreviewSize.width
            val rect = preview.previewFramingRect
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, rect.width(), rect.height())
            val frame = ByteArray(width * manager.naturalPreviewSize.height * 3 / 2) { -1 }
            for (y in 0 until code.height) for (x in 0 until code.width) {
                if (code[x, y]) frame[(rect.top + y) * width + rect.left + x] = 0
            }
            shadowOf(it).invokePreviewCallback(frame)
        }
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
    return scanner
}
