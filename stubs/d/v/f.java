// Stand-in for the Kotlin runtime's string helpers under a shrunk name; hands on to kotlin-stdlib.
// The trailing (int, Object) pair of a call is the default-argument mask: a set bit takes the default.
package d.v;

import java.util.List;

import kotlin.text.StringsKt;

public final class f {
    /** contains(other, ignoreCase) with defaults */
    public static boolean a(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return a(text, other, (mask & 2) == 0 && ignoreCase);
    }

    /** contains(other, ignoreCase) */
    public static boolean a(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    /** contains(char, ignoreCase) with defaults */
    public static boolean a(CharSequence text, char c, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.contains(text, c, (mask & 2) == 0 && ignoreCase);
    }

    /** isBlank */
    public static boolean a(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** substringBefore(delimiter, missingDelimiterValue) with defaults */
    public static String a(String text, String delimiter, String missing, int mask, Object marker) {
        return StringsKt.substringBefore(text, delimiter, (mask & 2) != 0 ? text : missing);
    }

    /** split(delimiters, ignoreCase, limit) with defaults */
    public static List<String> a(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringsKt.split(text, delimiters, (mask & 2) == 0 && ignoreCase, (mask & 4) != 0 ? 0 : limit);
    }

    /** replace(old, new, ignoreCase) with defaults */
    public static String a(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replace(text, oldValue, newValue, (mask & 4) == 0 && ignoreCase);
    }
}
