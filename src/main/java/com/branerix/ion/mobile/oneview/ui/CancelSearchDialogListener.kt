/*
 * Handles a dialog's negative button by hiding the soft keyboard tied to the given search view's
 * window, then cancelling the dialog, so no keyboard remains open after the dialog goes away.
 */
package com.branerix.ion.mobile.oneview.ui

import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView

/**
* Hide the keyboard and cancel the dialog.
 */
internal class CancelSearchDialogListener(private val context: Context,
    private val searchView: SearchView)
    : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, 0)

        dialogInterface.cancel()
    }
}
