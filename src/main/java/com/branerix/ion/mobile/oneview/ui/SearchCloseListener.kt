package com.branerix.ion.mobile.oneview.ui

import android.view.View
import android.widget.SearchView
import android.widget.TextView

/**
* Restore the title when the search box is closed.
*/
internal class SearchCloseListener(private val titleView: TextView)
    : SearchView.OnCloseListener {
    override fun onClose(): Boolean {
        titleView.visibility = View.VISIBLE
        // false lets SearchView still run its default close behaviour.
        return false
    }
}
