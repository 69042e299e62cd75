/*
 * Lets the user turn analytics on or off and records that choice in the application object.
 * Tapping continue stores the switch state, applies it by reading the stored value back, and
 * closes with RESULT_OK. The underlined privacy policy text opens a web page through an
 * ACTION_VIEW intent.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.widget.Switch
import android.widget.TextView
import com.branerix.ion.mobile.oneview.app.OneViewApplication

class AnalyticsActivity 
    : AppCompatActivity() 
{

    private lateinit var app: OneViewApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as OneViewApplication
        setContentView(R.layout.ui_analytics)
        // underline the privacy policy link
        findViewById<TextView>(ViewIds.tvPrivacyPolicy).paintFlags =
                findViewById<TextView>(ViewIds.tvPrivacyPolicy).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(ViewIds.tvPrivacyPolicy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/company/privacy/")))
        }
        findViewById<AppCompatButton>(ViewIds.btnContinue).setOnClickListener {
            app.setAnalyticsEnabled(findViewById<Switch>(ViewIds.swEnabled).isChecked)
            // The stored value is read back instead of the switch, and anything other than true,
            // including null, takes the disable branch.
            if (app.isAnalyticsEnabled() == true) app.enableAnalytics()
            else app.disableAnalytics()

            // RESULT_OK tells the caller the choice was stored before finish closes the screen.
            setResult(RESULT_OK)
            finish()
        }

    }
}
