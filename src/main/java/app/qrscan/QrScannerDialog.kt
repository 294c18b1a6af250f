/*
 * Shows a full-screen camera dialog that reads barcodes and hands one user-confirmed value to the
 * caller. On creation it checks camera permission through the host activity. It then builds the
 * camera and detector, offers a settings shortcut after a denial, or shows a failure line when
 * there is no such activity. Frames flow from the CameraSource into the BarcodeDetector, whose
 * processor posts its UI work back with runOnUiThread. The volatile resultHandled flag keeps one
 * confirmation alert open at a time. PreviewCallback starts and stops the camera with the preview
 * surface, and onStop releases it.
 */
package app.qrscan

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.SurfaceHolder
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.resources.LayoutIds
import app.resources.ResourceIdGroup
import app.resources.ResourceIds
import app.resources.ViewIds
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.garlevan.android.tikapp.activities.NorlarixActivity
import com.garlevan.android.tikapp.modules.advanced.views.AutoFitSurfaceView
import java.io.IOException

class QrScannerDialog(context: Context, onScanResult: (String) -> Unit) : Dialog(context, ResourceIdGroup.dialogTheme) {

    /**
     * Null when the context is not a NorlarixActivity; the permission flow needs that activity, so
     * the dialog then only shows a failure message.
     */
    private val activity = context as? NorlarixActivity
    /**
     * Receives the barcode text only after the user confirms it in the alert, from the alert's
     * positive button.
     */
    val scanResultListener: (String) -> Unit = onScanResult

    /**
     * Set by the detector processor and cleared by the alert's negative button, so it is shared
     * across threads; while true, new detections are ignored.
     */
    @Volatile
    private var resultHandled = false
    private var permissionRequested = false
    /**
     * Kept so onStop can release the camera; null until startScanner runs and again after release.
     */
    private var scannerCamera: CameraSource? = null

    init {
        setCancelable(true)
        setContentView(LayoutIds.qrScannerDialog)
        // -1 is MATCH_PARENT for width and height, so the dialog fills the window.
        window!!.setLayout(-1, -1)
    }

    // Views are looked up only after the content view has been set above
    private val qrTarget: ImageView = findViewById(ViewIds.qrTarget)
    private val infoText: TextView = findViewById(ViewIds.infoText)
    private val statusText: TextView = findViewById(ViewIds.statusText)
    private val permsButton: Button = findViewById(ViewIds.permsButton)
    private val permsButtonLayout: LinearLayout = findViewById(ViewIds.permsButtonContainer)
    private val surfaceView: AutoFitSurfaceView = findViewById(ViewIds.surfaceView)

    /**
     * All panels start hidden; each path below reveals only the views it needs.
     */
    init {
        qrTarget.visibility = View.GONE
        infoText.visibility = View.GONE
        statusText.visibility = View.GONE
        permsButtonLayout.visibility = View.GONE
        if (activity == null) {
            showStartFailure()
        } else {
            requestCameraPermission()
        }
    }

    private fun requestCameraPermission() {
        val win = activity ?: return
        // Any result other than PERMISSION_GRANTED triggers a request. The callback gets a map of
        // permission name to granted flag, and a missing key counts as denied.
        if (ContextCompat.checkSelfPermission(win, "android.permission.CAMERA") != 0) {
            permissionRequested = true
            win.requestPermissions(
                listOf("android.permission.CAMERA").toTypedArray(),
                { permissions ->
                    if (permissions.containsKey("android.permission.CAMERA") &&
                        permissions["android.permission.CAMERA"] == true) {
                        // Passing true starts the camera at once, since the preview surface may
                        // already exist when the permission answer arrives.
                        startScanner(true)
                    } else {
                        showPermissionDenied()
                    }
                }
            )
        } else {
            // With permission already held, PreviewCallback starts the camera when the surface is
            // created.
            startScanner(false)
        }
    }

