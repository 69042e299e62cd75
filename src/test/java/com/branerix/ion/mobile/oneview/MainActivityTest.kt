/*
 * Drives MainActivity through Robolectric, with saved searches written beforehand through
 * app().saveSearches. It checks how the searches are grouped into cards, what the star, the item
 * menu and a tap on a row do, and that back asks before leaving. Helpers build one saved-search
 * record, start the activity, and walk the card container to read captions and names or to find a
 * row by name. The activity reads stored searches during setup, so each test saves first and
 * starts afterwards.
 */
package com.branerix.ion.mobile.oneview

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * One stored record with the fields a card row shows; messages 3 and documents 2 become the
     * text "3 messages, 2 documents" checked below.
     */
    private fun saved(name: String, lastUpdated: Long, favorite: Boolean) = JSONObject()
            .put("name", name).put("search", JSONObject(searchJson("Order.Purchase")))
            .put("lastUpdated", lastUpdated).put("favorite", favorite).put("messages", 3).put("documents", 2)

    /**
     * setup runs the activity through create, start and resume, so the cards are already filled
     * when it is returned.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun cards(main: MainActivity) = main.findViewById<ViewGroup>(ViewIds.layoutContainer)

    /** Caption and search names of each card. */
    private fun cardNames(main: MainActivity) = (0 until cards(main).childCount).map { index ->
        val card = cards(main).getChildAt(index)
        // Each card keeps its search rows in layoutSearches; children without a tvName are skipped
        // by the mapNotNull below.
        val items = card.findViewById<ViewGroup>(R.id.layoutSearches)
        card.findViewById<TextView>(ViewIds.tvCaption).text.toString() to (0 until items.childCount)
                .mapNotNull { items.getChildAt(it).findViewById<TextView>(R.id.tvName)?.text?.toString() }
    }

    private fun item(main: MainActivity, name: String): View {
        val items = (0 until cards(main).childCount).flatMap { card ->
            val group = cards(main).getChildAt(card).findViewById<ViewGroup>(R.id.layoutSearches)
            (0 until group.childCount).map { group.getChildAt(it) }
        }
        // first throws if no row carries the name, which fails the test at this point.
        return items.first { it.findViewById<TextView>(R.id.tvName)?.text == name }
    }

    @Test
    fun savedSearchesShowAsTwoCardsNewestFirst() {
        val empty = start()
        // With nothing saved, the empty state shows and the scroll container is INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, empty.findViewById<View>(ViewIds.layoutEmptyState).visibility)
        assertEquals(View.INVISIBLE, empty.findViewById<View>(ViewIds.scrollContainer).visibility)

        // lastUpdated values are 100, 200 and 300, and only "star" is a favorite. Expected:
        // Favorites holds only "star", and Recent holds "new" (300) before "old" (100). So recent
        // rows are ordered newest first by lastUpdated, and favorites are kept out of the recent
        // card.
        app().saveSearches(listOf(saved("old", 100, false), saved("star", 200, true), saved("new", 300, false)))
        val main = start()
        assertEquals(View.VISIBLE, main.findViewById<View>(ViewIds.scrollContainer).visibility)
        assertEquals(listOf("Favorites" to listOf("star"), "Recent searches" to listOf("new", "old")), cardNames(main))
        assertEquals("3 messages, 2 documents", item(main, "new").findViewById<TextView>(R.id.tvMessagesDocs).text)
    }

    @Test
    fun theStarMovesASearchToTheOtherCard() {
        app().saveSearches(listOf(saved("old", 100, false), saved("new", 300, false)))
        val main = start()
        item(main, "old").findViewById<View>(R.id.btnFavorite).performClick()
        // Advances the main looper by 250 ms so any work the click posted with a delay runs before
        // the cards are read.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        assertEquals(listOf("Favorites" to listOf("old"), "Recent searches" to listOf("new")), cardNames(main))
        // The star is stored, not only moved on screen.
        assertTrue(app().loadSearches().first { it.getString("name") == "old" }.getBoolean("favorite"))
    }

    @Test
    fun itemMenuEditsOrDeletesAndTapOpensDocuments() {
        app().saveSearches(listOf(saved("old", 100, false), saved("new", 300, false)))
        val main = start()
        item(main, "new").findViewById<View>(R.id.btnMore).performClick()
        var popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the edit item, as a user's choice would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_edit))
        val edit = nextStarted()
        assertEquals(SearchActivity::class.java.name, edit.component!!.className)
        assertEquals("new", edit.getStringExtra(SEARCH_NAME_EXTRA))
        // Both sides are parsed and written again, so the check compares JSON content rather than
        // the raw extra string.
        assertEquals(JSONObject(searchJson("Order.Purchase")).toString(), JSONObject(edit.getStringExtra(SEARCH_EXTRA)!!).toString())

        // A tap on the row itself, not on its buttons, opens the documents screen.
        item(main, "new").performClick()
        assertEquals(DocumentsActivity::class.java.name, nextStarted().component!!.className)

        item(main, "old").findViewById<View>(R.id.btnMore).performClick()
        popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_delete))
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete the saved search old?", shadowOf(ask).message.toString())
        // Confirms the delete; the looper is idled afterwards so the removal runs before the
        // checks.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("new"), app().loadSearches().map { it.getString("name") })
        // The Favorites card is absent here because no favorite exists; the deletion shows in both
        // storage and the screen.
        assertEquals(listOf("Recent searches" to listOf("new")), cardNames(main))
    }

    @Test
    fun plusOpensSearchAndBackAsksFirst() {
        val main = start()
        main.findViewById<View>(ViewIds.fabAdd).performClick()
        assertEquals(SearchActivity::class.java.name, nextStarted().component!!.className)

        // Back does not finish at once: a dialog asks first, and only its positive button finishes
        // the activity.
        main.onBackPressed()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(main.isFinishing)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.isFinishing)
    }
}
