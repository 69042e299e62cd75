/*
 * Builds the search form from the search JSON in the extras, or from BasicSearch defaults when
 * there is none, and on "done" gathers the form back into an AdvancedSearch that is handed to
 * DocumentsActivity before the form finishes. Each additional field becomes a row in
 * layoutAdvanced tagged with its "label|kind|field" key, and searchDone reads the rows back by
 * that tag and by whether the row's spinner or text box is visible. Facet requests fill the
 * multi-select spinners, and each request may be repeated at most once after
 * app.runAfterAuthorization. dateTimeRangeIndex is the state shared between the range menu and
 * searchDone.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import app.http.HttpMethod
import app.http.request.HttpRequest
import com.branerix.ion.mobile.oneview.dialog.AdvancedSearchDialog
import com.branerix.ion.mobile.oneview.search.AdvancedSearch
import com.branerix.ion.mobile.oneview.search.BasicSearch
import com.branerix.ion.mobile.oneview.search.FacetSpinnerCallback
import com.branerix.ion.mobile.oneview.search.SearchHelper
import com.branerix.ion.mobile.oneview.ui.DateTimeButton
import com.branerix.ion.mobile.oneview.ui.MultiSelectSpinner
import org.json.JSONObject

/**
 * Makes a new search, or edits the one given in the extras, and shows its documents.
 */
class SearchActivity : OneViewBaseActivity()
{
    /**
     * The additional fields on the screen, as "label|kind|field" keys.
     */
    val checkSet = mutableSetOf<String>()

    /**
     * Position in rangeActions of the chosen range. Index 3 is the custom range, which shows the
     * start and end buttons.
     */
    private var dateTimeRangeIndex = 0

    /**
     * Item ids in range-index order, so an item's position here is the index stored in the search.
     * For example, action_last_7_days gives 2, and action_custom_range sits at 3, the value that
     * setDateTimeRange checks for.
     */
    private val rangeActions = listOf(R.id.action_last_hour, R.id.action_last_24_hours, R.id.action_last_7_days,
            R.id.action_custom_range, R.id.action_all_time)


