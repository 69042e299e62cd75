/*
 * Holds the app-wide state of the application on top of AuthApplication: analytics switches, a
 * lookup of the client list, a cached data HttpClient and the saved searches. loadClients checks
 * the shared configuration from getConfiguration() for a non-empty "sc" array. If there is none,
 * it starts one asynchronous request, either to an OpenID discovery document under a base URL cut
 * from "pu" or to the API info endpoint at "iu". On a qualifying answer it writes two client names
 * into "sc", and the request callbacks then invoke runAfter. getDataClient and the saved-search
 * methods read the same configuration and the inherited preferences.
 */
package com.branerix.ion.mobile.oneview.app;

import android.util.Log;

import app.auth.AuthApplication;
import app.http.HttpClient;
import app.http.HttpMethod;
import app.http.callback.ResponseCallback;
import app.http.request.HttpRequest;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OneViewApplication extends AuthApplication {
    /**
     * Preference key for the saved-search string set; saveSearches and loadSearches must use the
     * same key or saved data is not found.
     */
    private final String savedSearchesKey = "SavedSearches";
    /**
     * Built lazily by getDataClient and reused until the configuration it was made from changes.
     */
    private HttpClient dataClient;
    /**
     * The configuration object dataClient was built from; getDataClient compares it with
     * getConfiguration() to decide whether to rebuild.
     */
    private JSONObject dataClientConfiguration;
    // -1 until the first client lookup, 1 once a lookup was started, 0 when clients are known
    private int clientsState = -1;

    /**
     * Requests the info endpoint relative to "iu" and reads the server version from "version", or
     * from "versionNumber" when "version" is absent, with "1.0.0" for a null response. A version
     * that parses and is at least 12.0.32 leads to the client names being written to "sc". For
     * example, "12.1.0" writes them, "11.9.9" does not, and an unparsable string leaves "sc"
     * untouched. A null configuration throws NullPointerException before any request is made.
     */
    private final void loadClientsFromIonApiInfo(final Function0<Unit> runAfter) {
        HttpRequest.Builder builder = HttpRequest.builder(HttpMethod.GET, "/ionapi/info", Void.class);
        builder.setHeaders(MapsKt.mapOf(new Pair<>("Accept", "application/json")));
        HttpRequest infoRequest = builder.build();
        JSONObject configuration = getConfiguration();
        if (configuration != null) {
            String ionApiUrl = configuration.optString("iu");
            new HttpClient(ionApiUrl).createTask(infoRequest, JSONObject.class).execute(new ResponseCallback<JSONObject>() {
                @Override
                public void onError(HttpRequest<?> request, Exception e) {
                    Intrinsics.checkNotNullParameter(request, "request");
                    Intrinsics.checkNotNullParameter(e, "e");
                    // A failed request is only logged; runAfter still runs, so the caller goes on
                    // with "sc" unset.
                    Log.e(getClass().getName(), e.toString());
                    runAfter.invoke();
                }

                @Override
                public void onSuccess(HttpRequest<?> request, JSONObject response) {
                    Intrinsics.checkNotNullParameter(request, "request");
                    String version;
                    if (response != null) {
                        if (response.has("version")) {
                            try {
                                // A JSONException here is rethrown unchecked through rethrow
                                // rather than caught by the callback.
                                version = response.getString("version");
                            } catch (JSONException e) {
                                throw rethrow(e);
                            }
                        } else {
                            // optString never fails, so a missing key gives its default string
                            // instead of an exception.
                            version = response.optString("versionNumber");
                        }
                        if (version == null) {
                            version = "1.0.0";
                        }
                    } else {
                        version = "1.0.0";
                    }
                    Semver parsedVersion = null;
                    try {
                        parsedVersion = new Semver(version);
                    } catch (SemverException e) {
                        // an unparsable version leaves the clients unset
                    }
                    // The semver comparison orders parts numerically, so "12.0.100" passes while
                    // "12.0.31" does not.
                    if (parsedVersion != null && parsedVersion.isGreaterThanOrEqualTo("12.0.32")) {
                        try {
                            JSONArray clients = new JSONArray("[\"Infor-Mingle\", \"Infor-ION\"]");
                            // The configuration is read again at callback time. Writing "sc" into
                            // it is what lets later loadClients calls skip the lookup.
                            JSONObject currentConfiguration = OneViewApplication.this.getConfiguration();
                            if (currentConfiguration == null) {
                                Intrinsics.throwJavaNpe();
                                throw null;
                            }
                            currentConfiguration.put("sc", clients);
                        } catch (JSONException e) {
                            Log.e(getClass().getName(), e.toString());
                        }
                    }
                    // Runs whether or not the version qualified, so callers always continue after
                    // a successful response.
                    runAfter.invoke();
                }
            });
            // Returning here skips the NullPointerException that is reserved for a null
            // configuration.
            return;
        }
        Intrinsics.throwJavaNpe();
        throw null;
    }

    /**
     * Fetches the OpenID configuration below baseUrl as raw text; loadClients passes a base ending
     * in "/". The two client names are written to "sc" only if both quoted names occur somewhere
     * in the text. No JSON parsing of the response is done, so any position in the document
     * counts.
     */
    private final void loadClientsFromOpenId(String baseUrl, final Function0<Unit> runAfter) {
        HttpRequest.Builder builder = HttpRequest.builder(HttpMethod.GET, ".well-known/openid-configuration", Void.class);
        builder.setHeaders(MapsKt.mapOf(new Pair<>("Accept", "application/json")));
        HttpRequest openIdRequest = builder.build();
        new HttpClient(baseUrl).createTask(openIdRequest, String.class).execute(new ResponseCallback<String>() {
            @Override
            public void onError(HttpRequest<?> request, Exception e) {
                Intrinsics.checkNotNullParameter(request, "request");
                Intrinsics.checkNotNullParameter(e, "e");
                Log.e(getClass().getName(), e.toString());
                // As with the info lookup, an error is logged and runAfter still runs with "sc"
                // unset.
                runAfter.invoke();
            }

            @Override
            public void onSuccess(HttpRequest<?> request, String response) {
                Intrinsics.checkNotNullParameter(request, "request");
                // Both clients are registered only when the OpenID configuration names them
                if (response != null
                        && StringsKt.contains(response, "\"Infor-Mingle\"", false)
                        && StringsKt.contains(response, "\"Infor-ION\"", false)) {
                    try {
                        JSONArray clients = new JSONArray("[" + "\"Infor-Mingle\"" + ", " + "\"Infor-ION\"" + "]");
                        JSONObject configuration = OneViewApplication.this.getConfiguration();
                        if (configuration == null) {
                            Intrinsics.throwJavaNpe();
                            throw null;
                        }
                        configuration.put("sc", clients);
                    } catch (JSONException e) {
                        Log.e(getClass().getName(), e.toString());
                    }
                }
                runAfter.invoke();
            }
        });
    }

    /**
     * Turns on Firebase Analytics collection and starts Crashlytics through Fabric; onCreate calls
     * it when analytics is enabled.
     */
    public final void enableAnalytics() {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        Fabric.with(this, new Crashlytics());
    }

    /**
     * Switches off only Firebase Analytics collection; the Fabric setup from enableAnalytics is
     * not changed.
     */
    public final void disableAnalytics() {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
    }

    public final int getClientsState() {
        return this.clientsState;
    }

    /**
     * Decides whether a client lookup is needed and which one runs, then leaves runAfter to the
     * chosen path. If "pu" contains "/" + the "ti" value + "/", ignoring case, the OpenID base is
     * the part before that segment plus "/". For example, "pu" of "H/T1/as" with "ti" "T1" gives
     * base "H/". Otherwise the info endpoint is used. A null configuration throws
     * NullPointerException.
     */
    public final void loadClients(Function0<Unit> runAfter) {
        Intrinsics.checkNotNullParameter(runAfter, "runAfter");
        JSONObject configuration = getConfiguration();
        if (configuration != null) {
            boolean hasClients = false;
            // optJSONArray gives null when "sc" is missing or not an array; an empty array stands
            // in so the length test below covers both.
            JSONArray clients = configuration.optJSONArray("sc");
            if (clients == null) {
                clients = new JSONArray();
            }
            if (clients.length() > 0) {
                hasClients = true;
            }
            // A second call while a lookup is still in flight finds the state at 1, sets 0 and
            // runs runAfter at once, so only one request is ever started per instance.
            if (hasClients || this.clientsState >= 0) {
                this.clientsState = 0;
                runAfter.invoke();
                return;
            }
            // Set before the asynchronous request starts, so re-entrant calls see that a lookup
            // was already begun.
            this.clientsState = 1;
            JSONObject tenantConfiguration = getConfiguration();
            if (tenantConfiguration != null) {
                String tenantId = tenantConfiguration.optString("ti");
                JSONObject urlConfiguration = getConfiguration();
                if (urlConfiguration != null) {
                    String asUrl = urlConfiguration.optString("pu");
                    Intrinsics.checkNotNullExpressionValue(asUrl, "asUrl");
                    if (StringsKt.contains(asUrl, "/" + tenantId + "/", true)) {
                        StringBuilder sb = new StringBuilder();
                        // substringBefore returns the whole "pu" string when the exact-case
                        // delimiter is not found, since asUrl is passed as its fallback.
                        sb.append(StringsKt.substringBefore(asUrl, "/" + tenantId + "/", asUrl));
                        sb.append("/");
                        loadClientsFromOpenId(sb.toString(), runAfter);
                        return;
                    }
                    loadClientsFromIonApiInfo(runAfter);
                    return;
                }
                Intrinsics.throwJavaNpe();
                throw null;
            }
            Intrinsics.throwJavaNpe();
            throw null;
        }
        Intrinsics.throwJavaNpe();
        throw null;
    }

    /**
     * Returns the cached client, or builds "iu" + "/" + "ti" + "/" followed by the fixed data
     * path. For example, "iu" "U" and "ti" "T" give "U/T/" plus that suffix. When the
     * configuration is null, nothing is rebuilt and the previous client, possibly null, is
     * returned.
     */
    public final HttpClient getDataClient() {
        // Rebuilds when no client exists yet or when the current configuration is not equal to the
        // one recorded, so a replaced configuration gives a new base URL.
        if (getConfiguration() != null && (this.dataClient == null || !Intrinsics.areEqual(this.dataClientConfiguration, getConfiguration()))) {
            this.dataClientConfiguration = getConfiguration();
            StringBuilder sb = new StringBuilder();
            JSONObject configuration = getConfiguration();
            if (configuration != null) {
                sb.append(configuration.optString("iu"));
                sb.append("/");
                JSONObject tenantConfiguration = getConfiguration();
                if (tenantConfiguration != null) {
                    sb.append(tenantConfiguration.optString("ti"));
                    sb.append("/IONSERVICES/oneviewapi/data/");
                    this.dataClient = new HttpClient(sb.toString());
                } else {
                    Intrinsics.throwJavaNpe();
                    throw null;
                }
            } else {
                Intrinsics.throwJavaNpe();
                throw null;
            }
        }
        return this.dataClient;
    }

    /**
     * Stores each search as its JSON text in a set that replaces the previous one. Searches with
     * identical text collapse into one entry, and order is not kept. apply writes the preferences
     * in the background.
     */
    public final void saveSearches(List<? extends JSONObject> searches) {
        Intrinsics.checkNotNullParameter(searches, "searches");
        HashSet<String> searchSet = new HashSet<>();
        for (JSONObject search : searches) {
            searchSet.add(search.toString());
        }
        getPrefs().edit().putStringSet(this.savedSearchesKey, searchSet).apply();
    }

    /**
     * Reads the stored set back, treating a missing set as empty, and parses each string.
     * Unparsable strings become empty objects and are then dropped along with stored "{}" entries,
     * so a bad entry is skipped rather than failing the load. Result order follows set iteration,
     * not save order.
     */
    public final List<JSONObject> loadSearches() {
        Set<String> savedSearches;
        Set<String> stringSet = getPrefs().getStringSet(this.savedSearchesKey, null);
        if (stringSet == null) {
            savedSearches = new HashSet<>();
        } else {
            savedSearches = stringSet;
        }
        List<JSONObject> parsed = new ArrayList<>();
        for (String saved : savedSearches) {
            JSONObject search;
            try {
                search = new JSONObject(saved);
            } catch (JSONException e) {
                search = new JSONObject();
            }
            parsed.add(search);
        }
        List<JSONObject> searches = new ArrayList<>();
        for (JSONObject search : parsed) {
            if (search.length() != 0) {
                searches.add(search);
            }
        }
        return searches;
    }

    @Override
    public void onCreate() {
        // The AuthApplication setup runs first; isAnalyticsEnabled is read only after it.
        super.onCreate();
        // Comparing with Boolean.TRUE treats a null flag as disabled.
        if (Intrinsics.areEqual(isAnalyticsEnabled(), Boolean.TRUE)) {
            enableAnalytics();
        }
        // AndroidThreeTen.init loads the time-zone data the ThreeTen backport needs before any of
        // its date-time classes are used.
        AndroidThreeTen.init(this);
    }

    /**
     * Throws any Throwable without declaring it, since the cast to T is erased; it never returns,
     * and the RuntimeException type only lets callers write "throw rethrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
