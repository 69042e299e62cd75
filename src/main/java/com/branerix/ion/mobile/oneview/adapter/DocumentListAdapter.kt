/*
 * Shows one list row per string key of the form type#id. Each row collects every JSON record whose
 * document_type and document_id join to that key. It shows the verb, noun and id of the first
 * matching record and counts the distinct message_id values among the matches. The verb also
 * chooses the row's background drawable.
 */
package com.branerix.ion.mobile.oneview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.branerix.ion.mobile.oneview.R
import org.json.JSONObject

class DocumentListAdapter(private val ctx: Context, private val documentIds: List<String>, private val documentList: List<JSONObject>) : BaseAdapter() {

    // Looks up a drawable named after the verb, falling back to the generic process background
    private fun getVerbBackground(documentVerb: String): Int {
        // getIdentifier returns 0 when no drawable has that name; for example the verb "Send" is
        // looked up as bkg_send.
        var resId = ctx.resources.getIdentifier("drawable/bkg_" + documentVerb.toLowerCase(), "drawable", ctx.packageName)
        if (resId == 0) {
            resId = R.drawable.bkg_process
        }
        return resId
    }

    override fun getCount(): Int {
        return documentIds.size
    }

    override fun getItem(position: Int): Any {
        return documentIds[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var cv = convertView
        // A new row is inflated only when the list has no recycled row to reuse.
        if (convertView == null) {
            cv = LayoutInflater.from(ctx).inflate(R.layout.oneview_document_item, parent, false)
        }
        val documentId = documentIds[position]
        // This scans every record for each row drawn, comparing the joined "type#id" against the
        // key.
        val docsList = documentList.filter { doc -> doc.optString("document_type") + '#' + doc.optString("document_id") == documentId }
        // first() throws NoSuchElementException if no record matches, so each key must have at
        // least one record.
        val document: JSONObject = docsList.first()

        // Set Verb background
        val documentVerb = document.optString("document_verb")
        val tvVerb = cv!!.findViewById<TextView>(R.id.tvDocumentVerb)
        tvVerb.text = documentVerb
        tvVerb.setBackgroundResource(getVerbBackground(documentVerb))

        // Set data
        cv.findViewById<TextView>(R.id.tvDocumentNoun).text = document.optString("document_noun")
        cv.findViewById<TextView>(R.id.tvDocumentId).text = document.optString("document_id")
        val tvNumber = cv.findViewById<TextView>(R.id.tvNumber)
        // Records that share a message_id count once, so records with message ids a, a and b show
        // 2.
        val messageGroups = docsList.groupBy { it.optString("message_id") }
        tvNumber.text = messageGroups.size.toString()

        // Set tag
        cv.tag = document
        return cv
    }
}
