package com.branerix.ion.mobile.oneview.ui

import android.view.View
import android.widget.TextView

/**
    * Hide the title when the search box is opened
*/
internal class SearchClickListener(private val titleView: TextView) : View.OnClickListener {
    override fun onClick(view: View) {
        // GONE releases the title's space so the search field can widen.
        titleView.visibility = View.GONE
    }
}
