/*
 * Dismisses the dialog it is attached to by cancelling it.
 */
package com.branerix.ion.mobile.oneview

import android.content.DialogInterface

internal object CancelDialogListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) = di.cancel()

}
