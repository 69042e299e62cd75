/*
 * Tests MessagesActivity against the local server, signing in before each test. open builds the
 * extra that a documents row would pass on: the document's type, id and noun, with the search
 * filter nested under SEARCH_EXTRA in the same JSON. It then waits until the caption ends with
 * "messages", which marks the load as done. ids reads the message ids in their current row order,
 * so sort and paging results can be compared as lists.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val server = startServer()

    @Before
    fun signIn() = signIn(server)

    @After
    fun stop() = server.stop()

    /** Opens the messages of a document as the documents screen hands it on: its row and the filter. */
    private fun open(type: String, id: String): MessagesActivity {
        // The filter sits inside the document JSON itself, under the same SEARCH_EXTRA key the
        // intent uses.
        val document = JSONObject().put("document_type", type).put("document_id", id).put("document_noun", "Noun")
                .put(SEARCH_EXTRA, "(document_type eq '$type')")
        val intent = Intent(app(), MessagesActivity::class.java).putExtra(SEARCH_EXTRA, document.toString())
        val activity = Robolectric.buildActivity(MessagesActivity::class.java, intent).setup().get()
        // The caption only ends with "messages" once the load has finished, so polling it waits
        // for the server's answer.
        waitFor("messages") { activity.findViewById<TextView>(R.id.tvCaption).text.endsWith("messages") }
        return activity
    }

    private fun ids(activity: MessagesActivity): List<String> {
        val root = activity.findViewById<ViewGroup>(R.id.layoutRoot)
        // Children without a tvMessageId are skipped, so only message rows count.
        return (0 until root.childCount).mapNotNull { root.getChildAt(it).findViewById<TextView>(R.id.tvMessageId)?.text?.toString() }
    }

    @Test
    fun messagesOfTheDocumentInEachSortOrder() {
        val activity = open("Order.Purchase", "PO-1001")
        assertEquals("PO-1001: 2 messages", activity.findViewById<TextView>(R.id.tvCaption).text.toString())
        // Rows start in ascending order. action_desc reverses them. The first action_datetime
        // gives ascending again, and a second one flips to descending, so that item toggles.
        // action_asc restores ascending.
        assertEquals(listOf("MSG-0001", "MSG-0002"), ids(activity))
        shadowOf(activity).clickMenuItem(R.id.action_desc)
        assertEquals(listOf("MSG-0002", "MSG-0001"), ids(activity))
        shadowOf(activity).clickMenuItem(R.id.action_datetime)
        assertEquals(listOf("MSG-0001", "MSG-0002"), ids(activity))
        shadowOf(activity).clickMenuItem(R.id.action_datetime)
        assertEquals(listOf("MSG-0002", "MSG-0001"), ids(activity))
        shadowOf(activity).clickMenuItem(R.id.action_asc)
        assertEquals(listOf("MSG-0001", "MSG-0002"), ids(activity))

        // After action_asc the first row is MSG-0001; tapping it hands that row's JSON to
        // TimelineActivity.
        activity.findViewById<ViewGroup>(R.id.layoutRoot).getChildAt(0).performClick()
        val timeline = nextStarted()
        assertEquals(TimelineActivity::class.java.name, timeline.component!!.className)
        assertEquals("MSG-0001", JSONObject(timeline.getStringExtra(SEARCH_EXTRA)!!).getString("message_id"))
    }

    @Test
    fun moreDataPagesThroughTheMessages() {
        val activity = open("Inventory.Count", "IC-1")
        // The caption counts the messages loaded so far: 500 after the first page and 501 after
        // more data. Once nothing remains, layoutMoreData is GONE.
        assertEquals("IC-1: 500 messages", activity.findViewById<TextView>(R.id.tvCaption).text.toString())
        activity.findViewById<View>(R.id.btnMoreData).performClick()
        waitFor("page 2") { activity.findViewById<TextView>(R.id.tvCaption).text.toString() == "IC-1: 501 messages" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutMoreData).visibility)
    }
}
