/*
 * Re-exports two of the app's dimension ids under this library package.
 */
package library.shared.base.core.res;

import com.branerix.ion.mobile.oneview.R;

public final class DimenIds {
    public static final int translation_file = R.dimen.translation_file;
    public static final int translation_scan = R.dimen.translation_scan;
}
