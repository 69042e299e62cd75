package com.branerix.ion.mobile.oneview

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.branerix.ion.mobile.oneview.app.OneViewApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.IonServer
import java.net.HttpURLConnection
import java.net.URL

const val CLIENT_ID = "oneview-client"
const val TENANT = "TENANT"
const val SEARCH_EXTRA = "com.branerix.ion.mobile.oneview.SEARCH_EXTRA"
const val SEARCH_NAME_EXTRA = "com.branerix.ion.mobile.oneview.SEARCH_NAME_EXTRA"

/** The stand-in server, knowing the two client scopes the app asks for unless told otherwise. */
fun startServer(vararg scopes: String = arrayOf("Infor-Mingle", "Infor-ION")) =
        IonServer(0, CLIENT_ID, "s3cret", "12.0.40", *scopes)

/** A configuration as a QR code or a file gives it; with a tenant in pu the scopes come from OpenID. */
fun configuration(server: IonServer, tenantInProvider: Boolean = true, tenant: String = TENANT): JSONObject {
    val base = "http://127.0.0.1:${server.port}"
    return JSONObject().put("ti", tenant).put("iu", base)
            .put("pu", if (tenantInProvider) "$base/$tenant/as/" else "$base/as/")
            .put("ci", CLIENT_ID).put("cs", "s3cret").put("ru", "oneview://oidc_callback")
            .put("oa", "authorization.oauth2").put("ot", "token.oauth2").put("or", "revoke_token.oauth2")
}

fun app() = org.robolectric.RuntimeEnvironment.getApplication() as OneViewApplication

/** Runs the main looper until the condition holds; the app's HTTP answers arrive there. */
fun waitFor(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** The browser's part: opens the authorization page and gives back where it redirects. */
fun followBrowser(intent: Intent): Uri {
    assertEquals(Intent.ACTION_VIEW, intent.action)
    val connection = URL(intent.dataString).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    assertEquals(302, connection.responseCode)
    return Uri.parse(connection.getHeaderField("Location"))
}

fun nextStarted(): Intent = shadowOf(app()).nextStartedActivity ?: throw AssertionError("no activity started")

/** Signs in through the app's own calls, as SplashActivity does, with the server as the browser sees it. */
fun signIn(server: IonServer) {
    val app = app()
    app.configuration = configuration(server)
    app.configList = listOf(app.configuration!!)
    app.setAnalyticsEnabled(false)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val pending = PendingIntent.getActivity(activity, 0, Intent(activity, SplashActivity::class.java), 0)
    var opened = false
    app.runAfterAuthorization { app.performAuthorization(activity, pending, pending); opened = true }
    waitFor("authorization page") { opened }
    val redirect = followBrowser(nextStarted())
    var done = false
    app.handleAuthorizationResponse(Intent().setData(redirect)) { done = true }
    waitFor("tokens") { done }
    check(app.authState.isAuthorized())
}

fun <T : Activity> ActivityController<T>.text(id: Int): String = get().findViewById<TextView>(id).text.toString()

/** Every text shown below the view, in order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun jsonList(array: JSONArray) = (0 until array.length()).map { array.get(it) }

/** A search of the given document types over all time, as SearchActivity writes it. */
fun searchJson(vararg types: String, id: String = ""): String =
        com.branerix.ion.mobile.oneview.search.AdvancedSearch(
                com.branerix.ion.mobile.oneview.search.BasicSearch(4, types.toList(), id, java.util.Date(0), java.util.Date(1798761600000L)),
                emptyMap<String, Any>()).toJsonString()

/**
 * Opens a screen as Android does, its window and menu up before its first answer arrives: here the
 * server answers within the looper's first idle, so the data client's requests wait for the screen.
 */
fun <T> afterSetup(setup: () -> T): T {
    val held = java.util.concurrent.CountDownLatch(1)
    val executor = app.http.HttpClient::class.java.getDeclaredField("executor").apply { isAccessible = true }
    (executor.get(app().dataClient) as java.util.concurrent.ExecutorService).execute { held.await() }
    return setup().also { held.countDown() }
}
