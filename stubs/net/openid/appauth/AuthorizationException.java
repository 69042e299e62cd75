// Stand-in for the sign-in library's AuthorizationException: errorDescription is its description;
// fromIntent(intent) reads it from an intent.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationException extends Exception {
    private static final String EXTRA_EXCEPTION = "net.openid.appauth.AuthorizationException";

    private final String error;
    public final String errorDescription;

    public AuthorizationException(String error, String description) {
        super(description != null ? description : error);
        this.error = error;
        this.errorDescription = description;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("error", error);
            json.putOpt("description", errorDescription);
        } catch (JSONException ignored) {
            // both values are plain strings
        }
        return json;
    }

    static AuthorizationException fromJson(JSONObject json) {
        return new AuthorizationException(json.optString("error"), json.has("description") ? json.optString("description") : null);
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_EXCEPTION, toJson().toString());
    }

    /** Reads the exception from an intent; null when it holds none. */
    public static AuthorizationException fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_EXCEPTION)) {
            return null;
        }
        try {
            return fromJson(new JSONObject(intent.getStringExtra(EXTRA_EXCEPTION)));
        } catch (JSONException ex) {
            return null;
        }
    }
}
