/*
 * Exposes the app's dialog theme style id as a constant.
 */
package com.branerix.ion.mobile.res;

import com.branerix.ion.mobile.oneview.R;

public final class StyleIds {
    public static final int DialogTheme = R.style.DialogTheme;
}
