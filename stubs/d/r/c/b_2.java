// Stand-in for the Kotlin runtime's Function1 under its shrunk name: a(Object) calls it.
package d.r.c;

public interface b_2 {
    Object a(Object argument);
}
