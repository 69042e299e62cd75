package app.auth;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.http.HttpClient;
import app.http.HttpMethod;
import app.http.callback.ResponseCallback;
import app.http.request.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the server configurations, the analytics choice and the sign-in state of the app, and signs in
 * against the active configuration: authorization pu + oa, token pu + ot, revocation pu + or, with client
 * id ci, client secret cs and redirect URI ru.
 */
public class AuthApplication extends Application {
    private static final String configurationKey = "Configuration";
    private static final String configListKey = "ConfigList";
    private static final String authStateKey = "AuthState";
    private static final String analyticsKey = "AnalyticsEnabled";
    // The managed app restriction (res/xml/app_restrictions.xml)
    private static final String allowCustomServerListKey = "allow_custom_server_list";

    private SharedPreferences prefs;
    private JSONObject configuration;
    private AuthState authState;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        configuration = parse(prefs.getString(configurationKey, null));
        authState = AuthState.jsonDeserialize(prefs.getString(authStateKey, null));
    }

    private static JSONObject parse(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException ex) {
            return null;
        }
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The active configuration, or null. The same object is handed out until another one is set, so
     * what a caller writes into it stays for the process.
     */
    public JSONObject getConfiguration() {
        return configuration;
    }

    public void setConfiguration(JSONObject configuration) {
        this.configuration = configuration;
        prefs.edit().putString(configurationKey, configuration == null ? null : configuration.toString()).apply();
    }

    public List<JSONObject> getConfigList() {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs.getString(configListKey, "[]"));
            for (int index = 0; index < stored.length(); index++) {
                list.add(stored.getJSONObject(index));
            }
        } catch (JSONException ex) {
            Log.e(AuthApplication.class.getName(), ex.toString());
        }
        return list;
    }

    public void setConfigList(List<JSONObject> configList) {
        prefs.edit().putString(configListKey, new JSONArray(configList).toString()).apply();
    }

    /** null until the user chose. */
    public Boolean isAnalyticsEnabled() {
        return prefs.contains(analyticsKey) ? prefs.getBoolean(analyticsKey, false) : null;
    }

    public void setAnalyticsEnabled(boolean enabled) {
        prefs.edit().putBoolean(analyticsKey, enabled).apply();
    }

    public AuthState getAuthState() {
        return authState;
    }

    private void storeAuthState() {
        prefs.edit().putString(authStateKey, authState.jsonSerializeString()).apply();
    }

    /** Allowed unless the managed app restrictions say otherwise. */
    public boolean getAllowsCustomServerList() {
        RestrictionsManager manager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = manager == null ? null : manager.getApplicationRestrictions();
        return restrictions == null || restrictions.getBoolean(allowCustomServerListKey, true);
    }

    /**
     * Runs before a sign-in; a subclass fills in the configuration's client scopes ("sc"), and calls
     * runAfter when done.
     */
    public void loadClients(Function0<Unit> runAfter) {
        runAfter.invoke();
    }

    /**
     * Signed in, the action runs once the access token was refreshed; signed out, it runs after
     * loadClients.
     */
    public void runAfterAuthorization(final Runnable action) {
        if (authState.isAuthorized()) {
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", authState.getRefreshToken());
            requestTokens(params, action, null);
        } else {
            loadClients(() -> {
                action.run();
                return null;
            });
        }
    }

    /** Opens the authorization page of the active configuration in the browser. */
    public void performAuthorization(Activity activity, PendingIntent completedIntent, PendingIntent canceledIntent) {
        Uri.Builder request = Uri.parse(configuration.optString("pu") + configuration.optString("oa")).buildUpon()
                .appendQueryParameter("client_id", configuration.optString("ci"))
                .appendQueryParameter("redirect_uri", configuration.optString("ru"))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", UUID.randomUUID().toString());
        JSONArray scopes = configuration.optJSONArray("sc");
        if (scopes != null && scopes.length() > 0) {
            List<String> names = new ArrayList<>();
            for (int index = 0; index < scopes.length(); index++) {
                names.add(scopes.optString(index));
            }
            request.appendQueryParameter("scope", String.join(" ", names));
        }
        AuthorizationService.performAuthorizationRequest(activity, request.build(), completedIntent, canceledIntent);
    }

    /** Exchanges the code of the redirect for tokens, or keeps its error; then runs the callback. */
    public void handleAuthorizationResponse(Intent intent, Runnable callback) {
        Uri response = intent.getData();
        String error = response.getQueryParameter("error");
        if (error != null) {
            authState.update(null, new AuthorizationException(error, response.getQueryParameter("error_description")));
            storeAuthState();
            callback.run();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", response.getQueryParameter("code"));
        params.put("redirect_uri", configuration.optString("ru"));
        requestTokens(params, callback, callback);
    }

    /** Posts to an endpoint of the sign-in provider (pu + the configuration's key) as this client. */
    private <D> void postToProvider(String endpointKey, Map<String, String> params, Class<D> responseType,
            ResponseCallback<D> callback) {
        params.put("client_id", configuration.optString("ci"));
        params.put("client_secret", configuration.optString("cs"));
        HttpRequest<Void> request = HttpRequest.builder(HttpMethod.POST, configuration.optString(endpointKey), Void.class)
                .setParams(params)
                .build();
        new HttpClient(configuration.optString("pu")).createTask(request, responseType).execute(callback);
    }

    private void requestTokens(Map<String, String> params, final Runnable onSuccess, final Runnable onError) {
        postToProvider("ot", params, JSONObject.class, new ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(HttpRequest<?> request, JSONObject response) {
                authState.update(response);
                storeAuthState();
                onSuccess.run();
            }

            @Override
            public void onError(HttpRequest<?> request, Exception ex) {
                Log.e(AuthApplication.class.getName(), ex.toString());
                authState.update(null, new AuthorizationException("invalid_grant", ex.getMessage()));
                storeAuthState();
                if (onError != null) {
                    onError.run();
                }
            }
        });
    }

    /** Revokes the refresh token at the provider and forgets the sign-in state. */
    public void signOut(Activity activity) {
        String token = authState.getRefreshToken();
        if (configuration != null && token != null) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            postToProvider("or", params, Void.class, new ResponseCallback<Void>() {
                @Override
                public void onSuccess(HttpRequest<?> request, Void response) {
                }

                @Override
                public void onError(HttpRequest<?> request, Exception ex) {
                    Log.e(AuthApplication.class.getName(), ex.toString());
                }
            });
        }
        authState.update(null);
        storeAuthState();
    }
}
