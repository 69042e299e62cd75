// Stand-in for the Kotlin runtime's collection helpers under a shrunk name; hands on to kotlin-stdlib.
package d.n;

public final class h {
    /** collectionSizeOrDefault */
    public static <T> int a(Iterable<? extends T> iterable, int defaultSize) {
        return kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }
}
