// Stand-in for the Kotlin runtime's Unit under its shrunk name (a type argument only).
package d;

public final class m {
    private m() {
    }
}
