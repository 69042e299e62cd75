package com.branerix.ion.mobile.oneview.search;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date form of searches and their filters: fixed width, most significant field first, in UTC,
 * so that dates sort as text.
 */
public class IonDateFormat extends SimpleDateFormat {
    public IonDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
