/*
 * Builds a dialog of checkbox rows for the search fields that the hosting SearchActivity has not
 * yet checked. The rows come from four string-array resources in turn, and each of the last three
 * groups has a title and a delimiter before it. Each row's tag holds the full field string, while
 * its label shows only the part before the first '|'. On save, the tag of every checked row is
 * passed to applyFilter; cancel closes the dialog without applying anything.
 */
package com.branerix.ion.mobile.oneview.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.branerix.ion.mobile.oneview.R
import com.branerix.ion.mobile.oneview.SearchActivity

class AdvancedSearchDialog : DialogFragment() {

    /**
     * This is set in onCreateDialog before addItems or the save handler use it, and it holds the
     * checkbox rows as well as the title and delimiter views.
     */
    private lateinit var container : LinearLayout
    private var cachedViews: HashMap<Any, Any>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    fun clearCachedViews() {
        if (cachedViews != null) cachedViews!!.clear()
    }

    private fun addItems(inflater: LayoutInflater, checkedSearchFields: Set<String>, header: Array<String>) {
        for (item in header) {
            // Fields already in the activity's check set get no row, so they cannot be offered
            // twice.
            if (checkedSearchFields.contains(item)) {
                continue
            }
            val itemView = inflater.inflate(R.layout.oneview_checked_dropdown_item, container, false) as ViewGroup
            itemView.tag = item
            val tvText = itemView.findViewById<TextView>(R.id.tvText)
            // For an item "A|B" the label shows "A"; dropLastWhile removes trailing empty pieces.
            val splitByDelimiter = item.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            tvText.text = splitByDelimiter[0]
            // Tapping the label clicks the checkbox in the same row, so the whole row toggles it.
            tvText.setOnClickListener { (it.parent as ViewGroup).findViewById<View>(R.id.cbChecked).performClick() }
            container.addView(itemView)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This throws ClassCastException if the dialog is hosted by anything other than a
        // SearchActivity.
        val activity = activity as SearchActivity
        val checkedSearchFields = activity.checkSet

        val inflater = LayoutInflater.from(activity)
        val dialogView = inflater.inflate(R.layout.oneview_advanced_container, null)
        container = dialogView.findViewById(R.id.container)

        val cbAdvancedHeader = resources.getStringArray(R.array.advanced)
        addItems(inflater, checkedSearchFields, cbAdvancedHeader)

        // Header section
        val tvHeaderTitle = inflater.inflate(R.layout.oneview_advanced_title, container, false) as TextView
        tvHeaderTitle.setText(R.string.advanced_header_title)
        container.addView(tvHeaderTitle)
        // attachToRoot set to true adds the delimiter straight into container without a separate
        // addView.
        inflater.inflate(R.layout.oneview_delimiter, container, true)

        val cbHeaderFields = resources.getStringArray(R.array.advanced_header)
        addItems(inflater, checkedSearchFields, cbHeaderFields)
        val tvContentTitle = inflater.inflate(R.layout.oneview_advanced_title, container, false) as TextView
        tvContentTitle.setText(R.string.advanced_content_title)
        container.addView(tvContentTitle)
        inflater.inflate(R.layout.oneview_delimiter, container, true)

        // Content section
        val cbAdvancedContent = resources.getStringArray(R.array.advanced_content)
        addItems(inflater, checkedSearchFields, cbAdvancedContent)
        val tvHandledTitle = inflater.inflate(R.layout.oneview_advanced_title, container, false) as TextView
        tvHandledTitle.setText(R.string.advanced_handled_title)
        container.addView(tvHandledTitle)
        inflater.inflate(R.layout.oneview_delimiter, container, true)

        // Handled section
        val cbAdvancedHandled = resources.getStringArray(R.array.advanced_handled)
        addItems(inflater, checkedSearchFields, cbAdvancedHandled)

        val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
        builder.setTitle(R.string.additional_fields)
        builder.setView(dialogView)
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.save) { dialog, id ->
            val childCount = container.childCount
            for (i in 0..childCount - 1) {
                val childAt = container.getChildAt(i)
                val cbChecked = childAt.findViewById<CheckBox>(R.id.cbChecked)
                // Title and delimiter views have no cbChecked, so findViewById returns null and
                // the loop skips them.
                if (cbChecked != null && cbChecked.isChecked) {
                    (this.activity as SearchActivity).applyFilter(childAt.tag.toString(), null)
                }
            }
            dialog.dismiss()
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, id -> dialog.cancel() }
        return builder.create()
    }

}
