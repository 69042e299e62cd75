// Stand-in for the Kotlin runtime's null checks (Intrinsics) under a shrunk name; hands on to kotlin-stdlib.
package d.r.d;

import kotlin.jvm.internal.Intrinsics;

public final class i {
    /** A parameter that must not be null. */
    public static void b(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** A value that must not be null. */
    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Equality that takes nulls. */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** Throws a NullPointerException. */
    public static void a() {
        Intrinsics.throwJavaNpe();
    }
}
