/*
 * Checks how TimelineActivity renders a message's events under Robolectric, with each test signed
 * in beforehand against its own IonServer. open passes the message as JSON in SEARCH_EXTRA and
 * idles the main looper until the caption shows the message id, so the assertions run only after
 * the rows are drawn. Clicking a row raises an alert dialog, whose message and title the tests
 * read through its shadow.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server, which stop()
     * shuts down again.
     */
    private val server = startServer()

    @Before
    fun signIn() = signIn(server)

    @After
    fun stop() = server.stop()

    private fun open(messageId: String): TimelineActivity {
        val message = JSONObject().put("message_id", messageId).put("document_noun", "PurchaseOrder")
        val intent = Intent(app(), TimelineActivity::class.java).putExtra(SEARCH_EXTRA, message.toString())
        val activity = Robolectric.buildActivity(TimelineActivity::class.java, intent).setup().get()
        // Times out after waitFor's 15 seconds if the caption never becomes the id, as when
        // loading fails.
        waitFor("events") { activity.findViewById<TextView>(R.id.tvCaption).text == messageId }
        return activity
    }

    private fun items(activity: TimelineActivity) = activity.findViewById<ViewGroup>(R.id.layoutRoot).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }
    }

    /**
     * createdFromResId is the drawable's resource id, which is why the asserts compare it against
     * R.drawable ids.
     */
    private fun image(item: View, id: Int) = shadowOf(item.findViewById<ImageView>(id).drawable).createdFromResId

    private fun popup(item: View): String {
        item.performClick()
        // The dialog stays the latest one, so a caller can still read its title afterwards.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun singleEventsShowWithArrowIconAndPopup() {
        val activity = open("MSG-0004")
        val items = items(activity)
        assertEquals(4, items.size)    // first date, two entries, last date
        assertEquals(R.drawable.ic_tl_arrow_left, image(items[1], R.id.ivArrow))
        assertEquals(R.drawable.application_cp, image(items[1], R.id.ivIcon))
        assertEquals(R.drawable.ic_tl_arrow_right, image(items[2], R.id.ivArrow))
        assertEquals(R.drawable.mapping_activity_2, image(items[2], R.id.ivIcon))
        assertEquals("Message sent", items[1].findViewById<TextView>(R.id.tvEventText).text.toString())
        assertTrue(popup(items[1]).startsWith("Message sent\n\nMessage MSG-0004 was sent by crm.\n\n"))
        assertEquals("crm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutMoreData).visibility)
        // an event that names no source shows the unknown icon
        assertEquals(R.drawable.unknown_component, image(items(open("MSG-0005"))[1], R.id.ivIcon))
    }

    @Test
    fun groupedEventsShowEachSubEventsPopup() {
        val activity = open("MSG-0001")
        // Only entry rows carry ivIcon. Date rows lack it, and sub-events are picked out below by
        // having text but no icon.
        val entries = items(activity).filter { it.findViewById<View>(R.id.ivIcon) != null }
        // cloud.queue 3+4, connect 15-17, erp 1,2,5, listener 25,21-24,207,208, monitor 200,6,11-14, policy 201,209-211, workflow 202-205
        assertEquals(listOf(R.drawable.jms_cp, R.drawable.manual_action, R.drawable.application_cp, R.drawable.message_listener,
                R.drawable.monitor, R.drawable.activation_policy, R.drawable.workflow).sorted(), entries.map { image(it, R.id.ivIcon) }.sorted())
        // Both lists are sorted, so the order of the groups on screen does not matter. Each count
        // follows the comment above, e.g. listener's 25, 21 to 24, 207 and 208 make 1 + 4 + 2 = 7
        // messages.
        assertEquals(listOf("2 messages", "3 messages", "3 messages", "7 messages", "6 messages", "4 messages", "4 messages").sorted(),
                entries.map { it.findViewById<TextView>(R.id.tvEventText).text.toString() }.sorted())

        val subEvents = items(activity).filter { it.findViewById<View>(R.id.ivIcon) == null && it.findViewById<View>(R.id.tvEventText) != null }
        val monitor = subEvents.first { it.findViewById<TextView>(R.id.tvEventText).text == "Monitor triggered" }
        val text = popup(monitor)
        assertTrue(text, text.contains("Monitor LateOrders triggered for message MSG-0001."))
        assertTrue(text, text.contains("Monitor LateOrders (version 2), alerts AL-1, AL-2\nType Threshold at Berlin for PurchaseOrder"))
        val failed = subEvents.first { it.findViewById<TextView>(R.id.tvEventText).text == "Activation policy workflow failed" }
        assertTrue(popup(failed).endsWith("Activation policy Approve (version 3, Rule)\nWorkflow ApproveOrder failed: Timeout"))
    }

    @Test
    fun expiredTokenIsRenewedAndTheEventsLoaded() {
        server.expireAccessTokens()
        val before = app().authState.accessToken
        // The expired token does not stop loading: the four rows still come, and the token
        // afterwards differs.
        assertEquals(4, items(open("MSG-0004")).size)
        assertTrue(before != app().authState.accessToken)

        // signed out, the renewal gives no token the server takes: the error shows after one try
        app().authState.update(null)
        // Here the caption is expected to show the error string instead of the id, so open cannot
        // be used.
        val intent = Intent(app(), TimelineActivity::class.java).putExtra(SEARCH_EXTRA, JSONObject().put("message_id", "MSG-0004").toString())
        val activity = Robolectric.buildActivity(TimelineActivity::class.java, intent).setup().get()
        waitFor("error") { activity.findViewById<TextView>(R.id.tvCaption).text == app().getString(R.string.error) }
    }

    @Test
    fun homeOpensMain() {
        val activity = open("MSG-0004")
        // The shadow fires the Home item as if tapped, and the next queued start must name
        // MainActivity.
        shadowOf(activity).clickMenuItem(R.id.action_goto_home)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }
}
