/*
 * Builds the advanced-search map from saved-search JSON. It keeps only keys containing '|', stores
 * non-empty strings as is and arrays as string lists, and skips every other value, so
 * AdvancedSearch never sees an empty string.
 */
package com.branerix.ion.mobile.oneview.search;

import android.support.v4.util.ArrayMap;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchMapParser {
    public static final Map<String, Object> parseAdvancedMap(JSONObject json) {
        try {
            Intrinsics.checkNotNullParameter(json, "json");
            // ArrayMap iteration order is by key hash, not JSON order, so filter clause order can
            // differ from the saved JSON.
            Map<String, Object> map = new ArrayMap<>();
            Iterator<String> keys = json.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "json.keys()");
            // only keys containing '|' belong to the advanced search
            for (Iterator<String> keyIterator = SequencesKt.filter(SequencesKt.asSequence(keys), SearchKeyFilter.INSTANCE).iterator(); keyIterator.hasNext();) {
                String key = keyIterator.next();
                Object value = json.get(key);
                Object parsed;
                // Numbers, booleans, nested objects and empty strings are skipped, not converted.
                if (value instanceof String && ((String) value).length() != 0) {
                    parsed = value.toString();
                } else if (value instanceof JSONArray) {
                    parsed = SearchHelper.jsonArrayToList((JSONArray) value);
                } else {
                    continue;
                }
                map.put(key, parsed);
            }
            return map;
        } catch (JSONException e) {
            // JSONException escapes unchecked; the AdvancedSearch JSON constructor declares it for
            // its callers.
            throw rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
