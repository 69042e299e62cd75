// Stand-in for a version library's parse error under its shrunk name.
package b.d.a;

public final class b_2 extends RuntimeException {
    public b_2(String message) {
        super(message);
    }
}
