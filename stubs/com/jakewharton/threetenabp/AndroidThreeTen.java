// Plain stand-in for the start of the date-time library: the JVM already has the zone data.
package com.jakewharton.threetenabp;

import android.app.Application;

public final class AndroidThreeTen {
    public static void init(Application application) {
    }
}
