/*
 * Re-exports the app's layout ids for settings, setting items and the code reader under this
 * library package.
 */
package library.shared.base.core.res;

import com.branerix.ion.mobile.oneview.R;

public final class LayoutIds {
    public static final int ion_library_settings = R.layout.ion_library_settings;
    public static final int ion_library_setting_item = R.layout.ion_library_setting_item;
    public static final int ion_library_code_reader = R.layout.ion_library_code_reader;
}
