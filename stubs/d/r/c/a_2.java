// Stand-in for the Kotlin runtime's Function0 under its shrunk name: b() calls it.
package d.r.c;

public interface a_2<R> {
    R b();
}
