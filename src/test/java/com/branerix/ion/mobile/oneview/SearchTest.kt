/*
 * Exercises SearchActivity against the local server after sign-in. The tests cover facets from the
 * server filling the document type spinner, a saved search reopened for editing, the additional
 * fields dialog, reauthorization on 401, and the facet error message. open starts the activity and
 * waits until the type spinner is enabled and has items, which marks facet loading as done. pick
 * drives a MultiSelectSpinner's dialog. done presses the done menu item and returns the
 * DocumentsActivity intent it starts, with the search as JSON in SEARCH_EXTRA and the name in
 * SEARCH_NAME_EXTRA.
 */
package com.branerix.ion.mobile.oneview

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import com.branerix.ion.mobile.oneview.search.AdvancedSearch
import com.branerix.ion.mobile.oneview.search.BasicSearch
import com.branerix.ion.mobile.oneview.search.IonDateFormat
import com.branerix.ion.mobile.oneview.ui.DateTimeButton
import com.branerix.ion.mobile.oneview.ui.MultiSelectSpinner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val server = startServer()
    private val dates = IonDateFormat()

    @Before
    fun signIn() = signIn(server)

    @After
    fun stop() = server.stop()

    private fun open(intent: Intent = Intent()): SearchActivity {
        // setClass aims a caller's intent, which may carry only extras, at SearchActivity.
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent.setClass(app(), SearchActivity::class.java)).setup().get()
        val types = activity.findViewById<MultiSelectSpinner>(R.id.spDocumentName)
        // The spinner stays disabled or empty until the facets arrive, so this wait gates every
        // test.
        waitFor("facets") { types.isEnabled && types.items.isNotEmpty() }
        return activity
    }

    /** Toggles items in a spinner's dialog, types the query in its search field and saves. */
    private fun pick(spinner: MultiSelectSpinner, vararg items: String, query: String = "") {
        spinner.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val rows = dialog.findViewById<ViewGroup>(R.id.container)
        for (i in 0 until rows.childCount) {
            // Rows are tagged with their item value, and a click toggles the checkbox, so naming
            // an already checked item unchecks it.
            if (rows.getChildAt(i).tag in items) rows.getChildAt(i).findViewById<CheckBox>(R.id.cbChecked).performClick()
        }
        // The query is typed after toggling and before saving, so a test can save while the list
        // is filtered.
        dialog.findViewById<SearchView>(R.id.search_view).setQuery(query, false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the looper so the dialog's save runs before the spinner text is read.
        ShadowLooper.idleMainLooper()
    }

    private fun done(activity: SearchActivity): Intent {
        shadowOf(activity).clickMenuItem(R.id.action_search_done)
        // done finishes SearchActivity as it starts the documents screen.
        assertTrue(activity.isFinishing)
        return nextStarted().also { assertEquals(DocumentsActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun newSearchReachesItsDocuments() {
        val activity = open()
        val types = activity.findViewById<MultiSelectSpinner>(R.id.spDocumentName)
        assertEquals(listOf("Inventory.Count", "Invoice.Supplier", "Order.Purchase", "Order.Sales", "Shipment.Advance"), types.items)
        pick(types, "Order.Purchase", "Order.Sales")
        // Two picks show the first name followed by "and 1 more".
        assertEquals("Order.Purchase and 1 more", types.text.toString())
        // a saved item unchecked stays so while the list is filtered
        pick(types, "Order.Sales", query = "Order")
        assertEquals("Order.Purchase", types.text.toString())
        activity.findViewById<EditText>(R.id.txtDocumentId).setText("PO-1001")
        activity.findViewById<View>(R.id.tvDateTimeRange).performClick()
        val ranges = ShadowPopupMenu.getLatestPopupMenu()
        // Choosing a custom range reveals the start and end buttons, whose dates are set directly
        // below.
        shadowOf(ranges).onMenuItemClickListener.onMenuItemClick(ranges.menu.findItem(R.id.action_custom_range))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutRangeButtons).visibility)
        activity.findViewById<DateTimeButton>(R.id.btnStartDate).date = dates.parse("2026-12-10T09:00:00.000Z")
        activity.findViewById<DateTimeButton>(R.id.btnEndDate).date = dates.parse("2026-12-31T00:00:00.000Z")
        activity.findViewById<EditText>(R.id.txtSearchName).setText("Purchases")

        val intent = done(activity)
        assertEquals("Purchases", intent.getStringExtra(SEARCH_NAME_EXTRA))
        val documents = afterSetup { Robolectric.buildActivity(DocumentsActivity::class.java, intent).setup().get() }
        // Only PO-1001 matches, so the caption reads "1 messages" once the documents have loaded.
        waitFor("documents") { documents.findViewById<TextView>(ViewIds.tvCaption).text == "1 messages" }
        // single also checks that exactly one search was stored, under the given name and equal to
        // the search the intent carried.
        val saved = app().loadSearches().single()
        assertEquals("Purchases", saved.getString("name"))
        assertEquals(AdvancedSearch(JSONObject(intent.getStringExtra(SEARCH_EXTRA)!!)), AdvancedSearch(saved.getJSONObject("search")))
    }

    @Test
    fun savedSearchOpensForEditAndKeepsWhatWasNotChanged() {
        // The first argument is 3 and dates are given, so the form opens on "Custom range" with
        // the range buttons shown.
        val original = AdvancedSearch(BasicSearch(3, listOf("Order.Sales"), "SO-2001",
                dates.parse("2026-12-01T00:00:00.000Z"), dates.parse("2026-12-20T00:00:00.000Z")),
                mapOf("Status|list|status" to listOf("Failed"), "Location|text|location" to "Berlin"))
        val activity = open(Intent().putExtra(SEARCH_EXTRA, original.toJsonString()).putExtra(SEARCH_NAME_EXTRA, "Sales"))
        assertEquals("Custom range", activity.findViewById<TextView>(R.id.tvDateTimeRange).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutRangeButtons).visibility)
        assertEquals("Order.Sales", activity.findViewById<TextView>(R.id.spDocumentName).text.toString())
        assertEquals("SO-2001", activity.findViewById<EditText>(R.id.txtDocumentId).text.toString())
        assertEquals("Sales", activity.findViewById<EditText>(R.id.txtSearchName).text.toString())
        // checkSet holds the keys of the advanced fields the screen shows.
        assertEquals(setOf("Status|list|status", "Location|text|location"), activity.checkSet)
        val rows = activity.findViewById<ViewGroup>(R.id.layoutAdvanced)
        // Each advanced row yields its label and value texts, blanks dropped, in the search map's
        // order.
        assertEquals(listOf("Status", "Failed", "Location", "Berlin"),
                (0 until rows.childCount).flatMap { texts(rows.getChildAt(it)).filter { text -> text.isNotEmpty() } })

        // Pressing done without changes gives back a search equal to the original.
        assertEquals(original, AdvancedSearch(JSONObject(done(activity).getStringExtra(SEARCH_EXTRA)!!)))
    }

    @Test
    fun additionalFieldsOfferOnlyFieldsNotOnTheScreen() {
        val search = AdvancedSearch(BasicSearch(), mapOf("Sender|list|document_sent_from" to listOf("lid://crm")))
        val activity = open(Intent().putExtra(SEARCH_EXTRA, search.toJsonString()))
        // Calls onOptionsItemSelected with the item taken from the options menu, as a menu tap
        // would.
        activity.onOptionsItemSelected(shadowOf(activity).optionsMenu.findItem(R.id.action_additional_fields))
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val rows = dialog.findViewById<ViewGroup>(R.id.container)
        // Only tagged rows are field entries; rows with a null tag are left out.
        val offered = (0 until rows.childCount).map { rows.getChildAt(it) }.filter { it.tag != null }
        // Sender is already on the screen, so the dialog does not offer it.
        assertFalse(offered.any { it.tag == "Sender|list|document_sent_from" })
        offered.first { it.tag == "Status|list|status" }.findViewById<CheckBox>(R.id.cbChecked).performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        // Index 1: the new Status row comes after the Sender row already at index 0.
        val status = activity.findViewById<ViewGroup>(R.id.layoutAdvanced).getChildAt(1)
        assertEquals("Status|list|status", status.tag)
        val values = status.findViewById<MultiSelectSpinner>(R.id.spValue)
        // The values of a newly added list field load from the server, so the test waits for them
        // before picking.
        waitFor("status values") { values.items == listOf("Acknowledged", "Delivered", "Failed") }
        pick(values, "Failed")
        val filter = AdvancedSearch(JSONObject(done(activity).getStringExtra(SEARCH_EXTRA)!!)).toFilterString()
        // The new field's clause follows the existing Sender clause at the end of the filter.
        assertTrue(filter, filter.endsWith(" and (document_sent_from eq 'lid://crm') and (status eq 'Failed')"))
    }

    @Test
    fun facetsReauthorizeOnA401AndShowOtherErrors() {
        // After this, the server rejects the current access token, so the facet request gets a
        // 401. open still succeeds, and the token has changed, so the app reauthorized and
        // retried.
        server.expireAccessTokens()
        val before = app().authState.accessToken
        open()
        assertFalse(before == app().authState.accessToken)

        server.stop()
        // With the server stopped, the facet load fails and the screen shows the facet_load_error
        // text.
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        waitFor("message") { texts(content).contains(app().getString(R.string.facet_load_error)) }
        // Takes the last child of the content view as a ViewGroup and its second child as the
        // control that opens the error details dialog.
        val details = content.getChildAt(content.childCount - 1).let { it as ViewGroup }.getChildAt(1)
        details.performClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.isNotEmpty())
    }
}
