/*
 * Shown in place of results that failed to load. It inflates ui_failure into itself and keeps the
 * error text and retry action from the latest show call. The details button opens a dialog with
 * that error, or an empty message when it is null. The retry button hides the view and then runs
 * the action, which stays null until show has been called.
 */
package com.branerix.ion.mobile.ui

import android.content.Context
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.branerix.ion.mobile.oneview.R

/**
 * Shown in place of results that failed to load: the message, a button with the error's details and a
 * button that retries.
 */
class FailureLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
{
    private var error: String? = null

    private var retry: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.ui_failure, this, true)

        findViewById<Button>(R.id.btnDetails).setOnClickListener {
            AlertDialog.Builder(context, R.style.DialogTheme)
                    .setMessage(error ?: "")
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
                    .create().show()
        }

        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            // The view is hidden before the action runs, so a retry that fails again can bring the
            // view back by calling show.
            visibility = View.GONE
            retry?.invoke()
        }
    }

    fun show(messageRes: Int, error: String?, retry: () -> Unit) {
        findViewById<TextView>(R.id.tvFailureMessage).setText(messageRes)
        this.error = error
        this.retry = retry
        visibility = View.VISIBLE
    }
}
