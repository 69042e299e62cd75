package com.branerix.ion.mobile.oneview.ui

import android.content.DialogInterface

/**
 * A click listener for the Cancel button.
 */
internal object CancelClickListener : DialogInterface.OnClickListener {
    /**
     * cancel() rather than dismiss(), so any cancel listener on the dialog runs. The object is
     * stateless and shared.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
