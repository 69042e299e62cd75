// Stand-in for the Kotlin runtime's lambda base (with its arity) under a shrunk name.
package d.r.d;

public abstract class j extends kotlin.jvm.internal.Lambda<Object> {
    protected j(int arity) {
        super(arity);
    }
}