    private fun startScanner(requestPermission: Boolean) {
        val win = activity ?: return
        qrTarget.visibility = View.VISIBLE
        infoText.visibility = View.VISIBLE
        statusText.visibility = View.GONE
        permsButtonLayout.visibility = View.GONE
        infoText.setText(ResourceIds.qrScanHint)

        val detector = BarcodeDetector.Builder(win).setBarcodeFormats(272).build()
        // Size, frame rate and focus are requests; surfaceCreated reads back the preview size the
        // camera actually chose.
        val cameraSourceBuilder = CameraSource.Builder(win, detector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(720, 720)
            .setRequestedFps(25f)
        cameraSourceBuilder.setFocusMode("continuous-picture")
        val cameraSource = cameraSourceBuilder.build()
        scannerCamera = cameraSource

        surfaceView.holder.addCallback(PreviewCallback(cameraSource, this))
        detector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                // Runs for each processed frame and returns early while an alert is pending.
                if (barcodes.size() <= 0 || resultHandled) return
                // Walks the sparse array by index through its keys. The first non-blank value wins
                // and ends the loop. For example, items [blank, "abc"] reveal the status line and
                // then alert for "abc".
                for (i in 0 until barcodes.size()) {
                    val barcode = barcodes[barcodes.keyAt(i)]
                    if (barcode != null && barcode.displayValue != null) {
                        val qr = barcode.displayValue
                        if (qr.isBlank()) {
                            win.runOnUiThread { statusText.visibility = View.VISIBLE }
                        } else {
                            // Set before the alert is posted so that frames arriving in the
                            // meantime are dropped.
                            resultHandled = true
                            val alert = AlertDialog.Builder(win)
                                .setTitle(ResourceIds.scanResultTitle)
                                .setCancelable(false)
                                .setMessage(qr)
                                .setNegativeButton(ResourceIds.scanResultCancel) { _, _ -> resultHandled = false }
                                .setPositiveButton(ResourceIds.scanResultConfirm) { _, _ ->
                                    scanResultListener.invoke(qr)
                                    // Dismissing leads to onStop, which releases the camera.
                                    this@QrScannerDialog.dismiss()
                                }
                            win.runOnUiThread { alert.show() }
                            return
                        }
                    }
                }
            }
        })

        if (requestPermission) {
            cameraSource.start(surfaceView.holder)
        }
    }

    private fun showPermissionDenied() {
        infoText.visibility = View.VISIBLE
        statusText.visibility = View.GONE
        permsButtonLayout.visibility = View.VISIBLE
        infoText.setText(ResourceIds.cameraPermissionRequired)
        permsButton.setOnClickListener { _ ->
            val win = activity ?: return@setOnClickListener
            permissionRequested = true
            // Opens this app's details page in system settings so the camera permission can be
            // granted there, then closes the dialog.
            win.startActivity(Intent().apply {
                action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                data = Uri.fromParts("package", win.packageName, null)
            })
            this@QrScannerDialog.dismiss()
        }
    }

    private fun showStartFailure() {
        statusText.text = "QR Scanner failed to start"
        statusText.visibility = View.VISIBLE
    }

    override fun onStop() {
        super.onStop()
        // Releases the camera and its detector once the dialog is dismissed.
        scannerCamera?.release()
        // Clearing the field keeps a later onStop from releasing the same source again.
        scannerCamera = null
    }

    /**
     * Binds camera start and stop to the surface lifecycle; being nested, it can reach the
     * dialog's private views.
     */
    class PreviewCallback(private val cameraSource: CameraSource, private val dialog: QrScannerDialog) : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            try {
                cameraSource.start(dialog.surfaceView.holder)
                val size = cameraSource.previewSize
                // Resizes the view to the chosen preview size, for example 720 by 720 when the
                // request is met.
                dialog.surfaceView.setSize(size.width, size.height)
            } catch (e: IOException) {
                // An IOException means the camera could not start, so the failure message is
                // shown.
                dialog.showStartFailure()
            } catch (e: SecurityException) {
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            cameraSource.stop()
        }
    }
}
