/*
 * Runs the app under Robolectric against a local IonServer, then prints the visible texts of the
 * current screen and saves it as target/screen.png. Activities are not started by Android here.
 * Each start is queued on the application's shadow, nextStarted takes the next queued intent, and
 * launch builds that class, so the nextStarted calls must follow the order in which the app starts
 * screens. The server is stopped in finally whether the walk succeeds or not.
 */
package com.branerix.ion.mobile.oneview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import standin.IonServer
import java.io.File

/**
 * The start (README): the stand-in server on 127.0.0.1, then the launcher activity as Android starts it.
 * With -Dconfig=FILE it plays the user and Android: continue on the analytics prompt, skip, import FILE
 * from the settings' file button, pick it, and follow the sign-in page; then it shows the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Loads the class the intent names and runs Robolectric's setup on it with that intent. An
     * intent with no component fails on the !!, which is why the redirect below is given an
     * explicit class.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(Activity::class.java.classLoader!!
            .loadClass(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()

    /** What Android does when a screen started for a result finishes: the result, then the caller shows again. */
    private fun returnTo(caller: org.robolectric.android.controller.ActivityController<out Activity>, started: Intent, from: Activity) {
        // Hands the finished screen's result code and data to the caller, as onActivityResult
        // would receive them.
        shadowOf(caller.get()).receiveResult(started, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        // Cycling through restart makes the caller run onRestart, onStart and onResume, as when it
        // comes back to the front.
        caller.pause().stop().restart().start().resume()
    }

    @Test
    fun start() {
        val server = IonServer(Integer.getInteger("server.port", 8980), CLIENT_ID, "s3cret", "12.0.40", "Infor-Mingle", "Infor-ION")
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
            var screen = launch(nextStarted()).get()
            val config = System.getProperty("config")
            if (config != null) {
                screen.findViewById<View>(ViewIds.btnContinue).performClick()
                returnTo(splash, screen.intent, screen)
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                // peek leaves the intent queued, so the nextStarted below still takes it.
                waitFor("settings") { shadowOf(app()).peekNextStartedActivity() != null }
                val settingsIntent = nextStarted()
                val settings = launch(settingsIntent)
                settings.get().findViewById<View>(ViewIds.fabFile).performClick()
                val chooser = shadowOf(settings.get()).nextStartedActivity
                // Answers the settings screen's chooser request with RESULT_OK and a file Uri for
                // the config path.
                shadowOf(settings.get()).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(config))))
                settings.pause().stop().restart().start().resume()
                settings.get().findViewById<android.view.ViewGroup>(ViewIds.layoutContainer).getChildAt(0).performClick()
                returnTo(splash, settingsIntent, settings.get())
                waitFor("sign-in page") { shadowOf(app()).peekNextStartedActivity() != null }
                // followBrowser expects a 302 and returns its Location, and that Uri goes to
                // RedirectActivity as an explicit view intent.
                launch(Intent(Intent.ACTION_VIEW, followBrowser(nextStarted())).setClass(app(), RedirectActivity::class.java))
                launch(nextStarted())
                launch(nextStarted())
                waitFor("main screen") { shadowOf(app()).peekNextStartedActivity() != null }
                screen = launch(nextStarted()).get()
            }
            // The condition is already true, so this runs exactly one main-looper idle.
            waitFor("the screen's data") { true }
            val root = screen.window.decorView
            println("Screen ${screen.javaClass.simpleName}: " + texts(root).filter { it.isNotBlank() }.joinToString(" | "))
            // The size is what setup's layout pass gave, and createBitmap throws on a zero width
            // or height.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $png")
        } finally {
            server.stop()
        }
    }
}
