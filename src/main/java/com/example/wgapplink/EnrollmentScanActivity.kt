package com.example.wgapplink

import android.view.View
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

// CaptureActivity with the viewfinder and the status text hidden and no
// margin around the camera preview.
class EnrollmentScanActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        return super.initializeContent().apply {
            // Zero margin makes the scan area span the whole preview, so a code is read anywhere
            // in view.
            barcodeView.marginFraction = 0.0
            viewFinder.visibility = View.GONE
            statusView.visibility = View.GONE
        }
    }
}
