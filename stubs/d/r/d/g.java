// Stand-in for the Kotlin runtime's DefaultConstructorMarker under its shrunk name.
package d.r.d;

public final class g {
    private g() {
    }
}
