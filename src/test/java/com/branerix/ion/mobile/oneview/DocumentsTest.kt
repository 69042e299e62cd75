/*
 * Robolectric tests of DocumentsActivity against the local test server, with each test signed in
 * first. open starts the activity with a search JSON and a name in the extras, loaded waits until
 * the caption ends in "messages", and rows reads each row's texts through the list's adapter. The
 * tests cover listing and saving a named search, paging with the search box filter, renewal of an
 * expired token, and the failure view with its retry.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.support.v7.widget.SearchView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val server = startServer()

    @Before
    fun signIn() = signIn(server)

    @After
    fun stop() = server.stop()

    /**
     * The name defaults to empty, and the test that opens without a name finds no saved search.
     */
    private fun open(search: String, name: String = ""): DocumentsActivity {
        val intent = Intent(app(), DocumentsActivity::class.java).putExtra(SEARCH_EXTRA, search).putExtra(SEARCH_NAME_EXTRA, name)
        return afterSetup { Robolectric.buildActivity(DocumentsActivity::class.java, intent).setup().get() }
    }

    private fun caption(activity: DocumentsActivity) = activity.findViewById<TextView>(ViewIds.tvCaption).text.toString()

    private fun loaded(activity: DocumentsActivity) = waitFor("documents") { caption(activity).endsWith("messages") }

    /** Each row's texts: verb, noun, id, number of messages. */
    private fun rows(activity: DocumentsActivity): List<List<String>> {
        val list = activity.findViewById<ListView>(ViewIds.lvDocuments)
        // Each row view is built fresh from the adapter, with no recycled view.
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }
    }

    @Test
    fun documentsMatchingTheSearchAreListedAndSaved() {
        val activity = open(searchJson("Order.Purchase", "Order.Sales"), "Orders")
        loaded(activity)
        // PO-1001 has 2 messages and each of the other three documents has 1, so 2 + 1 + 1 + 1 =
        // 5.
        assertEquals("5 messages", caption(activity))
        assertEquals(listOf(listOf("Process", "PurchaseOrder", "PO-1001", "2"), listOf("Process", "PurchaseOrder", "PO-1002", "1"),
                listOf("Sync", "SalesOrder", "SO-2001", "1"), listOf("Show", "SalesOrder", "SO-2002", "1")), rows(activity))
        val list = activity.findViewById<ListView>(ViewIds.lvDocuments)
        val verb = list.adapter.getView(2, null, list).findViewById<TextView>(R.id.tvDocumentVerb)
        // The third row's verb "Sync" gets the bkg_sync background.
        assertEquals(R.drawable.bkg_sync, shadowOf(verb.background).createdFromResId)

        val saved = app().loadSearches().single()
        assertEquals("Orders", saved.getString("name"))
        assertEquals(5, saved.getInt("messages"))
        // The saved search counts 4 documents, one for each row.
        assertEquals(4, saved.getInt("documents"))

        // Clicking index 3 opens the messages of SO-2002.
        shadowOf(list).performItemClick(3)
        val messages = nextStarted()
        assertEquals(MessagesActivity::class.java.name, messages.component!!.className)
        val document = JSONObject(messages.getStringExtra(SEARCH_EXTRA)!!)
        assertEquals("SO-2002", document.getString("document_id"))
        // The search's two document types become one filter, joined with "or" in the order given
        // and stored under the nested extra key.
        assertEquals("(document_type eq 'Order.Purchase' or document_type eq 'Order.Sales')", document.getString(SEARCH_EXTRA))
    }

    @Test
    fun moreDataLoadsTheNextPageAndTheSearchBoxFilters() {
        val activity = open(searchJson("Inventory.Count", "Order.Sales"))
        loaded(activity)
        // The first page reports 500 messages and leaves the more-data row visible.
        assertEquals("500 messages", caption(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.layoutMoreData).visibility)
        activity.findViewById<View>(ViewIds.btnMoreData).performClick()
        // The second page adds 3 messages, for 503, and hides the more-data row.
        waitFor("page 2") { caption(activity) == "503 messages" }
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.layoutMoreData).visibility)
        assertEquals(listOf("IC-1", "SO-2001", "SO-2002"), rows(activity).map { it[2] })

        val searchView = shadowOf(activity).optionsMenu.findItem(R.id.action_documents_search).actionView as SearchView
        searchView.setQuery("so-", false)
        // The lowercase "so-" still matches SO-2001 and SO-2002, so the box matches ids regardless
        // of case.
        assertEquals(listOf("SO-2001", "SO-2002"), rows(activity).map { it[2] })
        // A search opened without a name is not saved.
        assertTrue(app().loadSearches().isEmpty())
    }

    @Test
    fun expiredTokenIsRenewedAndTheLoadRetried() {
        // The first data request is refused for an expired token, which should trigger a refresh
        // and a second load.
        server.expireAccessTokens()
        val before = app().authState.accessToken
        val activity = open(searchJson("Order.Sales"))
        loaded(activity)
        assertEquals("2 messages", caption(activity))
        // A changed access token shows that the refresh actually ran.
        assertNotEquals(before, app().authState.accessToken)
    }

    @Test
    fun otherErrorsShowTheFailureViewWhoseRetryLoadsAgain() {
        // With the server stopped, the load fails with a connection error instead of an HTTP
        // status.
        server.stop()
        val activity = open(searchJson("Order.Sales"))
        val failure = activity.findViewById<View>(R.id.layoutFailure)
        waitFor("failure") { failure.visibility == View.VISIBLE }
        assertEquals("Error", caption(activity))
        assertEquals(app().getString(R.string.search_load_error), failure.findViewById<TextView>(R.id.tvFailureMessage).text.toString())
        failure.findViewById<View>(R.id.btnDetails).performClick()
        // The details dialog shows the exception's message.
        assertEquals("Connection refused", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        failure.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, failure.visibility)
        // Retry hides the failure view and shows the loading caption at once, before any answer
        // arrives.
        assertEquals(app().getString(R.string.loading_), caption(activity))
        // The server is still stopped, so the retry fails and the view comes back.
        waitFor("failure again") { failure.visibility == View.VISIBLE }
    }
}
