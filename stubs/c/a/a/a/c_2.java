// Plain stand-in for the start of the crash-reporting service under its shrunk name: it keeps the kit it was given.
package c.a.a.a;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class c_2 {
    private static Crashlytics kit;

    public static void a(Context context, Crashlytics crashlytics) {
        kit = crashlytics;
    }
}
