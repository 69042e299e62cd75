/*
 * Shows a timeline of the events recorded for one message id, fetched page by page from a server
 * and grouped into rows. onCreate reads a JSON search event from the intent or the saved state and
 * builds one GET request filtered on its message_id. fetchEvents runs that request through the
 * data store, and each response is passed to renderTimeline. renderTimeline appends the new events
 * to the shared events list, then rebuilds the whole layout: groupEvent buckets the events into
 * TimelineEntry rows, and the rows sit between labels for the earliest and latest dates. Tapping a
 * row opens a dialog built by buildEventDescription and buildEventSummary.
 */
package com.branerix.ion.mobile.oneview

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.branerix.ion.mobile.oneview.search.EventDateParser
import com.branerix.ion.mobile.oneview.search.TimelineEntry
import com.branerix.ion.mobile.ui.FailureLayout
import app.http.HttpMethod
import app.http.callback.ResponseCallback
import app.http.request.HttpRequest
import java.text.DateFormat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Needs SEARCH_EXTRA to hold a JSON object with a message_id; without one the activity finishes
 * during onCreate. Every page fetched adds to the same events list, and the screen is always
 * rebuilt from that whole list.
 */
class TimelineActivity : OneViewBaseActivity() {
    /**
     * Parsed from SEARCH_EXTRA; null when the extra is missing or is not valid JSON. Its
     * message_id is used for the server filter and the caption, and its document_noun for the
     * title. It is written back as a string in onSaveInstanceState.
     */
    private var searchEvent: JSONObject? = null
    /**
     * Built once in onCreate and reused for every page and every retry. loadNextPage changes its
     * page param and the 401 path replaces its headers in place, so each later fetch sends those
     * changed values.
     */
    private var request: HttpRequest<Void?>? = null

