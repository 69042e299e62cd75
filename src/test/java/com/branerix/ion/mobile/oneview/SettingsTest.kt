/*
 * Tests SettingsActivity, which lists stored server configurations, lets one be picked, imports
 * configuration files and follows an app restriction. Configurations come from
 * configuration(server, ...) and are told apart by their "ti" and "iu" values. importFile replays
 * the file chooser round trip: the activity leaves for the chooser and comes back, and the result
 * is delivered after start and before resume. This way the activity handles the picked file with
 * its views in place.
 */
package com.branerix.ion.mobile.oneview

import android.app.Activity
import android.content.Intent
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.branerix.ion.mobile.config.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    private fun rows(settings: ActivityController<SettingsActivity>) =
            settings.get().findViewById<ViewGroup>(ViewIds.layoutContainer)

    /** Picks the file with the settings' file button, as the chooser hands it back: after onStart, before onResume. */
    private fun importFile(settings: ActivityController<SettingsActivity>, uri: Uri) {
        settings.get().findViewById<View>(ViewIds.fabFile).performClick()
        val chooser = shadowOf(settings.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Leaves for the chooser and comes back; the result lands between start and resume.
        settings.pause().stop().restart().start()
        shadowOf(settings.get()).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        settings.resume()
    }

    /**
     * Writes the text to a temporary file and returns its file URI.
     */
    private fun file(text: String) = Uri.fromFile(File.createTempFile("config", ".json").apply { writeText(text) })

    @Test
    fun storedConfigurationsAreListedAndOneIsPicked() {
        val first = configuration(server)
        val second = configuration(server, tenant = "OTHER")
        // The list is set before the activity starts, since rows are built during setup.
        app().configList = listOf(first, second)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Each configuration shows two texts, its "iu" value and its tenant, in list order.
        assertEquals(listOf(first.getString("iu"), TENANT, first.getString("iu"), "OTHER"), texts(rows(settings)))
        // Picking the second row makes it the active configuration, sets RESULT_OK and finishes
        // the activity.
        rows(settings).getChildAt(1).performClick()
        assertEquals("OTHER", app().configuration!!.getString("ti"))
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).resultCode)
        assertTrue(settings.get().isFinishing)
    }

    @Test
    fun configurationFilesAreImported() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // The first import becomes the active configuration and the only row.
        importFile(settings, file(configuration(server).toString()))
        assertEquals(TENANT, app().configuration!!.getString("ti"))
        assertEquals(1, rows(settings).childCount)

        // a content URI, as a document provider gives it: added, while the first stays active
        val content = Uri.parse("content://documents/other.json")
        // The content URI is registered with the shadow resolver, so opening it yields these
        // bytes.
        shadowOf(app().contentResolver).registerInputStream(content,
                ByteArrayInputStream(configuration(server, tenant = "OTHER").toString().toByteArray()))
        importFile(settings, content)
        // A second import is appended after the first, while the first stays active.
        assertEquals(listOf(TENANT, "OTHER"), app().configList.map { it.getString("ti") })
        assertEquals(TENANT, app().configuration!!.getString("ti"))

        // Importing an identical configuration again is refused with a toast, and the list keeps 2
        // entries.
        importFile(settings, file(configuration(server).toString()))
        assertEquals(app().getString(R.string.ion_library_already_exist), ShadowToast.getTextOfLatestToast())
        assertEquals(2, app().configList.size)

        // A file without the "cs" key is refused with the wrong-config toast and is not added.
        importFile(settings, file(configuration(server).apply { remove("cs") }.toString()))
        assertEquals(app().getString(R.string.ion_library_wrong_config_file), ShadowToast.getTextOfLatestToast())
        assertEquals(2, app().configList.size)
    }

    @Test
    fun customEntryIsDeletedFromItsMenu() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        importFile(settings, file(configuration(server).toString()))
        // Imported entries show their more button; the first item of its menu deletes the entry
        // from both the list and the screen.
        val more = rows(settings).getChildAt(0).findViewById<View>(ViewIds.ivMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        assertEquals(0, app().configList.size)
        assertEquals(0, rows(settings).childCount)
    }

    @Test
    fun addButtonsShowOnlyWhileCustomServersAreAllowed() {
        val visible = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Without any restriction set, the scan button shows.
        assertEquals(View.VISIBLE, visible.findViewById<View>(ViewIds.fabScan).visibility)

        val restrictions = app().getSystemService(RestrictionsManager::class.java)
        // Setting allow_custom_server_list to false hides the scan, file and add buttons in a
        // newly started activity.
        shadowOf(restrictions).setApplicationRestrictions(Bundle().apply { putBoolean("allow_custom_server_list", false) })
        val hidden = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for (id in listOf(ViewIds.fabScan, ViewIds.fabFile, ViewIds.fabAdd)) {
            assertEquals(View.GONE, hidden.findViewById<View>(id).visibility)
        }
    }
}
