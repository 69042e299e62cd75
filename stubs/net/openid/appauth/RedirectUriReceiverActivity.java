// Stand-in for the sign-in library's RedirectUriReceiverActivity: hands the redirect URI, as data, to the
// request that waits for it.
package net.openid.appauth;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;

public class RedirectUriReceiverActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AuthorizationService.complete(this, getIntent().getData());
        } catch (PendingIntent.CanceledException ex) {
            Log.e(RedirectUriReceiverActivity.class.getName(), ex.toString());
        }
        finish();
    }
}
