package com.branerix.ion.mobile.oneview.app;

import android.util.Log;

import app.auth.AuthApplication;
import app.http.HttpClient;
import app.http.HttpMethod;
import app.http.callback.ResponseCallback;
import app.http.request.HttpRequest;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import d.g;
import d.m;
import d.n.w;
import d.r.d.i;
import d.v.f;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OneViewApplication extends AuthApplication {
    private final String savedSearchesKey = "SavedSearches";
    private HttpClient dataClient;
    private JSONObject dataClientConfiguration;
    // -1 until the first client lookup, 1 once a lookup was started, 0 when clients are known
    private int clientsState = -1;

    /**
     * Fills "sc" only when /ionapi/info reports a version that parses and passes the check against
     * 12.0.32. Failures of any kind still end in runAfter, so the caller always continues.
     */
    private final void loadClientsFromIonApiInfo(final d.r.c.a_2<m> runAfter) {
        HttpRequest.Builder builder = HttpRequest.builder(HttpMethod.GET, "/ionapi/info", Void.class);
        builder.setHeaders(w.a(new g("Accept", "application/json")));
        HttpRequest infoRequest = builder.build();
        JSONObject configuration = getConfiguration();
        if (configuration != null) {
            String ionApiUrl = configuration.optString("iu");
            new HttpClient(ionApiUrl).createTask(infoRequest, JSONObject.class).execute(new ResponseCallback<JSONObject>() {
                @Override
                public void onError(HttpRequest<?> request, Exception e) {
                    i.b(request, "request");
                    i.b(e, "e");
                    Log.e(getClass().getName(), e.toString());
                    runAfter.b();
                }

                @Override
                public void onSuccess(HttpRequest<?> request, JSONObject response) {
                    i.b(request, "request");
                    String version;
                    if (response != null) {
                        if (response.has("version")) {
                            try {
                                version = response.getString("version");
                            } catch (JSONException e) {
                                throw rethrow(e);
                            }
                        } else {
                            // Without either key, optString yields an empty string rather than
                            // null, and that goes to the parser.
                            version = response.optString("versionNumber");
                        }
                        if (version == null) {
                            version = "1.0.0";
                        }
                    } else {
                        // A missing response body counts as version 1.0.0.
                        version = "1.0.0";
                    }
                    b.d.a.a_2 parsedVersion = null;
                    try {
                        parsedVersion = new b.d.a.a_2(version);
                    } catch (b.d.a.b_2 e) {
                        // an unparsable version leaves the clients unset
                    }
                    if (parsedVersion != null && parsedVersion.a("12.0.32")) {
                        try {
                            JSONArray clients = new JSONArray("[\"Infor-Mingle\", \"Infor-ION\"]");
                            // The configuration is read again at callback time. Writing "sc" into
                            // it is what lets later invokeRestart calls skip the lookup.
                            JSONObject currentConfiguration = OneViewApplication.this.getConfiguration();
                            if (currentConfiguration == null) {
                                i.a();
                                throw null;
                            }
                            currentConfiguration.put("sc", clients);
                        } catch (JSONException e) {
                            Log.e(getClass().getName(), e.toString());
                        }
                    }
                    runAfter.b();
                }
            });
            return;
        }
        // Reached only with a null configuration: this throws before any request, and runAfter is
        // never run.
        i.a();
        throw null;
    }

    /**
     * Fills "sc" only when the OpenID response holds both quoted client names. The response is
     * inspected as text, not parsed as JSON.
     */
    private final void loadClientsFromOpenId(String baseUrl, final d.r.c.a_2<m> runAfter) {
        HttpRequest.Builder builder = HttpRequest.builder(HttpMethod.GET, ".well-known/openid-configuration", Void.class);
        builder.setHeaders(w.a(new g("Accept", "application/json")));
        HttpRequest openIdRequest = builder.build();
        new HttpClient(baseUrl).createTask(openIdRequest, String.class).execute(new ResponseCallback<String>() {
            @Override
            public void onError(HttpRequest<?> request, Exception e) {
                i.b(request, "request");
                i.b(e, "e");
                Log.e(getClass().getName(), e.toString());
                runAfter.b();
            }

            @Override
            public void onSuccess(HttpRequest<?> request, String response) {
                i.b(request, "request");
                // Both clients are registered only when the OpenID configuration names them
                if (response != null
                        && f.a((CharSequence) response, (CharSequence) "\"Infor-Mingle\"", false, 2, (Object) null)
                        && f.a((CharSequence) response, (CharSequence) "\"Infor-ION\"", false, 2, (Object) null)) {
                    try {
                        JSONArray clients = new JSONArray("[" + "\"Infor-Mingle\"" + ", " + "\"Infor-ION\"" + "]");
                        JSONObject configuration = OneViewApplication.this.getConfiguration();
                        if (configuration == null) {
                            i.a();
                            throw null;
                        }
                        configuration.put("sc", clients);
                    } catch (JSONException e) {
                        Log.e(getClass().getName(), e.toString());
                    }
                }
                runAfter.b();
            }
        });
    }

    public final void enableAnalytics() {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        c.a.a.a.c_2.a(this, new Crashlytics());
    }

    /**
     * Only turns Firebase collection off; the Crashlytics setup done by enableAnalytics stays.
     */
    public final void disableAnalytics() {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
    }

    public final int saveAuthState() {
        return this.clientsState;
    }

    /**
     * Makes sure the configuration's "sc" client list is filled before runAfter runs. If "sc" is
     * already non-empty, or a lookup was started before, the state becomes 0 and runAfter runs at
     * once. Otherwise one lookup is started, and runAfter runs from its callback on success and on
     * error alike.
     */
    public final void invokeRestart(d.r.c.a_2<m> runAfter) {
        i.b(runAfter, "runAfter");
        JSONObject configuration = getConfiguration();
        if (configuration != null) {
            boolean hasClients = false;
            JSONArray clients = configuration.optJSONArray("sc");
            if (clients == null) {
                clients = new JSONArray();
            }
            if (clients.length() > 0) {
                hasClients = true;
            }
            // A call made while the first lookup is still pending (state 1) does not wait for it:
            // it sets 0 and runs runAfter straight away.
            if (hasClients || this.clientsState >= 0) {
                this.clientsState = 0;
                runAfter.b();
                return;
            }
            this.clientsState = 1;
            JSONObject tenantConfiguration = getConfiguration();
            if (tenantConfiguration != null) {
                String tenantId = tenantConfiguration.optString("ti");
                JSONObject urlConfiguration = getConfiguration();
                if (urlConfiguration != null) {
                    String asUrl = urlConfiguration.optString("pu");
                    i.a((Object) asUrl, "asUrl");
                    // When pu matches "/<ti>/", the OpenID document is fetched from the base built
                    // below plus "/". Otherwise the version endpoint on iu decides.
                    if (f.a((CharSequence) asUrl, (CharSequence) ("/" + tenantId + "/"), true)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(f.a(asUrl, "/" + tenantId + "/", null, 2, null));
                        sb.append("/");
                        loadClientsFromOpenId(sb.toString(), runAfter);
                        return;
                    }
                    loadClientsFromIonApiInfo(runAfter);
                    return;
                }
                i.a();
                throw null;
            }
            i.a();
            throw null;
        }
        // Reached only with a null configuration: this throws, and runAfter is never run.
        i.a();
        throw null;
    }

    /**
     * Returns the data client. It is rebuilt only when none exists or the configuration no longer
     * matches the one it was built from. Its base is iu + "/" + ti +
     * "/IONSERVICES/oneviewapi/data/", so iu "X" and ti "T" give
     * "X/T/IONSERVICES/oneviewapi/data/". With no configuration it returns the cached client, or
     * null if none was built.
     */
    public final HttpClient restartApp() {
        if (getConfiguration() != null && (this.dataClient == null || !i.a(this.dataClientConfiguration, getConfiguration()))) {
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
                    i.a();
                    throw null;
                }
            } else {
                i.a();
                throw null;
            }
        }
        return this.dataClient;
    }

    /**
     * Stored as a string set of JSON texts, so searches with identical text are kept once and
     * order is lost. Each call replaces the whole saved set.
     */
    public final void saveSearches(List<? extends JSONObject> searches) {
        i.b(searches, "searches");
        HashSet<String> searchSet = new HashSet<>();
        for (JSONObject search : searches) {
            searchSet.add(search.toString());
        }
        getPrefs().edit().putStringSet(this.savedSearchesKey, searchSet).apply();
    }

    /**
     * Reads back what saveSearches stored, in no set order. Entries that fail to parse, or parse
     * to an empty object, are left out. With nothing saved, the list is empty.
     */
    public final List<JSONObject> applyRestrictions() {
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
        super.onCreate();
        // Collection is switched on at start only when isAnalyticsEnabled reports true.
        if (i.a(isAnalyticsEnabled(), (Object) Boolean.valueOf(true))) {
            enableAnalytics();
        }
        b.c.a.a_2.a(this);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
