/*
 * Scans QR codes with the camera and stores each valid one as a new configuration on the
 * application object. Camera permission is checked first: if it is granted, the scanner starts at
 * once, and if not, it starts only after the permission result comes back, otherwise the activity
 * finishes. The scanner joins a QR-only barcode detector, a camera source feeding it, and surface
 * callbacks that start and stop that camera. Each detection is parsed as JSON, checked for
 * required keys, compared with the stored configurations and either reported as a duplicate or
 * added. lastScanTime is shared between the detector and the posted UI work, to space out repeated
 * toasts.
 */
package com.branerix.ion.mobile.qr

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import app.auth.AuthApplication
import library.shared.base.core.res.LayoutIds
import app.res.strings.StringResources
import com.branerix.ion.mobile.res.StyleIds
import app.res.strings.ViewIds
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class CodeReaderActivity : FragmentActivity() {
    private lateinit var app: AuthApplication
    private var cameraSource: CameraSource? = null
    /**
     * Time in milliseconds of the last toast; warning toasts are skipped while under 1000 ms have
     * passed since it.
     */
    private var lastScanTime: Long = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as AuthApplication
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        } else {
            // Request code 0 is the only code handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA), 0)
        }
    }


    override fun onDestroy() {
        // Stays null when the scanner never started, so the safe call skips release.
        cameraSource?.release()
        super.onDestroy()
    }

    private fun startScanner() {
        // Must come before any findViewById of cameraView below.
        setContentView(LayoutIds.ion_library_code_reader)

        val barcodeDetector = BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build()
        // Detections arrive off the UI thread, so every toast and finish is posted to the
        // SurfaceView.
        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                // Invalid barcodes continue to the next one, but the first barcode with all keys
                // ends the call through the return, whether it was stored or not.
                for (i in 0..barcodes.size() - 1) {
                    val barcode = barcodes.valueAt(i)
                    // A non-JSON payload becomes an empty object, which then fails the key check.
                    val json: JSONObject = try {
                        JSONObject(barcode.rawValue)
                    } catch (e: JSONException) {
                        // skip not json value
                        JSONObject()
                    }
                    val required = arrayOf("ti", "iu", "pu", "ci", "cs", "ru", "ot", "oa", "or")
                    val containsAll = required.all {
                        json.has(it)
                    }
                    if (!containsAll) {
                        // E.g. lastScanTime 5000 and now 5600 shows nothing; now 6100 shows the
                        // toast.
                        if (System.currentTimeMillis() - lastScanTime > 1000) {
                            findViewById<SurfaceView>(ViewIds.cameraView).post {
                                Toast.makeText(app, StringResources.ion_library_wrong_qr_code, Toast.LENGTH_SHORT).show()
                                lastScanTime = System.currentTimeMillis()
                            }
                        }
                        continue
                    }
                    val configList = app.configList
                    // A stored configuration matches when both iu and ti are equal.
                    val storedConfig = configList.find {
                        it.optString("iu") == json.optString("iu") &&
                                it.optString("ti") == json.optString("ti")
                    }
                    if (storedConfig != null) {
                        if (System.currentTimeMillis() - lastScanTime > 1000) {
                            findViewById<SurfaceView>(ViewIds.cameraView).post {
                                Toast.makeText(app, StringResources.ion_library_already_exist, Toast.LENGTH_SHORT).show()
                                lastScanTime = System.currentTimeMillis()
                            }
                        }
                    } else {
                        // The scanned object itself is stored, with this flag added.
                        json.put("custom_profile", true)
                        // The first configuration ever added also becomes the active
                        // configuration.
                        if (configList.isEmpty()) {
                            app.configuration = json
                        }
                        // A copied list with the new entry is assigned back, so configList is
                        // replaced rather than edited in place.
                        app.configList = configList.toMutableList().apply { add(json) }
                        app.authState.update(null)
                        findViewById<SurfaceView>(ViewIds.cameraView).post {
                            Toast.makeText(app, StringResources.ion_library_success, Toast.LENGTH_SHORT).show()
                            lastScanTime = System.currentTimeMillis()
                            // Finishing runs on the UI thread after the success toast.
                            finish()
                        }
                    }
                    return
                }
            }

            override fun release() {

            }
        })

        cameraSource = CameraSource.Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .build()

        val cameraView = findViewById<SurfaceView>(ViewIds.cameraView)

        cameraView.holder.addCallback(object : SurfaceHolder.Callback {
            // Lint is suppressed because startScanner is reached only once CAMERA is granted.
            @SuppressLint("MissingPermission")
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // The camera starts only when the surface exists; an IOException is logged and
                    // the activity stays open.
                    cameraSource?.start(findViewById<SurfaceView>(ViewIds.cameraView).holder)
                } catch (ex: IOException) {
                    Log.e(javaClass.name, ex.message)
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Only stops the preview; the release happens in onDestroy.
                cameraSource?.stop()
            }
        })

        // If the detector cannot run yet, a dialog is shown, and its OK button closes the
        // activity.
        if (!barcodeDetector.isOperational) {
            val builder = AlertDialog.Builder(this, StyleIds.DialogTheme)
            builder.setMessage("Barcode detector is not operational, the dependency download is in progress. Please, try later.")
            builder.setNeutralButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    finish()
                }
            })
            builder.create().show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            0 -> {
                // An empty result, as from a cancelled request, counts as a denial.
                if (grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanner()
                    return
                } else {
                    Toast.makeText(app, StringResources.ion_library_permission_message, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Reached on denial and on any other request code.
        finish()
    }
}
