// Stand-in for the sign-in library's AuthorizationService: opens the authorization page in the browser and
// keeps the PendingIntents of the request that waits for the redirect.
package net.openid.appauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class AuthorizationService {
    private static String pendingState;
    private static PendingIntent completed;
    private static PendingIntent canceled;

    public static synchronized void performAuthorizationRequest(Context context, Uri request,
            PendingIntent completedIntent, PendingIntent canceledIntent) {
        pendingState = request.getQueryParameter("state");
        completed = completedIntent;
        canceled = canceledIntent;
        context.startActivity(new Intent(Intent.ACTION_VIEW, request).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Hands the redirect URI to the waiting request: the completion intent, or the cancel one. */
    static synchronized void complete(Context context, Uri redirect) throws PendingIntent.CanceledException {
        if (completed == null) {
            return;
        }
        PendingIntent target;
        Intent fillIn;
        if (redirect != null && pendingState != null && pendingState.equals(redirect.getQueryParameter("state"))) {
            target = completed;
            fillIn = new Intent().setData(redirect);
        } else {
            target = canceled;
            fillIn = new AuthorizationException("invalid_request", "The redirect does not answer the waiting sign-in").toIntent();
        }
        completed = null;
        canceled = null;
        pendingState = null;
        target.send(context, 0, fillIn);
    }
}
