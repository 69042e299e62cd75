package com.branerix.ion.mobile.oneview.ui

import android.view.View
import android.view.ViewGroup
import com.branerix.ion.mobile.oneview.R

/**
 * Toggles the item's checkbox when its label is clicked.
 */
internal object CheckBoxClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        val parent = view.parent as ViewGroup
        // Assumes the label's direct parent row contains cbChecked. performClick toggles it as a
        // real tap would.
        parent.findViewById<View>(R.id.cbChecked).performClick()
    }
}
