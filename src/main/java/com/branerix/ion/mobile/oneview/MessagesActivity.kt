/*
 * Shows a paged list of messages for one document, fetched from the data store. onCreate turns the
 * search criteria JSON from the saved state or the launching Intent into a filter and one GET
 * request that is kept and reused. requestPage sends it, bindResults appends each page to messages
 * and decides whether the more-data bar shows, and renderMessages redraws the whole list in the
 * current sort order. loadNextPage only raises the page parameter of that same request before
 * resending, so onCreate must build it first. A 401 is retried once after re-authorization.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.branerix.ion.mobile.oneview.search.EventDateParser
import com.branerix.ion.mobile.ui.FailureLayout
import app.http.HttpMethod
import app.http.callback.ResponseCallback
import app.http.request.HttpRequest
import org.json.JSONException
import org.json.JSONObject
import java.text.DateFormat

/**
 * Feed with the messages related to a document.
 */
class MessagesActivity : OneViewBaseActivity() {

	/**
	 * Parsed search criteria, null when absent or not valid JSON; it is also written to the saved
	 * state so a recreated screen rebuilds the same request.
	 */
	private var searchCriteria: JSONObject? = null

	/**
	 * `True` means ascending date sorting,
	 * `False` means descending date sorting,
	 * `Null` means messageId-based sorting, no need for dates in this case.
	 */
	private var dateSortDescending: Boolean? = null

	/**
	 * `True` means ascending messageId-based sorting,
	 * `False` means descending messageId sorting,
	 * `Null` means date sorting, no need for numbers in this case.
	 */
	private var sortAscending: Boolean? = true

	/**
	 * All records received so far, in arrival order; each page is appended and never replaces
	 * earlier ones.
	 */
	private val messages = ArrayList<JSONObject>()

	/**
	 * Built once in onCreate and reused for every page; loadNextPage and the 401 retry change its
	 * params and headers in place.
	 */
	private var request: HttpRequest<Void>? = null

	private val layoutFailure by lazy { findViewById<View>(R.id.layoutFailure) as FailureLayout }

