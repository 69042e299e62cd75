/*
 * Acts as a spinner-like text view whose click opens a dialog of checkable rows built from items,
 * with the rows in selectedItems checked. A search view filters the rows by case-insensitive
 * substring while always keeping checked items visible. On each query change it rebuilds the rows
 * from the checks currently on screen, so typing does not lose them. Save reads the checked rows
 * back into selectedItems, whose setter stores a read-only list and refreshes the label, and
 * cancel discards the dialog's checks. Each row carries its item string as its view tag, which is
 * how checks are read back.
 */
package com.branerix.ion.mobile.oneview.ui

import android.app.Dialog
import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import com.branerix.ion.mobile.oneview.R
import java.util.Collections

/**
 * A form element which behaves like a spinner,
 * but supports the selection of multiple items
 * with checkboxes.
 */
class MultiSelectSpinner(context: Context, attrs: AttributeSet?)
    : TextView(context, attrs)
{
    /**
     * The dialog reads this list on each open and on every query change.
     */
    var items = mutableListOf<String>()

    var selectedItems: List<String> = Collections.emptyList()
        set(value) {
            // Callers get a read-only list, and the label is recomputed on every assignment.
            field = Collections.unmodifiableList(value)
            updateText()
        }

    init {
        // Uses the spinner background drawable, tinted with the label colour through SRC_ATOP.
        setBackgroundResource(R.drawable.abc_spinner_mtrl_am_alpha)
        background.setColorFilter(ContextCompat.getColor(context, R.color.oneview_primary_label),
            PorterDuff.Mode.SRC_ATOP
        )

        setOnClickListener { createDialog(context).show() }
    }

    private fun createDialog(context: Context): Dialog {
        val inflater = LayoutInflater.from(context)

        val dialogView = inflater.inflate(R.layout.oneview_multiselect_dialog, null)
        val container = dialogView.findViewById<LinearLayout>(R.id.container)

        // No session checks yet, so the saved items start checked.
        populateItems(inflater, container, items, selectedItems)

        val titleView = dialogView.findViewById<TextView>(R.id.title)
        // The tag serves both as the title and, in populateItems, as the switch that turns on
        // category grouping.
        titleView.text = this.tag?.toString()

        val searchView = dialogView.findViewById<SearchView>(R.id.search_view)
        // The title is hidden while the search box is open and restored when it closes.
        searchView.setOnSearchClickListener(SearchClickListener(titleView))

        searchView.setOnCloseListener(SearchCloseListener(titleView))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Checks are read from the rows on screen before those rows are rebuilt, so checks
                // made since the dialog opened survive filtering.
                val checkedItems = getCheckedItems(container)

                val filteredItems = mutableListOf<String>()

                for (item in items) {
                    // For items [Apple, Berry, Cherry] with Apple checked, the query "ber" keeps
                    // Berry by match and Apple because it is checked. The order follows items.
                    if (item.contains(newText, true) || checkedItems.contains(item)) {
                        filteredItems.add(item)
                    }
                }

                populateItems(inflater, container, filteredItems, checkedItems)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to the SearchView's default handling.
                return false
            }
        })

        val builder = AlertDialog.Builder(context, R.style.DialogTheme)

        builder.setView(dialogView)

        builder.setCancelable(true)
        builder.setPositiveButton(R.string.save) { dialogInterface, _ ->
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden before dismissing, while the search view is still in its
            // window.
            imm.hideSoftInputFromWindow(searchView.windowToken, 0)

            // Checked rows are never filtered out, so the displayed rows hold every check. The
            // saved order follows row order.
            selectedItems = getCheckedItems(container)
            dialogInterface.dismiss()
        }
        builder.setNegativeButton(android.R.string.cancel, CancelSearchDialogListener(context,
            searchView))

        return builder.create()
    }

    /**
     * Returns all items which are currently selected.
     */
    private fun getCheckedItems(layout: LinearLayout): List<String> {
        val items = mutableListOf<String>()

        for (i in 0 until layout.childCount) {
            val child = layout.getChildAt(i)

            // Category titles and delimiters have no checkbox, so the lookup returns null and they
            // are skipped.
            val checkbox = child.findViewById<CheckBox>(R.id.cbChecked)
            if (checkbox != null && checkbox.isChecked) {
                items.add(child.tag.toString())
            }
        }
        return items
    }

    /**
     * Build the view which represents a given item in the spinner.
     */
    private fun addItemView(inflater: LayoutInflater, layout: LinearLayout, item: String,
        isChecked: Boolean)
    {
        // Inflated with layout params from layout but not attached, then added explicitly at the
        // end.
        val itemView = inflater.inflate(R.layout.oneview_checked_dropdown_item, layout, false)
            as ViewGroup
        itemView.tag = item

        val tvItemText = itemView.findViewById<TextView>(R.id.tvText)
        tvItemText.text = item
        // A label click is forwarded to the checkbox in the same row.
        tvItemText.setOnClickListener(CheckBoxClickListener)

        val cbChecked = itemView.findViewById<CheckBox>(R.id.cbChecked)
        cbChecked.isChecked = isChecked

        layout.addView(itemView)
    }

    /**
     * Populates the spinner's dropdown with the given items.
     * The items in checkedItems are checked.
     */
    private fun populateItems(inflater: LayoutInflater, layout: LinearLayout,
        items: List<String>, checkedItems: List<String>)
    {
        // Clearing first makes repeat calls from the query listener replace the rows instead of
        // appending.
        layout.removeAllViews()

        // Grouping is on only when the tag equals the document_name string.
        val categorize = resources.getString(R.string.document_name) == tag

        if (categorize) {
            // Items are grouped under a title by the part before the first dot
            val categories = mutableMapOf<String, MutableList<String>>()
            for (item in items.toList()) {
                // "Sales.Q1" and "Sales.Q2" both fall under "Sales", and an item with no dot forms
                // a category named after itself.
                val category = item.split('.')[0]
                val categoryMembers = categories.getOrPut(category) { mutableListOf() }
                categoryMembers.add(item)
            }

            // mutableMapOf keeps insertion order, so categories appear in the order their first
            // item occurs.
            for (category in categories.keys) {
                val titleView = inflater.inflate(R.layout.oneview_advanced_title, layout, false)
                    as TextView
                titleView.text = category
                layout.addView(titleView)

                inflater.inflate(R.layout.oneview_delimiter, layout, true)

                val itemList = categories[category]!!
                for (item in itemList) {
                    // Checked as it stands in this dialog, which began with the saved items.
                    val isChecked = checkedItems.contains(item)
                    addItemView(inflater, layout, item, isChecked)
                }
            }
        }
        else {
            for (item in items.toList()) {
                val isChecked = checkedItems.contains(item)
                addItemView(inflater, layout, item, isChecked)
            }
        }
    }

    /**
     * Update the text displayed on the spinner key to reflect the user's selection.
     */
    fun updateText() {
        when {
            // An empty selection shows the "all" label rather than a blank one.
            selectedItems.isEmpty() -> setText(R.string.spinner_item_all)

            selectedItems.size == 1 -> this.text = selectedItems[0]

            else -> {
                val template = context.getString(R.string.multi_select_spinner_text)
                // The template gets the first item and the count of the others, so for [North,
                // South, East] it receives "North" and 2.
                val newString = String.format(template, selectedItems[0], selectedItems.size - 1)
                this.text = newString
            }
        }
    }
}
