/*
 * Shows saved searches from the application as two cards: favorites first, then recent searches.
 * onStart calls refreshViews, which loads and sorts the list into the shared searches field,
 * switches between the list and the empty state, and rebuilds the cards. Each row built by
 * addSearchItem shows summary fields and wires up three actions: a favorite toggle, an edit/delete
 * popup, and a tap that opens DocumentsActivity. Toggling a favorite edits and saves the in-memory
 * list and rebuilds only the cards. Deleting reloads from the application, saves, and runs a full
 * refresh.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

import com.branerix.ion.mobile.oneview.app.OneViewApplication
import com.branerix.ion.mobile.oneview.search.SearchHelper

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Forwarders to private instance members, which the click lambdas call with the activity.
     */
    companion object {
        private fun getApp(activity: MainActivity) = activity.application

        private fun setSearches(activity: MainActivity, list: MutableList<JSONObject>) {
            activity.searches = list
        }

        private fun getSearches(activity: MainActivity) = activity.searches

        private fun refreshCards(activity: MainActivity) = activity.buildCards()

        private fun refreshAll(activity: MainActivity) = activity.refreshViews()
    }

    /**
     * Assigned in onCreate, which runs before onStart first calls loadSearches.
     */
    private lateinit var application: OneViewApplication
    /**
     * Stays null until the first loadSearches. Null or empty shows the empty state.
     */
    private var searches: MutableList<JSONObject>? = null

    /**
     * The getJSONObject, getString, getInt and getJSONArray calls throw JSONException if their key
     * is missing. The opt* fields fall back to 0 or false instead. The inflated row is appended to
     * group.
     */
    private fun addSearchItem(inflater: LayoutInflater, savedSearch: JSONObject, group: ViewGroup) {
        val search = savedSearch.getJSONObject("search")
        val basicSearch = search.getJSONObject("basicSearch")
        val view = inflater.inflate(R.layout.oneview_search_item, group, false)

        view.findViewById<TextView>(R.id.tvName).text = savedSearch.getString("name")

        val dateTimeRangeIndex = basicSearch.getInt("dateTimeRangeIndex")
        view.findViewById<TextView>(R.id.tvDateTimeRange).text =
                "${getString(R.string.date_time_range)}: ${getString(SearchHelper.getTimeRangeLabel(dateTimeRangeIndex))}"

        val documentId = basicSearch.getString("documentId")
        // A blank documentId shows the "all" label instead of an empty value.
        view.findViewById<TextView>(R.id.tvDocumentId).text = "${getString(R.string.document_id)}: ${if (documentId.isBlank()) getString(
            R.string.spinner_item_all
        ) else documentId}"

        val documentTypes = basicSearch.getJSONArray("documentTypes")
        // Example: for ["A","B","C"] the format gets "A" and 2 (length 3 minus 1).
        view.findViewById<TextView>(R.id.tvDocumentName).text = "${getString(R.string.document_name)}: ${when {
            documentTypes.length() == 0 -> getString(R.string.spinner_item_all)
            documentTypes.length() == 1 -> documentTypes.getString(0)
            else -> String.format(getString(R.string.multi_select_spinner_text), documentTypes.getString(0), documentTypes.length() - 1)
        }}"

        // A missing lastUpdated gives optLong 0, so the date shown is the epoch.
        view.findViewById<TextView>(R.id.tvLastUpdated).text = "${getString(R.string.last_updated)}: ${SimpleDateFormat.getDateInstance().format(Date(savedSearch.optLong("lastUpdated")))}"

        view.findViewById<TextView>(R.id.tvMessagesDocs).text = String.format(
            getString(R.string.messages_docs),
            savedSearch.optInt("messages"),
            savedSearch.optInt("documents")
        )

        val favoriteButton = view.findViewById<ImageView>(R.id.btnFavorite)
        // Only the "yes" icon gets the gold tint, applied with an SRC_ATOP color filter.
        if (savedSearch.optBoolean("favorite")) {
            favoriteButton.setImageResource(R.drawable.ic_action_favorite_yes)
            val drawable = favoriteButton.drawable
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.oneview_gold), PorterDuff.Mode.SRC_ATOP)
        } else {
            favoriteButton.setImageResource(R.drawable.ic_action_favorite_no)
        }

        // The name acts as the key. Every entry with this name is dropped, savedSearch is flipped
        // and appended, and the whole list is persisted. savedSearch stays at the end of the
        // in-memory list until the next loadSearches.
        favoriteButton.setOnClickListener { v ->
            setSearches(this, getSearches(this)!!.filter { it.optString("name", "") != savedSearch.optString("name", "") }.toMutableList())
            // savedSearch was itself in the list and was filtered out by name above, so re-adding
            // it keeps one copy. Example: [A(false), B] becomes [B, A(true)].
            savedSearch.put("favorite", !savedSearch.optBoolean("favorite"))
            getSearches(this)!!.add(savedSearch)
            getApp(this).saveSearches(getSearches(this)!!)

            if (v is ImageView) {
                if (savedSearch.optBoolean("favorite")) {
                    v.setImageResource(R.drawable.ic_action_favorite_yes)
                    val drawable = v.drawable
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.oneview_gold), PorterDuff.Mode.SRC_ATOP)
                } else {
                    v.setImageResource(R.drawable.ic_action_favorite_no)
                }
            }

            // Handler() uses the current (main) looper. Cards are rebuilt 250 ms later, which
            // moves the row to the other card. Until then the new icon stays visible in place.
            Handler().postDelayed({ refreshCards(this) }, 250)
        }

        view.findViewById<View>(R.id.btnMore).setOnClickListener { v ->
            val popupMenu = PopupMenu(this, v)
            popupMenu.inflate(R.menu.search_item_popup)
            // Returning true for every item marks the click as handled.
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_edit -> {
                        val name = savedSearch.optString("name", "")
                        val intent = Intent(this, SearchActivity::class.java)
                        // Only the inner "search" object is passed, as a JSON string, together
                        // with the saved name.
                        intent.putExtra("com.branerix.ion.mobile.oneview.SEARCH_EXTRA", search.toString())
                        intent.putExtra("com.branerix.ion.mobile.oneview.SEARCH_NAME_EXTRA", name)
                        startActivity(intent)
                    }
                    R.id.action_delete -> {
                        val builder = AlertDialog.Builder(this, R.style.DialogTheme)
                        builder.setMessage(String.format(getString(R.string.do_you_want_to_delete_saved_search), savedSearch.getString("name")))
                        builder.setPositiveButton(android.R.string.yes) { _, _ ->
                            val app = getApp(this)
                            // Reloads from the application rather than using the in-memory list,
                            // and drops every entry with this name. refreshAll then reloads,
                            // re-sorts, updates the empty state and rebuilds the cards.
                            val remaining = app.loadSearches().filter { it.optString("name", "") != savedSearch.optString("name", "") }
                            app.saveSearches(remaining)
                            refreshAll(this)
                        }
                        builder.setNegativeButton(android.R.string.cancel, CancelDialogListener)
                        builder.create().show()
                    }
                }
                true
            }
            popupMenu.show()

        }

        // Tapping the row opens DocumentsActivity with the same two extras that edit passes to
        // SearchActivity.
        view.setOnClickListener {
            val name = savedSearch.optString("name", "")
            val intent = Intent(this, DocumentsActivity::class.java)
            intent.putExtra("com.branerix.ion.mobile.oneview.SEARCH_EXTRA", search.toString())
            intent.putExtra("com.branerix.ion.mobile.oneview.SEARCH_NAME_EXTRA", name)
            startActivity(intent)
        }

        group.addView(view)
    }

    private fun loadSearches() {
        // nowTime is the fallback for a missing lastUpdated, so such entries sort as newest.
        // Example: 100, missing, 300 sorts to missing, 300, 100.
        val nowTime = System.currentTimeMillis()
        // Most recently updated searches first
        searches = application.loadSearches().sortedWith(Comparator<JSONObject> { o1, o2 -> compareValues(o2.optLong("lastUpdated", nowTime), o1.optLong("lastUpdated", nowTime)) }).toMutableList()
    }

    /**
     * Clearing the container first keeps repeated calls from stacking duplicate cards. Rows follow
     * the order of searches. After a favorite toggle, that order is the sorted list with the
     * toggled entry moved to the end.
     */
    private fun buildCards() {
        findViewById<LinearLayout>(ViewIds.layoutContainer).removeAllViews()

        // A null list leaves the container empty.
        getSearches(this)?.let {
            val inflater = layoutInflater

            val favorites = getSearches(this)!!.filter { it.optBoolean("favorite") }
            if (favorites.isNotEmpty()) {
                val card = inflater.inflate(R.layout.oneview_search_card, findViewById(ViewIds.layoutContainer), false)
                card.findViewById<TextView>(R.id.tvCaption).text = getString(R.string.favorites)

                val container = card.findViewById<LinearLayout>(R.id.layoutSearches)
                for (search in favorites) {
                    addSearchItem(inflater, search, container)
                    // Adds delimiters only between rows, never after the last one in the card.
                    if (search != favorites.last()) {
                        inflater.inflate(R.layout.oneview_delimiter, container, true)
                    }
                }

                findViewById<LinearLayout>(ViewIds.layoutContainer).addView(card)
            }

            // Every entry without a true "favorite" goes to the recent searches card, so each
            // entry lands in exactly one card.
            val recents = getSearches(this)!!.filter { !it.optBoolean("favorite") }
            if (recents.isNotEmpty()) {
                val card = inflater.inflate(R.layout.oneview_search_card, findViewById(ViewIds.layoutContainer), false)
                card.findViewById<TextView>(R.id.tvCaption).text = getString(R.string.recent_searches)

                val container = card.findViewById<LinearLayout>(R.id.layoutSearches)
                for (search in recents) {
                    addSearchItem(inflater, search, container)
                    if (search != recents.last()) {
                        inflater.inflate(R.layout.oneview_delimiter, container, true)
                    }
                }

                findViewById<LinearLayout>(ViewIds.layoutContainer).addView(card)
            }
        }
    }

    /**
     * INVISIBLE hides the view but keeps its layout space.
     */
    private fun updateEmptyState() {
        if (getSearches(this) == null || getSearches(this)!!.size == 0) {
            findViewById<ScrollView>(ViewIds.scrollContainer).visibility = View.INVISIBLE
            findViewById<LinearLayout>(ViewIds.layoutEmptyState).visibility = View.VISIBLE
        } else {
            findViewById<ScrollView>(ViewIds.scrollContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.layoutEmptyState).visibility = View.INVISIBLE
        }
    }

    /**
     * loadSearches must run first, since both the empty-state check and the card build read
     * searches.
     */
    private fun refreshViews() {
        loadSearches()
        updateEmptyState()
        buildCards()
    }

    /**
     * Back asks for confirmation. Yes cancels the dialog and then finishes the activity, and No
     * only cancels the dialog.
     */
    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this, R.style.DialogTheme)
        builder.setTitle(R.string.exit_application)
        builder.setMessage(R.string.exit_application_message)
        builder.setPositiveButton(android.R.string.yes) { dialog, _ ->
            dialog.cancel()
            finish()
        }
        builder.setNegativeButton(android.R.string.no, ExitCancelListener)
        builder.create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the application object is not a
        // OneViewApplication.
        application = getApplication() as OneViewApplication
        setContentView(R.layout.oneview_main)

        // Opens SearchActivity with no extras, unlike the edit action.
        findViewById<FloatingActionButton>(ViewIds.fabAdd).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.user_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Logout calls signOut on the application and then closes this activity.
        if (item.itemId == R.id.action_logout) {
            application.signOut(this)
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs every time the activity becomes visible, including on return from SearchActivity or
     * DocumentsActivity. This way saved or deleted searches show up without a restart.
     */
    override fun onStart() {
        super.onStart()
        refreshViews()
    }
}