    /**
     * Lazy, so the lookup only happens on first use, which is after setContentView has attached
     * the layout.
     */
    private val layoutFailure by lazy { findViewById<View>(R.id.layoutFailure) as FailureLayout }
    /**
     * Every event received so far, from all pages, in arrival order; it is never cleared, so each
     * render regroups the full set. The JSON objects are shared with the grouping, which for type
     * 200 appends to their custom key and property arrays.
     */
    private val events = ArrayList<JSONObject>()
    /**
     * Used for the first and last date labels and inside the dialogs; timeFormat gives the shorter
     * time shown on each row. Both follow the device's default locale.
     */
    private val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM)
    /**
     * Parses each raw event_date string before it is formatted for display.
     */
    private val dateParser = EventDateParser()

    /**
     * Maps an event's source type to a drawable, and uses the name only to pick between the two
     * router icons. When the type is blank, the name is tried as the type: type "" with name
     * "infor.sap" leads to iconForEventSource("infor.sap", "") and returns business_cp. That
     * second call has a non-blank type, so recursion goes at most one level deep. Unlisted types
     * give unknown_component.
     */
    private fun iconForEventSource(sourceType: String, sourceName: String): Int {
        if (sourceType.isNotBlank()) {
            when (sourceType) {

                // infor.engine.pulse
                "infor.engine.pulse" -> return R.drawable.follow_engine

                // infor.infor24
                "infor.infor24" -> return R.drawable.application_cp

                // infor.cloud.file
                "infor.cloud.file" -> return R.drawable.file_cp

                // infor.cloud.jdbc
                "infor.cloud.jdbc" -> return R.drawable.application_cp

                // infor.cloud.erpln
                "infor.cloud.erpln" -> return R.drawable.application_cp

                // infor.oracleebs
                "infor.oracleebs" -> return R.drawable.business_cp

                // spring.router
                "spring.router" -> {
                    when {
                        // The prefix is built from the type itself. A name
                        // "spring.router_filter_a" gives filter_flow, "spring.router_routing_b"
                        // gives content_routing_flow, and any other name gives unknown_component.
                        sourceName.startsWith("${sourceType}_filter_") -> return R.drawable.filter_flow
                        sourceName.startsWith("${sourceType}_routing_") -> return R.drawable.content_routing_flow
                        else -> return R.drawable.unknown_component
                    }
                }

                // spring.transformer
                "spring.transformer" -> return R.drawable.mapping_activity_2

                // infor.database_adapter
                "infor.database_adapter" -> return R.drawable.database_cp

                // infor.engine.workflow
                "infor.engine.workflow" -> return R.drawable.workflow_engine

                // infor.webservice
                "infor.webservice" -> return R.drawable.webservice_cp

                // infor.sap
                "infor.sap" -> return R.drawable.business_cp

                // infor.file
                "infor.file" -> return R.drawable.file_cp

                // infor.jms
                // infor.cloud.jms
                "infor.jms", "infor.cloud.jms" -> return R.drawable.jms_cp

                // infor.sfdc
                "infor.sfdc" -> return R.drawable.application_cp

                // infor.cloud
                "infor.cloud" -> return R.drawable.application_cp

                // infor.erpln
                "infor.erpln" -> return R.drawable.application_cp

                // infor.engine.cbm
                "infor.engine.cbm" -> return R.drawable.confirm_engine

                // ion.mapper
                "ion.mapper" -> return R.drawable.mapping_activity_1

                // handle.workflow
                "handle.workflow" -> return R.drawable.workflow_activity

                // infor.listener
                "infor.listener" -> return R.drawable.message_listener

                // infor.cloud.v2
                "infor.cloud.v2" -> return R.drawable.application_cp

                // infor.crm
                "infor.crm" -> return R.drawable.application_cp

                // infor.jdbc
                "infor.jdbc" -> return R.drawable.application_cp

                // infor.engine.monitor
                "infor.engine.monitor" -> return R.drawable.activation_policy_engine

                else -> return R.drawable.unknown_component
            }
        } else {
            // A blank source type falls back to treating the source name as the type, with an
            // empty name; with both blank the source is unknown.
            return if (sourceName.isBlank()) R.drawable.unknown_component else iconForEventSource(sourceName, "")
        }
    }

    // index of the given key inside the array, or -1 if it is missing
    private fun JSONArray?.indexOfCustomKey(key: String): Int {
        // A null receiver returns -1 straight away. Entries are compared through optString, so
        // non-string values match by their string form, and the first match wins when a key
        // appears twice. For an empty array the range 0..-1 has no elements, so the result is -1.
        this?.let {
            for (index in 0..(it.length() - 1)) {
                if (key == it.optString(index)) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * With null data, nothing is added and the events already held are rendered again. Otherwise
     * the "fields" array of the response is appended to events before the full rebuild.
     */
    private fun renderTimeline(data: JSONObject?) {
        // keep received data and check if we got also more data to be rendered later
        data?.let {
            val jsArray = it.optJSONArray("fields");
            for (index in 0..(jsArray.length() - 1)) {
                events.add(jsArray.optJSONObject(index))
            }
            // see if we got more data to be loaded later
            findViewById<LinearLayout>(R.id.layoutMoreData).visibility = if (events.size != it.optInt("numFound", 0)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // we need to sort the events stored by date to find the right place
        // when we try to group the events together
        val layoutRoot = findViewById<LinearLayout>(R.id.layoutRoot)
        // Every render rebuilds all rows from the full events list, so the old views must go
        // first; without this, rows from earlier pages would appear twice.
        layoutRoot.removeAllViews()
        // With no events the root stays empty. The first() and last() calls below rely on this
        // check.
        if (events.size > 0) {
            val layoutInflater = LayoutInflater.from(this)
            // Entries are created fresh on each render, so grouping never carries over stale
            // entries from an earlier page.
            val outGoingEntries = ArrayList<TimelineEntry>()
            // sort by date, then by source name; the stable sort keeps the date order per source
            val sortedByTypes = events.sortedWith(EventDateComparator()).sortedWith(EventSourceNameComparator())
            // Grouping order matters: many event types only join an entry that an earlier event in
            // this order has already created. Because the list is sorted by source name, an event
            // can be processed before an earlier-dated event from another source.
            for (event in sortedByTypes) {
                // if we don't have a proper type field don't process events
                val type = event.optInt("event_type")
                // optInt gives 0 for a missing or non-numeric event_type, so such events are never
                // grouped. Types that groupEvent has no branch for are also dropped there.
                if (type > 0) {
                    groupEvent(event, type, outGoingEntries)
                }
            }
            // after the event grouping is done, sort the original event list by date
            val historySorted = events.sortedWith(EventDateSortComparator())

            // start by getting date of first event for range display
            var firstEventDate = historySorted.first().optString("event_date")
            // first event date entry
            var layout = layoutInflater.inflate(R.layout.oneview_timeline_item, layoutRoot, false)
            // The top label shows the earliest event_date by text order, with both date and time.
            layout.findViewById<TextView>(R.id.tvEventDate).text = dateTimeFormat.format(dateParser.parse(firstEventDate))
            layoutRoot.addView(layout)

            // now render the grouped events over the timeline
            for (entry in outGoingEntries.sortedWith(TimelineGroupComparator())) {
                // set up wrapper list item
                val item = layoutInflater.inflate(R.layout.oneview_tli, layoutRoot, false)
                var iv = item.findViewById<ImageView>(R.id.ivArrow)
                // The arrow comes from the event that created the entry: left for types 1, 15-17
                // and newly created 203-205 entries, right for the others.
                iv.setImageResource(entry.arrow)
                iv = item.findViewById(R.id.ivIcon)
                iv.setImageResource(entry.icon)
                // the first grouped event provides the date of the entry
                val event = entry.events.first()
                // The row time comes from the entry's first event; the sub rows below show their
                // own times.
                item.findViewById<TextView>(R.id.tvEventDate).text = timeFormat.format(dateParser.parse(event.optString("event_date")))
                // process a single event
                if (entry.events.size == 1) {
                    item.findViewById<TextView>(R.id.tvEventText).setText(getEventStringId(event.optInt("event_type")))
                    // The listener captures this event, and the dialog text is built only when the
                    // row is tapped, so description and summary lookups run on demand.
                    item.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The base string takes four values, in this order: the event's title
                            // string, the filled-in description, the full date and time, and the
                            // type-specific summary.
                            var dialogMsg = String.format(getString(R.string.timeline_popup_content_base),
                                    getString(getEventStringId(event.optInt("event_type"))),
                                    buildEventDescription(event),
                                    dateTimeFormat.format(dateParser.parse(event.optString("event_date"))),
                                    buildEventSummary(event))
                            AlertDialog.Builder(this@TimelineActivity, R.style.DialogTheme).apply {
                                setTitle(event.optString("event_source_name"))
                                setMessage(dialogMsg)
                                setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                            }.create().show()
                        }
                    })
                    layoutRoot.addView(item)
                    // process multiple events
                } else {
                    // Only the sub rows open dialogs; the header just shows the count.
                    item.isClickable = false
                    // documents_caption is formatted with the number of events in the group, for
                    // example 3.
                    item.findViewById<TextView>(R.id.tvEventText).text = String.format(getString(R.string.documents_caption), entry.events.size)
                    layoutRoot.addView(item)
                    for (subEvent in entry.events) {
                        val itemSubEvent = layoutInflater.inflate(R.layout.oneview_tli_subbod, layoutRoot, false)
                        itemSubEvent.findViewById<ImageView>(R.id.ivArrow).setImageResource(entry.arrow)
                        itemSubEvent.findViewById<TextView>(R.id.tvEventText).setText(getEventStringId(subEvent.optInt("event_type")))
                        itemSubEvent.findViewById<TextView>(R.id.tvEventDate).text = timeFormat.format(dateParser.parse(subEvent.optString("event_date")))
                        itemSubEvent.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                var dialogMsg = String.format(getString(R.string.timeline_popup_content_base),
                                        getString(getEventStringId(subEvent.optInt("event_type"))),
                                        buildEventDescription(subEvent),
                                        dateTimeFormat.format(dateParser.parse(subEvent.optString("event_date"))),
                                        buildEventSummary(subEvent))
                                AlertDialog.Builder(this@TimelineActivity, R.style.DialogTheme).apply {
                                    setTitle(subEvent.optString("event_source_name"))
                                    setMessage(dialogMsg)
                                    setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                                }.create().show()
                            }
                        })
                        layoutRoot.addView(itemSubEvent)
                        // Delimiters go between sub rows but not after the last one. Inflating
                        // with attachToRoot true adds the delimiter straight to layoutRoot.
                        if (subEvent != entry.events.last()) {
                            layoutInflater.inflate(R.layout.oneview_tli_subbod_delimiter, layoutRoot, true)
                        }
                    }
                }
            }

            // get date of last event in the list
            historySorted.let {
                // firstEventDate is reused here to hold the latest date for the closing label.
                firstEventDate = it.last().optString("event_date")
            }
            // last event date entry
            layout = layoutInflater.inflate(R.layout.oneview_timeline_item, layoutRoot, false)
            layout.findViewById<TextView>(R.id.tvEventDate).text = dateTimeFormat.format(dateParser.parse(firstEventDate))
            layoutRoot.addView(layout)
        }
    }

    /**
     * findLast means the most recently added entry with that id wins. For example, when two type 1
     * events share a message id, later events join the second entry.
     */
    private fun findEntry(entries: List<TimelineEntry>, messageId: String): TimelineEntry? {
        return entries.findLast { it.id == messageId }
    }

    /**
     * The event is added before the entry is listed, so every entry built here holds at least one
     * event. renderTimeline and TimelineGroupComparator rely on this through first().
     */
    private fun addEntry(entries: MutableList<TimelineEntry>, entry: TimelineEntry, event: JSONObject) {
        entry.events.add(event)
        entries.add(entry)
    }

    /**
     * Joins the policy name and version with no separator; for example, name "Reorder" and version
     * "2" give "Reorder2". A missing part adds nothing, so both missing gives "". Types 201 and
     * 209-211 use this string as the shared key for matching.
     */
    private fun activationPolicyName(event: JSONObject): String {
        val nameIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.name")
        val versionIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.version")
        return (if (nameIdx == -1) "" else event.optJSONArray("event_custom_properties").optString(nameIdx)) +
                (if (versionIdx == -1) "" else event.optJSONArray("event_custom_properties").optString(versionIdx))
    }

    private fun workflowIdOf(event: JSONObject): String {
        // Returns "" when there is no workflow.id key, so all such events share one "" entry.
        val idx = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.id")
        return if (idx != -1) event.optJSONArray("event_custom_properties").optString(idx) else ""
    }

    /**
     * Groups an event into the timeline entries. Depending on the event type, events are grouped
     * by message id, user name, workflow id or activation policy name and version.
     *
     *  @param event Event to be grouped
     *  @param eventType Type of event to be grouped
     *  @param outGoingEntries MutableList containing the actual timeline entries
     */
    private fun groupEvent(event: JSONObject, eventType: Int, outGoingEntries: MutableList<TimelineEntry>) {
        // Types 2, 5, 11-14, 21-24, 207, 208 and 209-211 only join an existing entry and are
        // dropped when none matches. Types 6, 15-17 and 203-205 create an entry when none matches.
        // Types 1, 3, 25, 200, 201 and 202 create a new entry every time, except that type 3 skips
        // the excluded message ids.
        when (eventType) {
            // sender of a given message id
            1 -> {
                val messageId = event.optString("message_id")
                val eventSourceType = event.optString("event_source_type")
                val eventSourceName = event.optString("event_source_name")
                val res = iconForEventSource(eventSourceType, eventSourceName)
                // Type 1 always starts a new left-arrow entry keyed by message id. A repeated
                // message id therefore produces a second entry, which findEntry then prefers.
                addEntry(outGoingEntries, TimelineEntry(messageId, R.drawable.ic_tl_arrow_left, res), event)
            }
            // grouped events based on message id
            2,
            5 -> {
                // Dropped silently when no entry has this message id.
                findEntry(outGoingEntries, event.optString("message_id"))?.events?.add(event)
            }
            // new entry for a message id, except for the BOD storage engine
            3 -> {
                val messageId = event.optString("message_id")
                // This is a substring check, so any message id containing that text is skipped for
                // both type 3 and type 4.
                if (!messageId.contains("infor.engine.bodstorage")) {
                    val eventSourceType = event.optString("event_source_type")
                    val eventSourceName = event.optString("event_source_name")
                    val res = iconForEventSource(eventSourceType, eventSourceName)
                    addEntry(outGoingEntries, TimelineEntry(messageId, R.drawable.ic_tl_arrow_right, res), event)
                }
            }
            // added to the entry of the same message id that holds a type 3 event
            4 -> {
                val messageId = event.optString("message_id")
                if (!messageId.contains("infor.engine.bodstorage")) {
                    // Only entries that already hold a type 3 event qualify. An entry with the
                    // same id that was created by type 1 or 6 does not, and the event is then
                    // dropped.
                    outGoingEntries.findLast {
                        (it.id == messageId) && it.events.find { it.optInt("event_type") == 3 } != null
                    }?.events?.add(event)
                }
            }
            // grouped events based on message id
            6 -> {
                val messageId = event.optString("message_id")
                val entry = findEntry(outGoingEntries, messageId)
                if (entry != null) {
                    entry.events.add(event)
                } else {
                    val eventSourceType = event.optString("event_source_type")
                    val eventSourceName = event.optString("event_source_name")
                    val res = iconForEventSource(eventSourceType, eventSourceName)
                    addEntry(outGoingEntries, TimelineEntry(messageId, R.drawable.ic_tl_arrow_right, res), event)
                }
            }
            // grouped events based on message id
            11,
            12,
            13,
            14 -> findEntry(outGoingEntries, event.optString("message_id"))?.events?.add(event)
            // grouped events based on user name
            15,
            16,
            17 -> {
                // Events without a connect.userName key get "" and are grouped together under one
                // "" entry.
                var userName = ""
                val keyIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("connect.userName")
                if (keyIndex != -1) {
                    userName = event.optJSONArray("event_custom_properties").optString(keyIndex)
                }
                findEntry(outGoingEntries, userName)?.events?.add(event)
                    ?: addEntry(outGoingEntries, TimelineEntry(userName, R.drawable.ic_tl_arrow_left, R.drawable.manual_action), event)
            }
            // grouped events based on message id
            21, 22,
            23, 24 -> findEntry(outGoingEntries, event.optString("message_id"))?.events?.add(event)
            // message enter on engine
            25 -> {
                val messageId = event.optString("message_id")
                // Type 25 always starts its own right-arrow entry with the listener icon, even
                // when the message id already has one.
                addEntry(outGoingEntries, TimelineEntry(messageId, R.drawable.ic_tl_arrow_right, R.drawable.message_listener), event)
            }
            // imported events based on monitor name
            200 -> {
                // The monitor name is needed to find the related type 213 events; without the key,
                // no alert ids are collected and only the entry is created.
                var monitorName = ""
                val keyIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("monitor.name")
                if (keyIndex != -1) {
                    monitorName = event.optJSONArray("event_custom_properties").optString(keyIndex)
                    // collect the alert ids of the type 213 events with the same message id and monitor name
                    var alertValues = mutableListOf<String>()
                    // Scans the full events list, not just the current page. For example, type 213
                    // events with alert ids "A1", "A1" and "A2" for the same message id and
                    // monitor give "A1, A2" after distinct.
                    events.filter { e -> ((e.optInt("event_type") == 213) && (e.optString("message_id") == event.optString("message_id"))) }.forEach {
                        val index = it.optJSONArray("event_custom_keys").indexOfCustomKey("monitor.name")
                        if (index != -1) {
                            val name = it.optJSONArray("event_custom_properties").optString(index)
                            if (name != null && name == monitorName) {
                                val alertIdIndex = it.optJSONArray("event_custom_keys").indexOfCustomKey("alert.id")
                                if (alertIdIndex != -1) {
                                    alertValues.add(it.optJSONArray("event_custom_properties").optString(alertIdIndex))
                                }
                            }
                        }
                    }
                    if (!alertValues.isEmpty()) {
                        // add an extra custom key for both key value pair lists (keys and values);
                        // a later render of the same event replaces the value it added
                        val alertIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("alert.id")
                        // Keys and properties must stay aligned by position. The key is appended
                        // only when it is absent, and the value goes at that same new position.
                        if (alertIndex == -1) event.optJSONArray("event_custom_keys").put("alert.id")
                        val properties = event.optJSONArray("event_custom_properties")
                        // JSONArray.put(index, value) replaces the value at an existing index and
                        // appends when the index equals the length. For example, with 4 properties
                        // and no alert.id key, the ids are written at index 4, next to the key
                        // just added at index 4.
                        properties.put(if (alertIndex == -1) properties.length() else alertIndex, alertValues.distinct().joinToString(separator = ", "))
                    }
                }
                // The entry is keyed by message id, so later events that look up by message id can
                // join it through findLast.
                val messageId = event.optString("message_id")
                addEntry(outGoingEntries, TimelineEntry(messageId, R.drawable.ic_tl_arrow_right, R.drawable.monitor), event)
            }
            // new entry based on activation policy name and version
            201 -> {
                val name = activationPolicyName(event)
                // Each type 201 event starts its own entry; types 209-211 with the same name and
                // version join the latest one.
                addEntry(outGoingEntries, TimelineEntry(name, R.drawable.ic_tl_arrow_right, R.drawable.activation_policy), event)
            }
            // workflow object group starts here
            // imported events based on workflow id, always a new entry
            202 -> {
                // Always a new entry, even when the workflow id repeats; later 203-205 events join
                // the most recent one.
                val workflowId = workflowIdOf(event)
                addEntry(outGoingEntries, TimelineEntry(workflowId, R.drawable.ic_tl_arrow_right, R.drawable.workflow), event)
            }
            // grouped events based on workflow id
            203, 204,
            205 -> {
                val workflowId = workflowIdOf(event)
                // If no entry has this workflow id yet, a left-arrow workflow entry is created, so
                // these events are never dropped.
                findEntry(outGoingEntries, workflowId)?.events?.add(event)
                    ?: addEntry(outGoingEntries, TimelineEntry(workflowId, R.drawable.ic_tl_arrow_left, R.drawable.workflow), event)
            }
            // grouped events based on message id
            207,
            208 -> findEntry(outGoingEntries, event.optString("message_id"))?.events?.add(event)
            // grouped events based on activation policy name and version
            209,
            210,
            211 -> {
                val policyId = activationPolicyName(event)
                // There is no fallback here: with no matching 201 entry, the event is not shown.
                findEntry(outGoingEntries, policyId)?.events?.add(event)
            }

        }
    }

    /**
     * Returns "" for types without a branch and for type 0 or below. Each branch finds a value by
     * locating its key in event_custom_keys and reading event_custom_properties at the same
     * position; a missing key gives "".
     */
    private fun buildEventSummary(event: JSONObject): String {
        var finalString = String()
        val eventType = event.optInt("event_type")
        if (eventType > 0) {
            when (eventType) {
                201 -> {
                    val nameIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.name")
                    val policyName = if (nameIndex == -1) "" else event.optJSONArray("event_custom_properties").optString(nameIndex)

                    val versionIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.version")
                    val pVersion = if (versionIndex == -1) "" else event.optJSONArray("event_custom_properties").optString(versionIndex)

                    val typeIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.type")
                    val pType = if (typeIndex == -1) "" else event.optJSONArray("event_custom_properties").optString(typeIndex)

                    // The 201 format takes the policy name, version and type in that order. Types
                    // 209, 210 and 211 reuse it for their first part.
                    finalString = String.format(getString(R.string.timeline_popup_content_201),
                            policyName, pVersion, pType)
                }
                // Types 202-205 fill the same 202 format with workflow name, version and id; 205
                // has its own branch that builds the same text.
                202, 203, 204 -> {
                    var workFlowName = ""
                    var workFlowVersion = ""

                    val workFlowNameIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.name")
                    if (workFlowNameIdx != -1) {
                        workFlowName = event.optJSONArray("event_custom_properties").optString(workFlowNameIdx)
                    }

                    val workFlowVersionIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.version")
                    if (workFlowVersionIdx != -1) {
                        workFlowVersion = event.optJSONArray("event_custom_properties").optString(workFlowVersionIdx)
                    }
                    val workFlowIdIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.id")
                    val workFlowId = if (workFlowIdIndex != -1) event.optJSONArray("event_custom_properties").optString(workFlowIdIndex) else ""
                    finalString = String.format(getString(R.string.timeline_popup_content_202),
                            workFlowName, workFlowVersion, workFlowId)
                }
                209 -> {
                    val nameIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.name")
                    val policyName = if (nameIndex == -1) "" else event.optJSONArray("event_custom_properties").optString(nameIndex)

                    val versionIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.version")
                    val pVersion = if (versionIndex == -1) "" else event.optJSONArray("event_custom_properties").optString(versionIndex)

                    val typeIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.type")
                    val pType = if (typeIndex != -1) event.optJSONArray("event_custom_properties").optString(typeIndex) else ""

                    finalString = String.format(getString(R.string.timeline_popup_content_201),
                            policyName, pVersion, pType)
                }
                211 -> {
                    var policyName = ""
                    var pVersion = ""
                    var pType = ""
                    var workflowName = ""
                    var wfLogicalId = ""
                    val nameIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.name")
                    if (nameIndex != -1) {
                        policyName = event.optJSONArray("event_custom_properties").optString(nameIndex)
                    }
                    val versionIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.version")
                    if (versionIndex != -1) {
                        pVersion = event.optJSONArray("event_custom_properties").optString(versionIndex)
                    }
                    val typeIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.type")
                    if (typeIndex != -1) {
                        pType = event.optJSONArray("event_custom_properties").optString(typeIndex)
                    }
                    val workflowNameIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.name")
                    if (workflowNameIndex != -1) {
                        workflowName = event.optJSONArray("event_custom_properties").optString(workflowNameIndex)
                    }
                    val wfIde = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.exception.reason")
                    if (wfIde != -1) {
                        wfLogicalId = event.optJSONArray("event_custom_properties").optString(wfIde)
                    }
                    // For 211, the second part fills the workflow format with the workflow name
                    // and the workflow.exception.reason value, which is held in wfLogicalId.
                    finalString = String.format(getString(R.string.timeline_popup_content_201),
                            policyName, pVersion, pType) + String.format(getString(R.string.timeline_popup_content_211_workflow),
                            workflowName, wfLogicalId)
                }
                205 -> {
                    var workFlowName = ""
                    var workFlowVersion = ""

                    val workFlowNameIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.name")
                    if (workFlowNameIdx != -1) {
                        workFlowName = event.optJSONArray("event_custom_properties").optString(workFlowNameIdx)
                    }

                    val workFlowVersionIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.version")
                    if (workFlowVersionIdx != -1) {
                        workFlowVersion = event.optJSONArray("event_custom_properties").optString(workFlowVersionIdx)
                    }

                    val workFlowIdIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.id")
                    val workFlowId = if (workFlowIdIndex != -1) event.optJSONArray("event_custom_properties").optString(workFlowIdIndex) else ""
                    finalString = String.format(getString(R.string.timeline_popup_content_202),
                            workFlowName, workFlowVersion, workFlowId)
                }
                210 -> {
                    // policy
                    var policyName = ""
                    var pVersion = ""
                    var pType = ""
                    // workflow
                    var workflowName = ""
                    var wfLogicalId = ""
                    // get the policy information
                    val nameIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.name")
                    if (nameIdx != -1) {
                        policyName = event.optJSONArray("event_custom_properties").optString(nameIdx)
                    }
                    val versionIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.version")
                    if (versionIdx != -1) {
                        pVersion = event.optJSONArray("event_custom_properties").optString(versionIdx)
                    }
                    val typeIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("activation.policy.type")
                    if (typeIdx != -1) {
                        pType = event.optJSONArray("event_custom_properties").optString(typeIdx)
                    }
                    // now collect workflow information
                    val workflowNameIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.name")
                    if (workflowNameIdx != -1) {
                        workflowName = event.optJSONArray("event_custom_properties").optString(workflowNameIdx)
                    }
                    val wfIde = event.optJSONArray("event_custom_keys").indexOfCustomKey("workflow.id")
                    if (wfIde != -1) {
                        wfLogicalId = event.optJSONArray("event_custom_properties").optString(wfIde)
                    }
                    // For 210, the second part uses its own format with the workflow name and the
                    // workflow.id value.
                    finalString = String.format(getString(R.string.timeline_popup_content_201),
                            policyName, pVersion, pType) + String.format(getString(R.string.timeline_popup_content_210_workflow),
                            workflowName, wfLogicalId)
                }
                // item id and type
                207, 208 -> {
                    var itemId = ""

                    val itemIdIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("item.id")
                    if (itemIdIndex != -1) {
                        itemId = event.optJSONArray("event_custom_properties").optString(itemIdIndex)
                    }

                    val itemTypeIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("item.type")
                    val itemType = if (itemTypeIndex != -1) event.optJSONArray("event_custom_properties").optString(itemTypeIndex) else ""
                    // The 207 format takes the item id, then the item type.
                    finalString = String.format(getString(R.string.timeline_popup_content_207), itemId, itemType)
                }
                // user name of the event
                15, 16, 17 -> {
                    var userName = ""

                    val nameIndex = event.optJSONArray("event_custom_keys").indexOfCustomKey("connect.userName")
                    if (nameIndex != -1) {
                        userName = event.optJSONArray("event_custom_properties").optString(nameIndex)
                    }
                    // Formats the same connect.userName value that groupEvent used as the key for
                    // these types.
                    finalString = String.format(getString(R.string.timeline_popup_content_username), userName)
                }
                // monitor details including the collected alert ids
                200 -> {
                    var monName = ""
                    val monName_index = event.optJSONArray("event_custom_keys").indexOfCustomKey("monitor.name")
                    if (monName_index != -1) {
                        monName = event.optJSONArray("event_custom_properties").optString(monName_index)
                    }

                    var monType = ""
                    // The values passed to the 200 format are, in order: monitor.name,
                    // monitor.version, alert.id, monitor.type, location and bod.type.
                    val monType_index = event.optJSONArray("event_custom_keys").indexOfCustomKey("monitor.version")
                    if (monType_index != -1) {
                        monType = event.optJSONArray("event_custom_properties").optString(monType_index)
                    }

                    var monModel = ""
                    val monModel_index = event.optJSONArray("event_custom_keys").indexOfCustomKey("monitor.type")
                    if (monModel_index != -1) {
                        monModel = event.optJSONArray("event_custom_properties").optString(monModel_index)
                    }

                    var monlocation = ""
                    val monLoc_index = event.optJSONArray("event_custom_keys").indexOfCustomKey("location")
                    if (monLoc_index != -1) {
                        monlocation = event.optJSONArray("event_custom_properties").optString(monLoc_index)
                    }

                    var monMessage = ""
                    val monMessageIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("bod.type")
                    if (monMessageIdx != -1) {
                        monMessage = event.optJSONArray("event_custom_properties").optString(monMessageIdx)
                    }

                    var alertName = ""
                    // For a type 200 event that groupEvent has merged, this is the comma-joined
                    // list of alert ids from its matching type 213 events.
                    val alertNameIdx = event.optJSONArray("event_custom_keys").indexOfCustomKey("alert.id")
                    if (alertNameIdx != -1) {
                        alertName = event.optJSONArray("event_custom_properties").optString(alertNameIdx)
                    }

                    finalString = String.format(getString(R.string.timeline_popup_content_200),
                            monName, monType, alertName, monModel, monlocation, monMessage)
                }
            }
        }
        return finalString
    }

    /**
     * Looks up the string resource named "description_" plus the type; for type 3 that is
     * description_3. getIdentifier returns 0 when no such resource exists, and the generic
     * description_missing_type is then used. Placeholders are then filled in.
     */
    private fun buildEventDescription(event: JSONObject): String {
        var textOut = ""

        var eventId = 0
        var eventType = event.optInt("event_type")
        if (eventType > 0) {
            eventId = resources.getIdentifier("description_$eventType", "string", packageName)
        }
        if (eventId > 0) {
            textOut = getString(eventId)
        }
        // fall back to a generic description when the type has none
        if (textOut.isBlank()) {
            textOut = getString(R.string.description_missing_type)
        }

        // msg id
        val messageId = event.optString("message_id")
        // replace swaps every occurrence of the literal placeholder, and is a no-op when the
        // template does not contain it.
        textOut = textOut.replace("{_messageId}", messageId)
        // original from
        val fromLogicalId: String = if (event.has("document_sent_from")) {
            event.optString("document_sent_from")
        } else {
            event.optString("event_source_name")
        }
        textOut = textOut.replace("{_originalFromLogicalId}", fromLogicalId)

        val keys = event.optJSONArray("event_custom_keys")
        val values = event.optJSONArray("event_custom_properties")
        // Each custom key k replaces the text "{k}" with the property at the same index. For
        // example, keys ["workflow.id"] and properties ["42"] turn "{workflow.id}" into "42".
        // Placeholders with no matching key stay as written.
        if ((keys != null) && (values != null)) {
            keys.let {
                for (index in 0..(it.length() - 1)) {
                    textOut = textOut.replace("{" + keys.optString(index) + "}", values.optString(index))
                }
            }
        }
        return textOut
    }

    /**
     * Looks up the resource named "event_" plus the type; for type 201 that is event_201.
     * getIdentifier returns 0 when the name is unknown.
     */
    private fun getEventStringId(type: Int): Int {
        var eventId = 0
        eventId = resources.getIdentifier("event_$type", "string", packageName)
        return eventId
    }

    /** renewed: sent again after a 401 renewed the sign-in; another 401 then shows the error. */
    private fun fetchEvents(renewed: Boolean = false) {
        // The caption shows loading until a callback replaces it with the message id or the error
        // text.
        findViewById<TextView>(R.id.tvCaption).setText(R.string.loading_)
        val store = getDataStore()!!
        // The callbacks run after the request completes. The request is built with a Void type,
        // but the task is created for JSONObject.
        store.createTask(request, JSONObject::class.java).execute(object : ResponseCallback<JSONObject> {
            override fun onError(request: HttpRequest<*>, e: Exception) {
                val errorMsg = e.message
                Log.e(javaClass.name, errorMsg ?: "")
                // A 401 is detected by text in the exception message. The headers are rebuilt and
                // the same request is sent again, once, when the app has re-authorized.
                if (errorMsg != null && errorMsg.contains("401 Unauthorized") && !renewed) {
                    app.runAfterAuthorization(object : Runnable {
                        override fun run() {
                            // clear the authentication and try again
                            request.headers.clear()
                            request.headers.putAll(buildAuthHeaders())
                            fetchEvents(true)
                        }
                    })
                } else {
                    // Any other error, including a second 401 after renewal, shows the error
                    // caption and the failure layout.
                    findViewById<TextView>(R.id.tvCaption).setText(R.string.error)
                    // show the failure layout with a retry action
                    layoutFailure.show(R.string.search_load_error, errorMsg) {
                        // The retry starts with renewed false, so a 401 on that attempt can
                        // trigger re-authorization again.
                        fetchEvents()
                    }
                }
            }

            override fun onSuccess(request: HttpRequest<*>, response: JSONObject?) {
                // A null response still re-renders the events already held.
                renderTimeline(response)
                // The caption changes to the message id only after rendering has succeeded.
                findViewById<TextView>(R.id.tvCaption).setText(searchEvent!!.optString("message_id"))
            }
        })
    }

    /**
     * Moves the shared request to the next page; for example, page "1" becomes "2". The new events
     * are appended to those held. The panel is hidden until renderTimeline compares the new total
     * with numFound again.
     */
    private fun loadNextPage() {
        val pageNR = request!!.params.get("page")!!.toInt()
        request!!.params.put("page", (pageNR + 1).toString())
        findViewById<TextView>(R.id.tvCaption).setText(R.string.loading_)
        findViewById<LinearLayout>(R.id.layoutMoreData).visibility = View.GONE
        fetchEvents()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.oneview_timeline)

        // Saved state takes precedence, so a recreated activity reuses the search event it saved
        // rather than the original intent extra.
        val strEvent = if (savedInstanceState != null) {
            savedInstanceState.getString(SEARCH_EXTRA)
        } else {
            intent.getStringExtra(SEARCH_EXTRA)
        }
        searchEvent = try {
            // A missing extra becomes "", which fails to parse and leaves searchEvent null.
            JSONObject(strEvent ?: "")
        } catch (e: JSONException) {
            null
        }
        // build request to get the data from server
        searchEvent?.optString("message_id", null)?.apply {
            val params = ArrayMap<String, String>()
            params.put("page", "1")
            params.put("records", "500")
            params.put("store", "event")
            // The message id is concatenated straight into the quoted filter; for example, ABC
            // gives message_id eq 'ABC'. Each page asks for up to 500 records.
            params.put("filter", "message_id eq '" + this + "'")

            val builder = HttpRequest.builder(HttpMethod.GET, "", Void::class.java)
            builder.setHeaders(buildAuthHeaders())
            builder.setParams(params)
            request = builder.build()

            fetchEvents()
        } ?: finish() // message id is mandatory, so we need to finish the activity if it is not defined

        // set toolbar title after message id is defined
        val docName = searchEvent?.optString("document_noun", null) ?: ""
        if (docName.isNotBlank()) {
            setTitle(docName)
        }

        // load the next page on demand
        findViewById<Button>(R.id.btnMoreData).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadNextPage()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        // Adds the home action; item handling is in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_goto_home -> {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
                // closes the activities above it, this one included, instead of creating a new
                // MainActivity.
                val mainActivity = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(mainActivity);
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the search event is saved; the events list is not. After recreation the request is
        // rebuilt from page 1 and everything is fetched again.
        outState.putString(SEARCH_EXTRA, searchEvent!!.toString())

        super.onSaveInstanceState(outState)
    }

    /**
     * A plain string comparison of event_date, so the order is the text order of the dates.
     */
    private class EventDateComparator : Comparator<JSONObject> {
        override fun compare(obj1: JSONObject, obj2: JSONObject): Int {
            return obj1.optString("event_date").compareTo(obj2.optString("event_date"))
        }
    }

    /**
     * Used as the second sort, so events end up grouped by source name. The stable sort keeps the
     * date order within each name.
     */
    private class EventSourceNameComparator : Comparator<JSONObject> {
        override fun compare(obj1: JSONObject, obj2: JSONObject): Int {
            return obj1.optString("event_source_name").compareTo(obj2.optString("event_source_name"))
        }
    }

    /**
     * Orders the same way as EventDateComparator; it is used only for the first and last date
     * labels.
     */
    private class EventDateSortComparator : Comparator<JSONObject> {
        override fun compare(obj1: JSONObject, obj2: JSONObject): Int {
            return obj1.optString("event_date").compareTo(obj2.optString("event_date"))
        }
    }

    private class TimelineGroupComparator : Comparator<TimelineEntry> {
        override fun compare(entry1: TimelineEntry, entry2: TimelineEntry): Int {
            // first() is safe because addEntry always puts an event into an entry before listing
            // it.
            return entry1.events.first().optString("event_date").compareTo(entry2.events.first().optString("event_date"))
        }
    }

    companion object {
        /**
         * Used as both the intent extra key and the saved-state key, so either source is read the
         * same way.
         */
        private const val SEARCH_EXTRA = "com.branerix.ion.mobile.oneview.SEARCH_EXTRA"
    }
}
