/*
 * Splash screen that decides how the app starts. onCreate deals with an incoming redirect:
 * oidc_callback and oidc_c hosts go to handleAuthorizationResponse, while an AppAuth error intent
 * drops the configuration. onStart then works through a fixed order: analytics consent, then a
 * configuration (QR prompt or settings), then the main screen after two seconds if authorized.
 * Otherwise it animates while a redirect is being handled, or it launches authorization once. The
 * splashStarted and restartPending flags link the two methods and keep authorization from being
 * launched again. Authorization returns through PendingIntents that relaunch this activity in a
 * cleared task, so the redirect data arrives in a new onCreate.
 */
package com.branerix.ion.mobile.oneview

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import android.widget.Toast
import com.branerix.ion.mobile.config.SettingsActivity
import com.branerix.ion.mobile.oneview.app.OneViewApplication
import com.branerix.ion.mobile.qr.CodeReaderActivity
import net.openid.appauth.AuthorizationException
import org.json.JSONArray

class SplashActivity
    : FragmentActivity()
{
    private lateinit var app: OneViewApplication

    // Kept so repeated onStart calls show the same QR prompt instead of building a new one; either
    // button sets it back to null.
    private var dialog: AlertDialog? = null

    // Set when onCreate has passed a redirect to handleAuthorizationResponse, so onStart only
    // animates while that runs.
    private var splashStarted = false

    // Set once authorization has been launched so later onStart calls don't launch it again; an
    // invalid_scope redirect clears it.
    private var restartPending = false

    // runs the delayed start of the main screen; cleared when the screen stops
    private val handler by lazy { Handler(mainLooper) }


    //============================================================================================//
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // The analytics screen and the settings screen both use request code 0, so any non-OK
        // result from either one closes the splash.
        if (resultCode != Activity.RESULT_OK)
        {
            finish()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


    //============================================================================================//
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        app = application as OneViewApplication

        setContentView(R.layout.oneview_splash)

        findViewById<ImageView>(ViewIds.ivLogo).apply {

            imageMatrix.apply {
                // Moves the logo up by 84 dp, where one_dp is one dp in pixels; for example, with
                // one_dp = 2.0 the shift is -168 px.
                postTranslate(0f, (-84f * resources.getDimension(R.dimen.one_dp)))

                // Assigning the matrix back is what makes the view apply the translation.
                imageMatrix = this
            }
        }

        // handle authorization redirect/error
        if (this.intent?.data?.host == "oidc_callback" || this.intent?.data?.host == "oidc_c")
        {
            if (this.intent?.data?.query?.contains("invalid_scope") == true)
            {
                // On an invalid_scope redirect, a clients state of 1 (a lookup was started) clears
                // "sc" to an empty array so the next authorization is requested without those
                // scopes.
                when (app.clientsState)
                {
                    0 -> app.configuration
                    1 -> app.configuration!!.put("sc", JSONArray())
                }

                restartPending = false
            }
            else
            {
                // The callback starts the main screen if authorized; otherwise it shows the error
                // message in a dialog whose OK finishes, or finishes directly if there is no
                // message.
                app.handleAuthorizationResponse(this.intent) {

                    if (app.authState.isAuthorized())
                        startMain()

                    // authorization failed, check the error message for details
                    else
                    {
                        val exception = app.authState.authorizationException

                        if (exception?.message != null)
                            AlertDialog.Builder(this, R.style.DialogTheme)
                                    .apply {
                                        setMessage(app.authState.authorizationException!!.message)
                                        setNeutralButton(android.R.string.ok) { _, _ -> finish() }
                                        create().show()
                                    }
                        else
                            finish()
                    }
                }

                // Set right after the handler call, so the onStart that follows animates rather
                // than starting a new authorization.
                splashStarted = true
            }
        }
        else // handle AppAuth redirect/error
        {
            AuthorizationException.fromIntent(this.intent)?.apply {

                // With no configuration, onStart falls through to the QR prompt or the settings
                // path.
                app.setConfiguration(null)

                if (errorDescription != null)
                    Toast.makeText(app, errorDescription, Toast.LENGTH_LONG).show()
            }
        }
    }


    //============================================================================================//
    override fun onStart()
    {
        super.onStart()

        // prompt user to accept analytics disclaimer
        if (app.isAnalyticsEnabled == null)
            startActivityForResult(Intent(this, AnalyticsActivity::class.java), 0)

        // no configuration
        else if (app.configuration == null)
        {
            // With saved configurations present, settings opens so the user can pick one.
            if (app.configList.isEmpty()) // no configurations available
            {
                // present QR prompt
                if (dialog == null)
                {
                    dialog = AlertDialog
                            .Builder(this, R.style.DialogTheme)
                            .apply {

                                setMessage(R.string.scan_qr_code_message)

                                setPositiveButton(R.string.scan) { dialog, _ ->

                                    dialog.dismiss()
                                    this@SplashActivity.dialog = null

                                    startActivity(Intent(this@SplashActivity, CodeReaderActivity::class.java))
                                }
                                setNegativeButton(R.string.skip) { dialog, _ ->

                                    dialog.dismiss()
                                    this@SplashActivity.dialog = null

                                    startSettings()
                                }

                                // Not cancelable, so the user must choose Scan or Skip.
                                setCancelable(false)

                            }.create()
                }

                // Shown on every onStart while no configuration exists.
                dialog!!.show()
            }
            else
                startSettings()
        }

        // valid authorization state
        else if (app.authState.isAuthorized())
        {
            // start splash animation
            findViewById<ImageView>(ViewIds.ivAnimLogo).apply {

                (drawable as AnimationDrawable).start()
            }

            // start main activity after 2 seconds
            handler.postDelayed({

                // Dropped in onStop when the user leaves within the two seconds; onStart posts it again.
                startMain()

            }, 2000)
        }

        // start splash animation
        else if (splashStarted)
        {
            // Not authorized yet, but a redirect is being processed, so only the animation runs.
            findViewById<ImageView>(ViewIds.ivAnimLogo).apply {

                (drawable as AnimationDrawable).start()
            }
        }

        // start authorization
        else if (!restartPending)
        {
            // These flags clear the task, so the redirect lands in a new instance of this
            // activity.
            val i = Intent(this, SplashActivity::class.java)

            i.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or
                       Intent.FLAG_ACTIVITY_NEW_TASK or
                       Intent.FLAG_ACTIVITY_CLEAR_TASK or
                       Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )

            // The launch is deferred until the application runs this block.
            app.runAfterAuthorization {

                // Completion and cancellation both relaunch this activity, and its onCreate and
                // onStart then sort out the outcome.
                val completedIntent = PendingIntent.getActivity(this, 0, i, 0)
                val canceledIntent = PendingIntent.getActivity(this, 0, i, 0)

                app.performAuthorization(this, completedIntent, canceledIntent)
            }

            restartPending = true
        }
    }


    //============================================================================================//
    override fun onStop()
    {
        // Passing null removes every pending callback, including the delayed startMain.
        handler.removeCallbacksAndMessages(null)

        super.onStop()
    }


    //============================================================================================//
    private fun startMain()
    {
        val i = Intent(this, MainActivity::class.java)
        startActivity(i)
        // Finishing here keeps back navigation from the main screen from returning to the splash.
        finish() // finish activity
    }


    //============================================================================================//
    private fun startSettings()
    {
        val i = Intent(this, SettingsActivity::class.java)
        // A non-OK result from settings closes the splash through onActivityResult.
        startActivityForResult(i, 0)
    }
}
