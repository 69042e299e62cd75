/*
 * Runs a document search built from JSON criteria, pages through the results, and lists them under
 * a live text filter from the action bar. onCreate takes the search name and criteria from saved
 * state or the intent, builds one HttpRequest whose params hold page, records, store, sort and
 * filter, and calls loadDocuments. Each successful page goes through addResults, which updates the
 * list and caption, and then saveSearch, which stores a summary under the search name. loadMore
 * raises the page param and loads again. A 401 response leads to one re-authorization and retry.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.util.ArrayMap
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.http.HttpMethod
import app.http.callback.ResponseCallback
import app.http.request.HttpRequest
import com.branerix.ion.mobile.oneview.adapter.DocumentListAdapter
import com.branerix.ion.mobile.oneview.search.AdvancedSearch
import com.branerix.ion.mobile.oneview.search.SearchCriteria
import com.branerix.ion.mobile.ui.FailureLayout
import org.json.JSONException
import org.json.JSONObject
import java.util.TreeSet

class DocumentsActivity 
    : OneViewBaseActivity() 
{

    private lateinit var    searchView      : SearchView
    // Stays null only when the criteria cannot be parsed, and then onCreate finishes, so later
    // code reads it with !!.
    private var             searchFilter    : SearchCriteria? = null
    // Built once in onCreate and reused for every page; loadMore changes its params and the 401
    // retry replaces its headers.
    private var             request         : HttpRequest<Void>? = null
    // Holds every document received across all pages, in arrival order, and is used for the
    // caption counts and the adapter lookup.
    private val             documents       = arrayListOf<JSONObject>()
    // Sorted, deduplicated keys in the form "type#id", so type "INV" with id "42" gives "INV#42";
    // a repeated key adds nothing here, although the document is still added to documents.
    private val             documentIds     = TreeSet<String>()


    // An empty or blank name means no title change and no saving of the search.
    private var             searchName      : String = ""
    private val             layoutFailure   : FailureLayout by lazy { findViewById<FailureLayout>(R.id.layoutFailure) }


    private fun loadMore(view: View) {
        val qry = request!!.params
        // Moves from page "1" to "2" and so on; hiding the more-data layout keeps it from being
        // tapped again until addResults decides whether to show it.
        val page = qry["page"]!!.toInt()
        qry["page"] = (page+1).toString()
        findViewById<LinearLayout>(ViewIds.layoutMoreData).visibility = View.GONE
        loadDocuments()
    }

    private fun addResults(resp: JSONObject?) {

        // A null response appends nothing and leaves the more-data layout as it was, but the
        // caption and list are still refreshed.
        if (resp != null) {
            val fields = resp.optJSONArray("fields")
            for (n in 0 until fields.length()) {
                val doc = fields.optJSONObject(n)
                documents.add(doc)
                val docHdr = "${doc.optString("document_type")}#${doc.optString("document_id")}"
                documentIds.add(docHdr)
            }

            // More pages are assumed while the running total differs from numFound: with numFound
            // 1200 and 500 records per page, the layout shows after 500 and 1000 documents and
            // hides at 1200.
            val hasMore = documents.size != resp.optInt("numFound", 0)
            findViewById<LinearLayout>(ViewIds.layoutMoreData).visibility = if (hasMore) View.VISIBLE else View.GONE
        }

        val tvCaption = findViewById<TextView>(ViewIds.tvCaption)
        val template = getString(R.string.documents_caption)
        // The caption counts distinct message_id values, and documents without one all fall under
        // a single empty-string key.
        val messages = documents.groupBy { it.optString("message_id") }
        tvCaption.text = String.format(template, messages.size)
        updateList()
    }

    private fun saveSearch() {
        if (!searchName.isBlank()) {
            // the stored search with this name is updated and moved to the end of the list
            val allSearches = app.loadSearches()
            // Dropping entries with this name and comparing sizes shows whether the search
            // existed, and in that case its first entry is reused so its other keys are kept.
            val searches = allSearches.filter { lSearch -> lSearch.optString("name", "") != searchName }.toMutableList()

            val searchJson = if (allSearches.size != searches.size) {
                allSearches.first { lSearch -> lSearch.optString("name", "") == searchName}
            } else JSONObject()

            // A JSONException is only logged, and the partly filled entry is still appended and
            // saved.
            try {
                searchJson.put("name", searchName)
                searchJson.put("search", JSONObject(searchFilter!!.toJsonString()))
                searchJson.put("lastUpdated", System.currentTimeMillis())
                val messages = documents.groupBy { it.optString("message_id") }
                searchJson.put("messages", messages.size)
                searchJson.put("documents", documentIds.size)
            } catch (ex: JSONException) {
                Log.e(DocumentsActivity::class.java.name, ex.message)
            }


            searches.add(searchJson)
            app.saveSearches(searches)
        }
    }

    private fun updateList() {
        // Reads searchView, which is only assigned in onCreateOptionsMenu. The filter is a
        // case-insensitive substring match on the keys, so "inv" matches "INV#42".
        val data = if (searchView.query.isEmpty()) {
            documentIds.toList()
        }
        else {
            documentIds.filter { lDoc -> lDoc.contains(searchView.query, ignoreCase = true) }
        }

        // A new adapter is built on every call, with the visible keys plus the full document list.
        findViewById<ListView>(ViewIds.lvDocuments).adapter = DocumentListAdapter(this@DocumentsActivity,  data, documents)
    }

    /** renewed: sent again after a 401 renewed the sign-in; another 401 then shows the error. */
    private fun loadDocuments(renewed: Boolean = false) {

        // The caption keeps this text until addResults or the error branch replaces it.
        findViewById<TextView>(ViewIds.tvCaption).setText(R.string.loading_)
        getDataStore()!!.createTask(request, JSONObject::class.java).execute(object : ResponseCallback<JSONObject> {
            // Each success runs addResults and then saveSearch, so the saved counts include this
            // page.
            override fun onSuccess(request: HttpRequest<*>, response: JSONObject?) = addResults(response).apply {
                saveSearch()
            }

            override fun onError(request: HttpRequest<*>, ex: Exception) {
                val error = ex.message
                Log.e(javaClass.name, error ?: "")
                // Auth failure is detected by matching the error message text; any other error,
                // or a 401 again after a renewal, shows the failure layout with a retry.
                if (error != null && error.contains("401 Unauthorized") && !renewed) {
                    // re-authorize, then retry with fresh auth headers
                    app.runAfterAuthorization( Runnable {
                        request.headers.clear()
                        request.headers.putAll(this@DocumentsActivity.buildAuthHeaders())
                        // Passing true sends a second 401 to the failure layout and prevents an
                        // endless authorization loop.
                        loadDocuments(true)
                    })
                }
                else {
                    findViewById<TextView>(ViewIds.tvCaption).setText(R.string.error)
                    // The retry calls loadDocuments with renewed false, so a later 401 can trigger
                    // re-authorization again.
                    layoutFailure.show(R.string.search_load_error, error, { loadDocuments() })
                }
            }

        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.oneview_documents)
        layoutFailure.findViewById<Button>(R.id.btnDetails).setTextColor(ContextCompat.getColor(this, R.color.infor_azure))
        layoutFailure.findViewById<Button>(R.id.btnRetry  ).setTextColor(ContextCompat.getColor(this, R.color.infor_azure))
        // Saved state wins over the intent, so a recreated activity keeps the search it was
        // showing.
        val searchQuery: String?
        if (savedInstanceState != null) {
            searchName  = savedInstanceState.getString("com.branerix.ion.mobile.oneview.SEARCH_NAME_EXTRA", "")
            searchQuery = savedInstanceState.getString("com.branerix.ion.mobile.oneview.SEARCH_EXTRA")
        }
        else {
            val extras = intent
            searchName = if (extras.hasExtra("com.branerix.ion.mobile.oneview.SEARCH_NAME_EXTRA")) extras.getStringExtra("com.branerix.ion.mobile.oneview.SEARCH_NAME_EXTRA") else ""
            searchQuery = extras.getStringExtra("com.branerix.ion.mobile.oneview.SEARCH_EXTRA")
        }

        // Missing criteria become an empty string, which does not parse, so the activity finishes.
        val filter = try {
            JSONObject(searchQuery ?: "");
        } catch (ex: JSONException) {
            null
        }

        val searchCriteria = if (filter != null) {
            try {
                AdvancedSearch(filter)
            }
            catch (ex: JSONException) { null }
        } else null

        searchFilter = searchCriteria
        if (searchFilter != null) {
            // These entries go in as request params rather than headers: 500 records per page,
            // starting at page 1, sorted by document_id.
            val reqHeaders = ArrayMap<String, String>()
            reqHeaders["page"] = "1"
            reqHeaders["records"] = "500"
            reqHeaders["store"] = "message"
            reqHeaders["sort"] = "document_id"
            reqHeaders["filter"] = searchFilter!!.toFilterString()
            val hreq = HttpRequest.builder(HttpMethod.GET, "", Void::class.java).apply {
                setHeaders(buildAuthHeaders())
                setParams(reqHeaders)
            }.build()

            request = hreq
            loadDocuments()
        }
        else {
            finish()
        }

        if (!searchName.isBlank()) title = searchName

        findViewById<Button>(ViewIds.btnMoreData).setOnClickListener { view -> loadMore(view) }
        // Each row view's tag must hold its document JSONObject. The filter string is added to
        // that JSON, and the whole document goes to MessagesActivity as its search extra.
        findViewById<ListView>(ViewIds.lvDocuments).setOnItemClickListener { _, view, _, _ ->
            val doc = view.tag as JSONObject
            doc.put("com.branerix.ion.mobile.oneview.SEARCH_EXTRA", searchFilter!!.toFilterString())
            val messagesIntent = Intent(this, MessagesActivity::class.java)
            messagesIntent.putExtra("com.branerix.ion.mobile.oneview.SEARCH_EXTRA", doc.toString())
            startActivity(messagesIntent)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.documents_menu, menu)
        // searchView must be assigned before updateList runs, and its listener rebuilds the list.
        searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_documents_search)) as SearchView
        searchView.setOnQueryTextListener(searchListener)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("com.branerix.ion.mobile.oneview.SEARCH_NAME_EXTRA", searchName)
        // Saves the criteria in the JSON form that onCreate parses back into AdvancedSearch.
        outState.putString("com.branerix.ion.mobile.oneview.SEARCH_EXTRA", searchFilter!!.toJsonString())
        super.onSaveInstanceState(outState)
    }


    private val searchListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            // Returning false on submit leaves submission to the SearchView, because filtering
            // already happens on each text change.
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            updateList()
            return true
        }

    }
}
