// Stand-in for the support library's ActivityCompat; hands on to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
