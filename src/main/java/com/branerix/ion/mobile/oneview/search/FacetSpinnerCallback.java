/*
 * Fills a MultiSelectSpinner from a facet query response. The spinner is disabled when the
 * callback is built and enabled again on both success and error. On success the values of the
 * first facet field become the items. On error a "401 Unauthorized" message runs the retry action;
 * otherwise a snackbar with a details action opens a dialog showing the error message.
 */
package com.branerix.ion.mobile.oneview.search;

import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import app.http.callback.ResponseCallback;
import app.http.request.HttpRequest;

import com.branerix.ion.mobile.oneview.R;
import com.branerix.ion.mobile.oneview.ui.MultiSelectSpinner;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacetSpinnerCallback implements ResponseCallback<JSONObject> {
    private final MultiSelectSpinner spinner;
    private final int errorResId;
    private final Runnable retryAction;

    public FacetSpinnerCallback(MultiSelectSpinner spinner, int errorResId, Runnable retryAction) {
        Intrinsics.checkNotNullParameter(spinner, "spinner");
        this.spinner = spinner;
        this.errorResId = errorResId;
        this.retryAction = retryAction;
        // Disabled until a response arrives, so the user cannot pick from stale or empty items
        // while loading.
        this.spinner.setEnabled(false);
    }

    @Override
    public void onSuccess(HttpRequest<?> request, JSONObject response) {
        Intrinsics.checkNotNullParameter(request, "request");
        ArrayList<String> values = new ArrayList<>();
        if (response != null && response.has("facetFields")) {
            try {
                // Reads facetFields[0].facetFieldValues[i].value. A JSONException partway keeps
                // the values already collected; a null response or one without "facetFields"
                // clears the spinner with an empty list.
                JSONArray facetValues = response.getJSONArray("facetFields").getJSONObject(0).getJSONArray("facetFieldValues");
                int length = facetValues.length();
                for (int index = 0; index < length; index++) {
                    values.add(facetValues.getJSONObject(index).getString("value"));
                }
            } catch (JSONException e) {
                Log.e(FacetSpinnerCallback.class.getName(), e.getMessage());
            }
        }
        this.spinner.setItems(values);
        this.spinner.updateText();
        this.spinner.setEnabled(true);
    }

    @Override
    public void onError(HttpRequest<?> request, Exception e) {
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(e, "e");
        this.spinner.setEnabled(true);
        // Captured once for both the log and the dialog in the snackbar action.
        final String message = e.getMessage();
        Log.e(FacetSpinnerCallback.class.getName(), message == null ? "" : message);
        // The 401 check is a substring test on the message; without a retry action such an error
        // falls through to the snackbar branch.
        if (message != null && StringsKt.contains(message, "401 Unauthorized", false) && this.retryAction != null) {
            this.retryAction.run();
        } else if (this.errorResId != 0) {
            Snackbar snackbar = Snackbar.make(this.spinner, this.errorResId, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.ion_library_details, new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(spinner.getContext(), R.style.DialogTheme);
                    builder.setMessage(message == null ? "" : message);
                    builder.setPositiveButton(android.R.string.ok, CancelDialogListener.INSTANCE);
                    builder.create().show();
                }
            });
            snackbar.show();
        }
    }
}
