// Plain stand-in for the start of the crash-reporting service: no service is reached.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
    public static void with(Context context, Crashlytics crashlytics) {
    }
}
