/*
 * Stateless, shared click listener that cancels the dialog whose button was pressed;
 * FacetSpinnerCallback uses it for its details dialog.
 */
package com.branerix.ion.mobile.oneview.search;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    CancelDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
