package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.branerix.ion.mobile.oneview.app.OneViewApplication
import net.openid.appauth.RedirectUriReceiverActivity

/**
 * Intent-based entry point of the application.
 * This activity forwards the incoming Intent to the screens that handle it
 * and finishes as soon as it is created.
 */
class RedirectActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val cfg = (application as OneViewApplication).configuration
		val intentsToRun = ArrayList<Intent>()
		// Without configuration or authorization, only the sign-in callback may proceed.
		if (null == cfg || !(application as OneViewApplication).authState.isAuthorized()) {
			// Both hosts carry the OpenID redirect, handed with its URI to AppAuth's receiver.
			if (null != intent && null != intent.data && (intent.data.host == "oidc_callback" || intent.data.host == "oidc_c")) {
				val intent: Intent = Intent(this, RedirectUriReceiverActivity::class.java)
				intent.data = this@RedirectActivity.intent?.data
				startActivity(intent)
				finish()
				// Returning skips the later startActivities, since this intent was already
				// started.
				return
			} else {
				intentsToRun += Intent(this@RedirectActivity, SplashActivity::class.java)
			}
		} else {
			val data = intent?.data
			if (null != data) {
				// MainActivity goes first so it sits beneath SearchActivity in the back stack.
				intentsToRun += Intent(this, MainActivity::class.java)
				if (data.host == "search" && data.path == "/new") {
					intentsToRun += Intent(this, SearchActivity::class.java)
				}
			}
		}
		// An authorized intent without data launches nothing; this screen just closes.
		if (intentsToRun.isNotEmpty()) {
			//run the collected Intents
			intentsToRun[0].addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP or
					Intent.FLAG_ACTIVITY_NEW_TASK or
					Intent.FLAG_ACTIVITY_CLEAR_TOP
			)
			startActivities(intentsToRun.toTypedArray())
		}
		//close this one
		finish()
	}
}
