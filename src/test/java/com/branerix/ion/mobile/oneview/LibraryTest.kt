package com.branerix.ion.mobile.oneview

import android.app.Application
import app.crypto.AesObfuscator
import app.http.HttpClient
import app.http.HttpMethod
import app.http.callback.ResponseCallback
import app.http.request.HttpRequest
import app.provider.CacheModule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Created with each test instance and stopped by stop, so every test talks to a server of its
     * own on its own port.
     */
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /**
     * The base URL joins the server port, TENANT and the path; the default path reaches the data
     * endpoint, while the token test passes "as/". The result is (response, null) on success or
     * (null, exception) on error.
     */
    private fun <D> send(request: HttpRequest<*>, type: Class<D>, path: String = "IONSERVICES/oneviewapi/data/"): Pair<D?, Exception?> {
        var result: Pair<D?, Exception?>? = null
        HttpClient("http://127.0.0.1:${server.port}/$TENANT/$path").createTask(request, type)
                .execute(object : ResponseCallback<D> {
                    override fun onSuccess(request: HttpRequest<*>, response: D?) { result = response to null }
                    override fun onError(request: HttpRequest<*>, ex: Exception) { result = null to ex }
                })
        // result stays null until one of the callbacks runs; waitFor polls it, and the non-null
        // assertion below relies on a callback having fired.
        waitFor("answer") { result != null }
        return result!!
    }

    /**
     * An empty relative path sends the request to the base URL itself. The filter holds spaces,
     * quotes and parentheses, so a match on exactly one message shows the parameters arrived
     * encoded and intact.
     */
    private fun dataRequest(headers: Map<String, String>) = HttpRequest.builder(HttpMethod.GET, "", Void::class.java)
            .setHeaders(headers)
            .setParams(mapOf("store" to "message", "filter" to "document_id eq 'SO-2001' and (status eq 'Delivered')"))
            .build()

    @Test
    fun httpClientSendsHeadersAndEncodedParams() {
        signIn(server)
        val (body, error) = send(dataRequest(mapOf("Authorization" to "Bearer ${app().authState.accessToken}")), JSONObject::class.java)
        assertNull(error)
        assertEquals(1, body!!.getInt("numFound"))
        assertEquals("MSG-0004", body.getJSONArray("fields").getJSONObject(0).getString("message_id"))
    }

    @Test
    fun httpClientSendsThePayloadAsTheBody() {
        signIn(server)
        // A form-encoded body built by hand; the refresh token comes from the sign-in done just
        // above.
        val form = "grant_type=refresh_token&client_id=$CLIENT_ID&client_secret=s3cret&refresh_token=${app().authState.refreshToken}"
        val (body, error) = send(HttpRequest.builder(HttpMethod.POST, "token.oauth2", String::class.java).setPayload(form).build(),
                JSONObject::class.java, "as/")
        assertNull(error)
        assertEquals("Bearer", body!!.getString("token_type"))
    }

    @Test
    fun httpClientReportsOtherStatusCodes() {
        // No Authorization header is sent, so the server answers 401, and HttpClient reports that
        // through onError with the message format asserted below.
        val (body, error) = send(dataRequest(emptyMap()), String::class.java)
        assertNull(body)
        assertEquals("HTTP status code : 401 Unauthorized", error!!.message)
    }

    @Test
    fun obfuscatorGivesTheTextBackOnlyWithTheSameKey() {
        val salt = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val obfuscator = AesObfuscator(salt, "com.branerix.ion.mobile.oneview", "device-1")
        val hidden = obfuscator.obfuscate("refresh-token")
        assertEquals("refresh-token", obfuscator.unobfuscate(hidden))
        assertEquals(hidden, AesObfuscator(salt, "com.branerix.ion.mobile.oneview", "device-2").unobfuscate(hidden))
        assertEquals("plain text", obfuscator.unobfuscate("plain text"))
        assertNull(obfuscator.obfuscate(null))
        assertNull(obfuscator.unobfuscate(null))
    }

    @Test
    fun cacheModuleSharesOneStore() {
        // A fresh Application still gets the very same instance, so the store is shared across
        // contexts rather than kept per context.
        assertSame(CacheModule.provideCache(app()), CacheModule.provideCache(Application()))
    }
}