	/**
	 * Medium date and medium time format in the device's default locale, used for each row's date.
	 */
	private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)

	private val dateParser = EventDateParser()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.oneview_messages)

		//extract search criteria
		val searchCriteria = if (null != savedInstanceState) {
			savedInstanceState.getString("com.branerix.ion.mobile.oneview.SEARCH_EXTRA")
		} else {
			intent.getStringExtra("com.branerix.ion.mobile.oneview.SEARCH_EXTRA")
		}
		// JSONObject throws on the empty string just as on bad text, so a missing extra also ends
		// as null and the activity finishes.
		this.searchCriteria = try {
			JSONObject(searchCriteria ?: "")
		} catch (e: JSONException) {
			null
		}
		val criteria = this.searchCriteria
		if (null != criteria) {
			// A quote in a filter value is doubled.
			val type = criteria.optString("document_type").replace("'", "''")
			val docId: String? = criteria.optString("document_id", null)?.replace("'", "''")
			// A filter already carried by the criteria; without one, the filter is built from the
			// type and the optional id alone.
			val filter: String? = criteria.optString("com.branerix.ion.mobile.oneview.SEARCH_EXTRA", null)
			//request data of document
			val params = ArrayMap<String, String>()
			params["page"] = "1"
			params["records"] = ( "500" )
			params["store"] = ( "message" )
			params["sort"] = ( "message_id" )
			if (null == filter) {
				// Example: type INV with no document_id gives document_type eq 'INV'.
				params["filter"] = "document_type eq '$type'" + if (null == docId) "" else " and document_id eq '$docId'"
			} else {
				var filter = filter!!
				val typePredicate = "document_type eq '$type'"
				// A predicate is appended only when its exact text is absent, so a filter of
				// status eq 'open' with type INV becomes status eq 'open' and document_type eq
				// 'INV'.
				if (!filter.contains(typePredicate)) {
					filter += " and ${typePredicate}"
				}
				val idPredicate = "document_id eq '$docId'"
				if (null != docId && !filter.contains(idPredicate)) {
					filter += " and ${idPredicate}"
				}
				params["filter"] = filter
			}
			val rb = HttpRequest.builder(HttpMethod.GET, "", Void::class.java)
			rb.setHeaders(buildAuthHeaders())
			rb.setParams(params)
			this.request = rb.build()
			requestPage()
		} else {
			// With no criteria there is nothing to request; the title and button setup below still
			// run before the activity closes.
			finish()
		}
		//update screen title
		val nounTitle: String = criteria?.optString("document_noun", null).orEmpty()
		// A blank or absent noun keeps the layout's default title.
		if (nounTitle.isNotBlank()) {
			setTitle(nounTitle)
		}
		findViewById<Button>(R.id.btnMoreData).setOnClickListener {
			loadNextPage()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.sort_menu, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.action_desc -> {
				dateSortDescending = null
				sortAscending = false
			}
			R.id.action_asc -> {
				dateSortDescending = null
				sortAscending = true
			}
			R.id.action_datetime -> {
				sortAscending = null
				// The first date choice sets true and each later one flips it; every menu branch
				// leaves exactly one of the two sort fields non-null, which renderMessages relies
				// on.
				dateSortDescending = dateSortDescending?.not() ?: true
			}
			else -> return super.onOptionsItemSelected(item)
		}
		renderMessages()
		return true
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putString("com.branerix.ion.mobile.oneview.SEARCH_EXTRA", searchCriteria!!.toString())
		super.onSaveInstanceState(outState)
	}

	private fun bindResults(result: JSONObject?) {
		// A null result appends nothing but still refreshes the caption and the list.
		if (null != result) {
			//extract values from returned JSON
			val fields = result.optJSONArray("fields")
			for (i in 0 until fields.length()) {
				val record = fields.optJSONObject(i)
				messages += record
			}
			val numberFound: Int = result.optInt("numFound", 0)
			// Example: with numFound 1200 the bar shows at 500 and 1000 records and hides at 1200;
			// a missing numFound counts as 0.
			val moreDataAvailable = messages.size != numberFound
			with(findViewById<LinearLayout>(R.id.layoutMoreData)) {
				visibility = if (moreDataAvailable) View.VISIBLE else View.GONE
			}
		}
		//render results
		val tvCaption = findViewById<TextView>(R.id.tvCaption)
		// The caption gets the document id, empty when absent, and the number of records loaded so
		// far.
		tvCaption.text = String.format(
				getString(R.string.messages_caption),
				searchCriteria!!.optString("document_id", null).orEmpty(),
				(messages.size)
		)
		renderMessages()
	}

	private fun loadNextPage() {
		//move the request to the next page
		with(request!!.params) {
			// Example: page 1 becomes 2, while records stays at 500.
			val nextPage = (this["page"]!!.toInt().plus(1)).toString()
			put("page", nextPage)
		}
		with(findViewById<LinearLayout>(R.id.layoutMoreData)) {
			// The bar stays hidden until bindResults checks the new count.
			visibility = View.GONE
		}
		requestPage()
	}

	/** renewed: sent again after a 401 renewed the sign-in; another 401 then shows the error. */
	private fun requestPage(renewed: Boolean = false) {
		//send the request for the current page
		findViewById<TextView>(R.id.tvCaption).setText(R.string.loading_)
		// The result comes back through the callback, and success hands it to bindResults.
		getDataStore()!!.createTask(request, JSONObject::class.java).execute(
				object : ResponseCallback<JSONObject> {
					override fun onError(request: HttpRequest<*>, e: Exception) {
						val msg = e.message
						Log.e(this::class.java.name, msg ?: "")
						// A 401 is recognised only from the exception message text; renewed limits
						// this to one retry for each chain of calls.
						if (null != msg && msg.contains("401 Unauthorized") && !renewed) {
							// On a first 401, waits for re-authorization, swaps in fresh headers
							// and resends the same page.
							app.runAfterAuthorization(Runnable {
								request.headers.clear()
								request.headers.putAll(buildAuthHeaders())
								requestPage(true)
							})
						} else {
							findViewById<TextView>(R.id.tvCaption).setText(R.string.error)
							// The retry action resends the current page with renewed reset to
							// false.
							layoutFailure.show(R.string.search_load_error, msg) { requestPage() }
						}
					}

					override fun onSuccess(request: HttpRequest<*>, result: JSONObject?) {
						bindResults(result)
					}
				}
		)
	}

	private fun renderMessages() {
		val inflater = LayoutInflater.from(this)
		// Each render starts from an empty root and rebuilds every row.
		this.findViewById<LinearLayout>(R.id.layoutRoot).removeAllViews()
		// With sortAscending null the date flag picks the comparator: true uses
		// MessageDateAscComparator and false uses MessageDateDescComparator; otherwise the ids
		// decide.
		val comparator = when (sortAscending) {
			null -> if (dateSortDescending!!) MessageDateAscComparator() else MessageDateDescComparator()
			true -> MessageIdAscComparator()
			else -> MessageIdDescComparator()
		}
		// Sorting a copy keeps messages in arrival order for the pages appended later.
		val messages = this.messages.sortedWith(comparator)
		messages.forEach { message ->
			val r: View = inflater.inflate(R.layout.oneview_message_item,  findViewById<LinearLayout>(R.id.layoutRoot), false)
			with(r.findViewById<TextView>(com.branerix.ion.mobile.oneview.R.id.tvDocumentName)) {
				text = message.optString("document_type")
			}
			with(r.findViewById<TextView>(com.branerix.ion.mobile.oneview.R.id.tvMessageId)) {
				text = message.optString("message_id")
			}
			val dateString = message.optString("message_date")
			with(r.findViewById<TextView>(com.branerix.ion.mobile.oneview.R.id.tvMessageDate)) {
				// A blank date leaves the field empty and is not passed to the parser.
				text = if (dateString.isBlank()) "" else dateFormat.format(dateParser.parse(dateString))
			}
			r.setOnClickListener {
				startActivity(
						Intent(this@MessagesActivity, TimelineActivity::class.java).apply {
							// The tapped record's full JSON becomes the search criteria that
							// TimelineActivity receives.
							putExtra("com.branerix.ion.mobile.oneview.SEARCH_EXTRA", message.toString())
						}
				)
			}
			findViewById<LinearLayout>(R.id.layoutRoot).addView(r)
			// A delimiter is added after every row, the last one included.
			inflater.inflate(R.layout.oneview_delimiter,  findViewById<LinearLayout>(R.id.layoutRoot), true)

		}
	}

}
