/*
 * Switches the visible picker when a tab is selected: the tab tagged R.string.date shows the date
 * picker, and any other tag shows the time picker.
 */
package com.branerix.ion.mobile.oneview.ui

import android.support.design.widget.TabLayout
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import com.branerix.ion.mobile.oneview.R

/**
 * Shows the tab-appropriate view (date or time) when a tab is selected.
 */
internal class TabSwitchListener(private val datePicker: DatePicker,
    private val timePicker: TimePicker) : TabLayout.OnTabSelectedListener
{
    override fun onTabSelected(tab: TabLayout.Tab) {
        when (tab.tag) {
            R.string.date -> {
                datePicker.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the hidden picker's space, so the dialog does
                // not resize when the tabs switch.
                timePicker.visibility = View.INVISIBLE
            }
            else -> {
                datePicker.visibility = View.INVISIBLE
                timePicker.visibility = View.VISIBLE
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
