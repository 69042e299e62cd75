/*
 * Follows sign-in end to end against a local server. SplashActivity opens the authorization page,
 * and followBrowser plays the browser's part. deliverRedirect then passes the redirect through
 * RedirectActivity and RedirectUriReceiverActivity back into SplashActivity, which goes on to
 * MainActivity. Other tests cover the retry after invalid_scope, an error redirect, token refresh,
 * deep links, and sign-out with revocation. server is a var because one test replaces it, and stop
 * shuts down whichever server is current.
 */
package com.branerix.ion.mobile.oneview

import android.content.Intent
import android.net.Uri
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private var server = startServer()

    @After
    fun stop() = server.stop()

    /** Launches the app as its launcher does and gives back the authorization page that it opens. */
    private fun startSignIn(): Intent {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The page opens asynchronously; peek waits without taking the intent, and nextStarted
        // then takes it.
        waitFor("authorization page") { shadowOf(app()).peekNextStartedActivity() != null }
        return nextStarted()
    }

    /** Hands the provider's redirect to the app as Android does, up to the SplashActivity it completes. */
    private fun deliverRedirect(redirect: Uri) {
        // Each hop's started intent is checked and then launched, so the redirect travels the same
        // chain of activities as on a device.
        Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).setup()
        val receiver = nextStarted()
        assertEquals(RedirectUriReceiverActivity::class.java.name, receiver.component!!.className)
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, receiver).setup()
        val splash = nextStarted()
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        Robolectric.buildActivity(SplashActivity::class.java, splash).setup()
    }

    private fun prepare(tenantInProvider: Boolean = true) {
        // Turns analytics off and installs a configuration for the current server;
        // tenantInProvider is passed on to configuration.
        app().setAnalyticsEnabled(false)
        app().configuration = configuration(server, tenantInProvider)
    }

    @Test
    fun signInFromTheLauncherReachesMain() {
        prepare()
        val page = startSignIn().data!!
        // The page asks for this client, the app's redirect URI, the code response type and the
        // two default scopes.
        assertEquals(CLIENT_ID, page.getQueryParameter("client_id"))
        assertEquals("oneview://oidc_callback", page.getQueryParameter("redirect_uri"))
        assertEquals("code", page.getQueryParameter("response_type"))
        assertEquals("Infor-Mingle Infor-ION", page.getQueryParameter("scope"))
        deliverRedirect(followBrowser(Intent(Intent.ACTION_VIEW, page)))
        waitFor("main screen") { shadowOf(app()).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(app().authState.isAuthorized())
        // The new access token also appears among the stored preferences.
        assertTrue(app().prefs.all.values.any { it.toString().contains(app().authState.accessToken) })
    }

    @Test
    fun invalidScopeSignsInAgainWithoutTheScopes() {
        server.stop()
        // knows no scope, while /ionapi/info reports a version that has them
        server = standin.IonServer(0, CLIENT_ID, "s3cret", "12.0.40")
        prepare(tenantInProvider = false)
        val first = startSignIn().data!!
        assertEquals("Infor-Mingle Infor-ION", first.getQueryParameter("scope"))
        val redirect = followBrowser(Intent(Intent.ACTION_VIEW, first))
        // The browser comes back with invalid_scope, and clientsState is 1 at this point.
        assertEquals("invalid_scope", redirect.getQueryParameter("error"))
        assertEquals(1, app().clientsState)
        deliverRedirect(redirect)
        // After the error redirect, a second authorization page is started without any scope, and
        // the configuration's "sc" array is emptied.
        ShadowLooper.idleMainLooper()
        val second = nextStarted().data!!
        assertNull(second.getQueryParameter("scope"))
        assertEquals(0, app().configuration!!.getJSONArray("sc").length())
        // The retry without scopes yields an authorization code.
        assertNotEquals(null, followBrowser(Intent(Intent.ACTION_VIEW, second)).getQueryParameter("code"))
    }

    @Test
    fun errorRedirectShowsItsDescription() {
        prepare()
        // With "ci" set to a client the server does not know, the error redirect's description is
        // shown in a dialog and sign-in does not complete.
        app().configuration!!.put("ci", "unknown-client")
        deliverRedirect(followBrowser(startSignIn()))
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertEquals("The client unknown-client is not known", message)
        assertFalse(app().authState.isAuthorized())
    }

    @Test
    fun reauthorizationRefreshesTheAccessToken() {
        signIn(server)
        val before = app().authState.accessToken
        var ran = false
        // The block runs only after reauthorization, which replaces the access token.
        app().runAfterAuthorization { ran = true }
        waitFor("refresh") { ran }
        assertNotEquals(before, app().authState.accessToken)
        assertTrue(app().authState.isAuthorized())
    }

    @Test
    fun deepLinks() {
        prepare()
        // Before sign-in, a deep link leads to SplashActivity.
        Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("oneview://search/new"))).setup()
        assertEquals(SplashActivity::class.java.name, nextStarted().component!!.className)

        signIn(server)
        Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("oneview://search/new"))).setup()
        // started together, MainActivity beneath: the last started comes first
        assertEquals(SearchActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun signOutRevokesAndTheNextStartSignsInAgain() {
        signIn(server)
        val token = app().authState.accessToken
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Logout finishes MainActivity and clears the authorization state at once.
        shadowOf(main).clickMenuItem(R.id.action_logout)
        assertTrue(main.isFinishing)
        assertFalse(app().authState.isAuthorized())
        // Revocation completes asynchronously, so the old token is tried on the data endpoint
        // until it gets a 401.
        waitFor("revocation") {
            val data = URL("http://127.0.0.1:${server.port}/$TENANT/IONSERVICES/oneviewapi/data/").openConnection() as HttpURLConnection
            data.setRequestProperty("Authorization", "Bearer $token")
            data.responseCode == 401
        }
        // The next launch opens an authorization page again.
        assertEquals(Intent.ACTION_VIEW, startSignIn().action)
    }
}
