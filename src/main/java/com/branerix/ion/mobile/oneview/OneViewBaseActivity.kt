/*
 * Base activity for screens that need the OneViewApplication. onCreate stores the application in
 * app and turns on the action bar's up button, and the up button is routed to the back action.
 * Subclasses use app through two helpers: one builds a bearer Authorization header from the
 * current access token, and one returns the data client. Because app is lateinit, both helpers
 * work only after onCreate has run.
 */
package com.branerix.ion.mobile.oneview

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.support.v7.app.AppCompatActivity
import com.branerix.ion.mobile.oneview.app.OneViewApplication

@SuppressLint("Registered")
open class OneViewBaseActivity
    : AppCompatActivity()
{
    protected lateinit var app: OneViewApplication


    //============================================================================================//
    override fun onSupportNavigateUp(): Boolean
    {
        onBackPressed()
        return true
    }


    //============================================================================================//
    protected fun buildAuthHeaders(): Map<String, String>
    {
        return ArrayMap<String, String>().apply {

            // The token is read when this is called, so each call reflects the current auth state.
            put("Authorization", "Bearer ${app.authState.accessToken}")
        }
    }



    //============================================================================================//
    protected fun getDataStore() = app.dataClient


    //============================================================================================//
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        app = application as OneViewApplication

        supportActionBar?.apply {

            // show back button
            setDisplayHomeAsUpEnabled(true)
        }
    }
}
