/*
 * Cancels the exit confirmation dialog, so the activity keeps running.
 */
package com.branerix.ion.mobile.oneview

import android.content.DialogInterface

internal object ExitCancelListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) = di.cancel()

}
