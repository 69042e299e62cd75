/*
 * Robolectric tests of CodeReaderActivity. showCamera renders a QR code to a PNG and sets the
 * camera.picture system property to its path. scan grants the camera permission, starts the
 * activity and reports its camera view's surface as created so that reading begins. The tests
 * check the toasts and the configurations stored in app(). After each test, stop destroys every
 * reader started, stops the test server and clears the property.
 */
package com.branerix.ion.mobile.oneview

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.view.SurfaceView
import com.branerix.ion.mobile.qr.CodeReaderActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CodeReaderTest {
    private val server = startServer()
    private val readers = mutableListOf<ActivityController<CodeReaderActivity>>()

    @After
    fun stop() {
        readers.forEach { it.destroy() }
        server.stop()
        System.clearProperty("camera.picture")
    }

    /** The camera's part: a picture of a QR code holding the text. */
    private fun showCamera(text: String) {
        // A 400 by 400 module matrix, the same size as the bitmap, so each matrix cell maps to
        // exactly one pixel.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // Copies all 160,000 cells, set cells black and the rest white.
        for (x in 0 until 400) for (y in 0 until 400) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File.createTempFile("camera", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("camera.picture", file.path)
    }

    private fun scan(): CodeReaderActivity {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        val reader = Robolectric.buildActivity(CodeReaderActivity::class.java).setup().also { readers += it }.get()
        val holder = shadowOf(reader.findViewById<SurfaceView>(ViewIds.cameraView)).fakeSurfaceHolder
        // The fake holder's callbacks are called by hand to report that the surface was created.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        return reader
    }

    @Test
    fun qrCodeAddsTheConfiguration() {
        showCamera(configuration(server).toString())
        val reader = scan()
        // The reader finishing is taken as the sign that the scan has completed.
        waitFor("scan") { reader.isFinishing }
        // Frames that came before the success was shown may add their "exists already" after it.
        assertTrue(ShadowToast.showedToast(app().getString(R.string.ion_library_success)))
        assertEquals(TENANT, app().configuration!!.getString("ti"))
        // A fresh scan stores exactly one configuration.
        assertEquals(1, app().configList.size)
    }

    @Test
    fun storedOrForeignCodesShowTheirMessage() {
        // The same configuration is stored beforehand, so the scan is a duplicate and the list
        // stays at one entry.
        app().configList = listOf(configuration(server))
        showCamera(configuration(server).toString())
        scan()
        waitFor("duplicate") { ShadowToast.getTextOfLatestToast() == app().getString(R.string.ion_library_already_exist) }
        assertEquals(1, app().configList.size)

        // A URL, not a configuration JSON, which should get the wrong-code message.
        showCamera("https://example.invalid/not-a-configuration")
        scan()
        waitFor("foreign code") { ShadowToast.getTextOfLatestToast() == app().getString(R.string.ion_library_wrong_qr_code) }
    }

    @Test
    fun deniedCameraClosesWithItsMessage() {
        // No permission is granted here, so setup asks for the camera permission.
        val reader = Robolectric.buildActivity(CodeReaderActivity::class.java).setup().get()
        val request = shadowOf(reader).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        // Answers the request with a denial, which should show the permission message and finish
        // the reader.
        reader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app().getString(R.string.ion_library_permission_message), ShadowToast.getTextOfLatestToast())
        assertTrue(reader.isFinishing)
    }
}
