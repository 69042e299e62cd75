// Stand-in for the sign-in library's AuthState: update(null) starts over.
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthState {
    private String accessToken;
    private String refreshToken;
    private AuthorizationException exception;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** The exception of the last sign-in step, or null. */
    public AuthorizationException getAuthorizationException() {
        return exception;
    }

    public boolean isAuthorized() {
        return exception == null && accessToken != null;
    }

    /** Takes the token endpoint's answer; null starts over. */
    public void update(JSONObject tokenResponse) {
        update(tokenResponse, null);
    }

    /**
     * The library demands exactly one of the response and the exception, and keeps the tokens on
     * an error. This stub takes both or neither, and clears the tokens whenever the response is
     * null.
     */
    public void update(JSONObject tokenResponse, AuthorizationException ex) {
        exception = ex;
        if (tokenResponse == null) {
            accessToken = null;
            refreshToken = null;
        } else {
            accessToken = tokenResponse.optString("access_token", null);
            refreshToken = tokenResponse.optString("refresh_token", refreshToken);
        }
    }

    public String jsonSerializeString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("access_token", accessToken);
            json.putOpt("refresh_token", refreshToken);
            json.putOpt("exception", exception == null ? null : exception.toJson());
        } catch (JSONException ignored) {
            // plain values
        }
        return json.toString();
    }

    public static AuthState jsonDeserialize(String text) {
        AuthState state = new AuthState();
        if (text != null) {
            try {
                JSONObject json = new JSONObject(text);
                JSONObject ex = json.optJSONObject("exception");
                state.update(json, ex == null ? null : AuthorizationException.fromJson(ex));
            } catch (JSONException ignored) {
                // a state that doesn't read starts over
            }
        }
        return state;
    }
}
