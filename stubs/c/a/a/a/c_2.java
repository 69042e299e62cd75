// Plain stand-in for the start of the crash-reporting service under its shrunk name: no service is reached.
package c.a.a.a;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class c_2 {
    public static void a(Context context, Crashlytics crashlytics) {
    }
}