    //============================================================================================//
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.oneview_search)

        // Without a search in the extras, a new one starts from BasicSearch's defaults.
        val search = intent.getStringExtra(SEARCH_EXTRA)?.let { AdvancedSearch(JSONObject(it)) }
                ?: AdvancedSearch(BasicSearch(), emptyMap<String, Any>())
        val basicSearch = search.basicSearch

        findViewById<EditText>(R.id.txtSearchName).setText(intent.getStringExtra(SEARCH_NAME_EXTRA) ?: "")
        findViewById<DateTimeButton>(R.id.btnStartDate).date = basicSearch.startDate
        findViewById<DateTimeButton>(R.id.btnEndDate).date = basicSearch.endDate
        // Restores the label and the visibility of the start and end row for the stored index, the
        // same way a menu click does.
        setDateTimeRange(basicSearch.dateTimeRangeIndex)
        findViewById<View>(R.id.tvDateTimeRange).setOnClickListener { showRangeMenu(it) }
        findViewById<View>(R.id.ivDateTimeRange).setOnClickListener { showRangeMenu(it) }

        // Tagged with the document_name string, so its items are grouped by category.
        val spDocumentName = findViewById<MultiSelectSpinner>(R.id.spDocumentName)
        spDocumentName.tag = getString(R.string.document_name)
        spDocumentName.selectedItems = basicSearch.documentTypes
        // The first load passes renewed=false, so this request may be repeated once after
        // re-authorization.
        loadFacet(spDocumentName, "document_type")

        findViewById<EditText>(R.id.txtDocumentId).setText(basicSearch.documentId)

        // One row per stored field, in the map's iteration order, which becomes the row order that
        // searchDone walks.
        for ((key, value) in search.advancedMap) {
            applyFilter(key, value)
        }
    }


    //============================================================================================//
    private fun showRangeMenu(anchor: View)
    {
        val popupMenu = PopupMenu(this, anchor)
        popupMenu.inflate(R.menu.date_range_menu)
        popupMenu.setOnMenuItemClickListener { item ->
            setDateTimeRange(rangeActions.indexOf(item.itemId))
            // Returning true marks the click as handled.
            true
        }
        popupMenu.show()
    }


    //============================================================================================//
    private fun setDateTimeRange(index: Int)
    {
        // Kept in the field so that searchDone can read it.
        dateTimeRangeIndex = index
        findViewById<TextView>(R.id.tvDateTimeRange).setText(SearchHelper.getTimeRangeLabel(index))
        // Start and end are picked only for the custom range.
        findViewById<LinearLayout>(R.id.layoutRangeButtons).visibility = if (index == 3) View.VISIBLE else View.GONE
    }


    //============================================================================================//
    private fun loadFacet(spinner: MultiSelectSpinner, field: String, renewed: Boolean = false)
    {
        val params = ArrayMap<String, String>()
        // Asks the message store for the distinct values of the given field.
        params["store"] = "message"
        params["facet"] = field
        val request = HttpRequest.builder(HttpMethod.GET, "", Void::class.java).apply {
            setHeaders(buildAuthHeaders())
            setParams(params)
        }.build()

        // A 401 re-authorizes, then asks again with fresh headers; a 401 after that shows the error.
        getDataStore()!!.createTask(request, JSONObject::class.java).execute(FacetSpinnerCallback(spinner, R.string.facet_load_error, if (renewed) null else Runnable {
            // The reload passes renewed=true, so its own callback gets null instead of a Runnable,
            // and the chain stops after one repeat.
            app.runAfterAuthorization(Runnable { loadFacet(spinner, field, true) })
        }))
    }


    //============================================================================================//
    /**
     * Adds the row of an additional field: its value is picked from the field's facet ("list") or
     * typed, and preset when given.
     */
    fun applyFilter(key: String, value: Any?)
    {
        // The key splits into label, kind and field. "Customer|list|customer_id" gives "Customer",
        // "list" and "customer_id". Every key needs at least two parts, and a list key needs
        // three.
        val parts = key.split('|')
        checkSet.add(key)

        val layoutAdvanced = findViewById<LinearLayout>(R.id.layoutAdvanced)
        val row = layoutInflater.inflate(R.layout.oneview_advanced_item, layoutAdvanced, false)
        // The full key rides on the row so that searchDone can use it as the value's map key.
        row.tag = key
        row.findViewById<TextView>(R.id.tvName).text = parts[0]

        val spValue = row.findViewById<MultiSelectSpinner>(R.id.spValue)
        val txtValue = row.findViewById<EditText>(R.id.txtValue)
        // A list field takes its choices from the facet named by the third part, and is preset
        // only when the value is a List, with each item turned into text by toString.
        if (parts[1] == "list") {
            txtValue.visibility = View.GONE
            // Tagged with its label, the same way the document name spinner is tagged.
            spValue.tag = parts[0]
            (value as? List<*>)?.let { spValue.selectedItems = it.map { item -> item.toString() } }
            loadFacet(spValue, parts[2])
        }
        else {
            // Any other kind hides the spinner, and that hidden spinner is how searchDone knows to
            // read the text box instead.
            spValue.visibility = View.GONE
            (value as? String)?.let { txtValue.setText(it) }
        }

        // Appended last, so rows keep the order in which applyFilter was called.
        layoutAdvanced.addView(row)
    }


    //============================================================================================//
    private fun searchDone()
    {
        // The arguments follow BasicSearch's order: range index, document types, document id,
        // start date, end date.
        val basicSearch = BasicSearch(dateTimeRangeIndex,
                findViewById<MultiSelectSpinner>(R.id.spDocumentName).selectedItems,
                findViewById<EditText>(R.id.txtDocumentId).text.toString(),
                findViewById<DateTimeButton>(R.id.btnStartDate).date,
                findViewById<DateTimeButton>(R.id.btnEndDate).date)

        val values = ArrayMap<String, Any>()
        val layoutAdvanced = findViewById<LinearLayout>(R.id.layoutAdvanced)
        // Rows map to values by their tag, so if two rows share a key, the later row's value
        // replaces the earlier one.
        for (i in 0 until layoutAdvanced.childCount) {
            val row = layoutAdvanced.getChildAt(i)
            val spValue = row.findViewById<MultiSelectSpinner>(R.id.spValue)
            // A visible spinner gives its selected items as a list, and otherwise the text box
            // gives a string, which is "" when empty.
            values[row.tag as String] = if (spValue.visibility == View.VISIBLE) spValue.selectedItems
                                        else row.findViewById<EditText>(R.id.txtValue).text.toString()
        }

        val search = AdvancedSearch(basicSearch, values)
        startActivity(Intent(this, DocumentsActivity::class.java).apply {
            // Written under the same extra that onCreate reads, so a search passed back here for
            // editing is read in the same format.
            putExtra(SEARCH_EXTRA, search.toJsonString())
            putExtra(SEARCH_NAME_EXTRA, findViewById<EditText>(R.id.txtSearchName).text.toString())
        })
        // Finishing removes the form from the back stack, so going back from the documents does
        // not return to it.
        finish()
    }


    //============================================================================================//
    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.search_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }


    //============================================================================================//
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == R.id.action_search_done) {
            searchDone()
            return true
        }
        if (item.itemId == R.id.action_additional_fields) {
            // The dialog is shown through the framework fragment manager under the tag "advanced".
            AdvancedSearchDialog().show(fragmentManager, "advanced")
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    companion object {
        /**
         * The extra keys that both onCreate and searchDone use.
         */
        private const val SEARCH_EXTRA = "com.branerix.ion.mobile.oneview.SEARCH_EXTRA"
        private const val SEARCH_NAME_EXTRA = "com.branerix.ion.mobile.oneview.SEARCH_NAME_EXTRA"
    }
}
