/*
 * Shows a date and time as the button's text and, on each click, builds a fresh dialog with date
 * and time pickers seeded from the current value. Two tabs switch between the pickers through
 * TabSwitchListener. Done copies the picked fields into a Calendar and assigns date, whose setter
 * refreshes the text. Cancel only cancels the dialog, so date is left unchanged.
 */
package com.branerix.ion.mobile.oneview.ui

import android.app.Dialog
import android.content.Context
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import com.branerix.ion.mobile.oneview.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * A button which opens a dialog that allows the user to select a date and time.
 */
class DateTimeButton(context: Context, attrs: AttributeSet?) :
    Button(context, attrs)
{
    /**
     * Medium date style with short time style in the default locale; it is applied each time date
     * is assigned.
     */
    private val dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
        SimpleDateFormat.SHORT)

    /**
     * Starts at the creation time, but the text stays unset until date is first assigned, because
     * an initializer does not run the custom setter.
     */
    var date: Date = Date()
        set(value) {
            field = value
            this.text = dateFormat.format(value)
        }

    init {
        setOnClickListener { createDialog(context).show() }
    }

    private fun createDialog(context: Context): Dialog {
        val calendar = Calendar.getInstance()
        calendar.time = this.date

        // The view's tag, if any, becomes the dialog title; with no tag the title is empty.
        val label = this.tag?.toString()

        val inflater = LayoutInflater.from(context)

        val container = inflater.inflate(R.layout.oneview_datetime_container, null)

        val datePicker = container.findViewById<DatePicker>(R.id.datePicker)
        // Calendar months are zero-based, as DatePicker expects, so the value passes through
        // unchanged.
        datePicker.updateDate(calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )

        val timePicker = container.findViewById<TimePicker>(R.id.timePicker)
        timePicker.currentHour = calendar[Calendar.HOUR_OF_DAY]
        timePicker.currentMinute = calendar[Calendar.MINUTE]
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context))

        val tabs = container.findViewById<TabLayout>(android.R.id.tabs)

        val dateTab = tabs.newTab()
        dateTab.setText(R.string.date)
        // Each tab is tagged with its string resource id, which is how TabSwitchListener tells the
        // two apart.
        dateTab.tag = R.string.date

        val timeTab = tabs.newTab()
        timeTab.setText(R.string.time)
        timeTab.tag = R.string.time

        tabs.addTab(dateTab)
        tabs.addTab(timeTab)

        tabs.setOnTabSelectedListener(TabSwitchListener(datePicker, timePicker))

        val titleView = inflater.inflate(R.layout.oneview_datetime_dialog_title,
            null) as TextView
        titleView.text = label

        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        builder.setCustomTitle(titleView)
        builder.setView(container)

        builder.setCancelable(true)
        builder.setPositiveButton(R.string.done) { di, _ ->
            calendar[Calendar.YEAR] = datePicker.year
            calendar[Calendar.MONTH] = datePicker.month
            calendar[Calendar.DAY_OF_MONTH] = datePicker.dayOfMonth

            calendar[Calendar.HOUR_OF_DAY] = timePicker.currentHour
            calendar[Calendar.MINUTE] = timePicker.currentMinute
            // Seconds and milliseconds are zeroed, so the stored value has whole-minute precision:
            // 14:05:37.412 becomes 14:05:00.000.
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            // The Calendar was seeded from the old date, so any field the pickers do not set keeps
            // its old value.
            this.date = calendar.time
            di.dismiss()
        }
        builder.setNegativeButton(android.R.string.cancel, CancelClickListener)

        return builder.create()
    }
}
