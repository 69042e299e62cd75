// Stand-in for a version library under its shrunk name: parses a version and compares it; hands on to semver4j.
package b.d.a;

import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

public final class a_2 {
    private final Semver version;

    public a_2(String text) {
        try {
            this.version = new Semver(text, Semver.SemverType.LOOSE);
        } catch (SemverException e) {
            throw new b_2(e.getMessage());
        }
    }

    /** true when this version is at least the given one */
    public boolean a(String other) {
        return version.isGreaterThanOrEqualTo(other);
    }
}
