// Plain stand-in for the start of a date-time library under its shrunk name: the JVM already has the zone data.
package b.c.a;

import android.app.Application;

public final class a_2 {
    public static void a(Application application) {
    }
}
