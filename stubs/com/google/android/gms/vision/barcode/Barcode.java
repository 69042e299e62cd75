// Stand-in for the vision library's Barcode: the raw text is in rawValue.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public final String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
