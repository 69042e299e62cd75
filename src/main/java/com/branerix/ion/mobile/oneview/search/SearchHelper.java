/*
 * Static helpers used by the search classes: labels for range indexes, conversions between JSON
 * arrays and string lists, OR-joined field filters and the default dates.
 */
package com.branerix.ion.mobile.oneview.search;

import com.branerix.ion.mobile.oneview.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;

public final class SearchHelper {
    /**
     * 0 to 3 have their own labels; any other index, including 4 and negatives, maps to all_time.
     */
    public static final int getTimeRangeLabel(int index) {
        if (index == 0) {
            return R.string.last_hour;
        }
        if (index == 1) {
            return R.string.last_24_hours;
        }
        if (index != 2) {
            return index != 3 ? R.string.all_time : R.string.custom_range;
        } else {
            return R.string.last_7_days;
        }
    }

    /**
     * Keeps array order; a JSONException from an element is rethrown unchecked, which reaches
     * callers such as the BasicSearch JSON constructor.
     */
    public static final List<String> jsonArrayToList(JSONArray jsonArray) {
        try {
            Intrinsics.checkNotNullParameter(jsonArray, "jsonArray");
            ArrayList<String> list = new ArrayList<>();
            int length = jsonArray.length();
            for (int index = 0; index < length; index++) {
                list.add(jsonArray.getString(index));
            }
            return list;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Puts the items into a new array in list order; the list itself is not changed.
     */
    public static final JSONArray listToJsonArray(List<String> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        JSONArray jsonArray = new JSONArray();
        for (String item : list) {
            jsonArray.put(item);
        }
        return jsonArray;
    }

    /**
     * Joins one clause per value with " or "; an empty list matches everything with '*'. For
     * example, ("f", [A, B]) gives "f eq 'A' or f eq 'B'"; a quote in a value is doubled.
     */
    public static final String buildFieldFilter(String field, List<String> list) {
        Intrinsics.checkNotNullParameter(field, "field");
        Intrinsics.checkNotNullParameter(list, "list");
        if (list.isEmpty()) {
            return field + " eq '*'";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String value : list) {
            stringBuilder.append(field + " eq '" + value.replace("'", "''") + '\'');
            stringBuilder.append(" or ");
        }
        // drop the trailing " or "
        int length = stringBuilder.length() - 4;
        stringBuilder.setLength(length);
        String filter = stringBuilder.toString();
        Intrinsics.checkNotNullExpressionValue(filter, "sb.toString()");
        return filter;
    }

    /**
     * Local midnight today.
     */
    public static final Date startOfToday() {
        // Uses the default time zone, so "midnight" is local to the device; BasicSearch uses this
        // as its default start.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
        Date time = calendar.getTime();
        Intrinsics.checkNotNullExpressionValue(time, "calendar.time");
        return time;
    }

    /**
     * BasicSearch uses this as its default end date.
     */
    public static final Date getNow() {
        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(calendar, "Calendar.getInstance()");
        Date time = calendar.getTime();
        Intrinsics.checkNotNullExpressionValue(time, "Calendar.getInstance().time");
        return time;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
