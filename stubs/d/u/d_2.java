// Stand-in for the Kotlin runtime's sequence helpers under a shrunk name; hands on to kotlin-stdlib.
package d.u;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class d_2 {
    /** asSequence */
    public static <T> Sequence<T> a(Iterator<? extends T> iterator) {
        return SequencesKt.asSequence((Iterator<T>) iterator);
    }

    /** filter */
    public static <T> Sequence<T> a(Sequence<? extends T> sequence, d.r.c.b_2 predicate) {
        return SequencesKt.filter((Sequence<T>) sequence, item -> (Boolean) predicate.a(item));
    }
}
