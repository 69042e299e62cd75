// Stand-in for the Kotlin runtime's Pair under its shrunk name; hands on to kotlin.Pair.
package d;

public final class g<A, B> {
    private final kotlin.Pair<A, B> pair;

    public g(A first, B second) {
        this.pair = new kotlin.Pair<>(first, second);
    }

    public kotlin.Pair<A, B> toPair() {
        return pair;
    }
}
