/*
 * Robolectric tests of the first-run path. With no analytics choice stored, SplashActivity goes to
 * AnalyticsActivity. Once a choice is stored, having no configuration offers a scan or a skip to
 * settings, and stored configurations with none active open settings. A signed-in user reaches
 * MainActivity after the splash delay, and a signed-out user with an active configuration gets the
 * authorization page exactly once. The analytics test checks that the choice reaches both the
 * app's preference and Firebase Analytics collection.
 */
package com.branerix.ion.mobile.oneview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Switch
import com.branerix.ion.mobile.config.SettingsActivity
import com.branerix.ion.mobile.qr.CodeReaderActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {

    @Test
    fun freshInstallAsksForAnalyticsFirst() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // A fresh install has no analytics choice, so isAnalyticsEnabled is null and the splash
        // asks for it.
        assertEquals(AnalyticsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun analyticsChoiceIsStoredAndApplied() {
        val controller = Robolectric.buildActivity(AnalyticsActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<Switch>(ViewIds.swEnabled).isChecked = false
        activity.findViewById<android.view.View>(ViewIds.btnContinue).performClick()
        // Turning the switch off stores false, not null, so the question counts as answered.
        assertEquals(false, app().isAnalyticsEnabled)
        assertFalse(FirebaseAnalytics.getInstance(app()).isCollectionEnabled)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        // A second pass with the switch on flips both the preference and collection back on.
        val again = Robolectric.buildActivity(AnalyticsActivity::class.java).setup().get()
        again.findViewById<Switch>(ViewIds.swEnabled).isChecked = true
        again.findViewById<android.view.View>(ViewIds.btnContinue).performClick()
        assertEquals(true, app().isAnalyticsEnabled)
        assertTrue(FirebaseAnalytics.getInstance(app()).isCollectionEnabled)

        again.findViewById<android.view.View>(ViewIds.tvPrivacyPolicy).performClick()
        val browser = shadowOf(again).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The privacy policy link opens an http address through a view intent.
        assertEquals("http", browser.data!!.scheme)
    }

    @Test
    fun withoutAnyConfigurationScanOrSkipIsOffered() {
        app().setAnalyticsEnabled(false)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app().getString(R.string.scan_qr_code_message), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The start after the button click runs on the main looper, so the looper is idled before
        // the check.
        ShadowLooper.idleMainLooper()
        assertEquals(CodeReaderActivity::class.java.name, nextStarted().component!!.className)

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The negative button skips scanning and leads to settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(SettingsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun storedConfigurationsWithNoneActiveOpenSettings() {
        val server = startServer()
        try {
            app().setAnalyticsEnabled(false)
            app().configList = listOf(configuration(server))
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            assertEquals(SettingsActivity::class.java.name, nextStarted().component!!.className)
        } finally {
            server.stop()
        }
    }

    @Test
    fun signedInGoesOnToMainAfterTheAnimation() {
        val server = startServer()
        try {
            signIn(server)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // Right after setup nothing has started, because the move to the main screen waits on
            // the splash delay.
            assertNull(shadowOf(app()).nextStartedActivity)
            // Two seconds of main-looper time are enough for MainActivity to start and the splash
            // to finish.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
            assertTrue(splash.isFinishing)
        } finally {
            server.stop()
        }
    }

    @Test
    fun signedOutStartsTheSignInOnce() {
        val server = startServer()
        try {
            app().setAnalyticsEnabled(false)
            app().configuration = configuration(server)
            val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
            waitFor("browser") { shadowOf(app()).peekNextStartedActivity() != null }
            val browser = nextStarted()
            // Only the path is compared, because the query carries a random state value.
            assertEquals(Uri.parse(configuration(server).getString("pu") + "authorization.oauth2").path, browser.data!!.path)
            // Cycling the activity through pause, stop, restart and resume, then idling for a
            // second, must not start a second sign-in.
            controller.pause().stop().restart().start().resume()
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            assertNull(shadowOf(app()).nextStartedActivity)
        } finally {
            server.stop()
        }
    }
}
