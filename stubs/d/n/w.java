// Stand-in for the Kotlin runtime's map builders under a shrunk name; hands on to kotlin-stdlib.
package d.n;

import java.util.Map;

public final class w {
    /** mapOf(pair) */
    public static <K, V> Map<K, V> a(d.g<K, V> pair) {
        return kotlin.collections.MapsKt.mapOf(pair.toPair());
    }
}
