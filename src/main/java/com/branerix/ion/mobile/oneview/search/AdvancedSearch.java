/*
 * Extends a BasicSearch with a map of extra fields whose keys contain '|' and whose values are a
 * String or a list. toJsonString puts those entries beside a nested "basicSearch" object, which
 * the JSON constructor reads back through BasicSearch and SearchMapParser. toFilterString appends
 * one " and " clause per non-empty entry to the basic filter, with equals and hashCode giving
 * value semantics over both parts.
 */
package com.branerix.ion.mobile.oneview.search;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdvancedSearch implements SearchCriteria {
    private final BasicSearch basicSearch;
    /**
     * Values other than String or List are ignored by both toJsonString and toFilterString.
     */
    private final Map<String, Object> advancedMap;

    public final BasicSearch getBasicSearch() {
        return basicSearch;
    }

    public final Map<String, Object> getAdvancedMap() {
        return advancedMap;
    }

    @SuppressWarnings("unchecked")
    public AdvancedSearch(BasicSearch basicSearch, Map<String, ? extends Object> advancedMap) {
        Intrinsics.checkNotNullParameter(basicSearch, "basicSearch");
        Intrinsics.checkNotNullParameter(advancedMap, "advancedMap");
        this.basicSearch = basicSearch;
        // The map is stored by reference, so later changes to the caller's map show up in this
        // search.
        this.advancedMap = (Map<String, Object>) advancedMap;
    }

    public AdvancedSearch(JSONObject json) throws ParseException, JSONException {
        // Needs a "basicSearch" object; missing keys throw JSONException, and bad dates inside it
        // throw ParseException.
        this(new BasicSearch(json.getJSONObject("basicSearch")), SearchMapParser.parseAdvancedMap(json));
    }

    @Override
    @SuppressWarnings("unchecked")
    public String toJsonString() {
        // Each String or List entry adds "\"key\": value, ", so the last separator sits just
        // before "basicSearch". For example, {"a|b|c": "x"} gives {"a|b|c": "x",
        // "basicSearch":{...}}.
        String result = "";
        for (String key : this.advancedMap.keySet()) {
            String separator;
            Object value = this.advancedMap.get(key);
            StringBuilder sb;
            if (value instanceof String) {
                sb = new StringBuilder();
                sb.append(result);
                sb.append('\"');
                sb.append(key);
                sb.append("\": ");
                sb.append(JSONObject.quote((String) value));
                separator = ", ";
                sb.append(separator);
                result = sb.toString();
            } else if (value instanceof List) {
                sb = new StringBuilder();
                sb.append(result);
                sb.append('\"');
                sb.append(key);
                sb.append("\": ");
                Iterable<Object> iterable = (Iterable<Object>) value;
                // Items are turned into strings with String.valueOf, so numbers come out as JSON
                // strings.
                ArrayList<String> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (Object item : iterable) {
                    values.add(String.valueOf(item));
                }
                sb.append(SearchHelper.listToJsonArray(values));
                separator = ", ";
                sb.append(separator);
                result = sb.toString();
            }
        }
        return "{" + result + " \"basicSearch\":" + this.basicSearch.toJsonString() + "}";
    }

    @Override
    @SuppressWarnings("unchecked")
    public String toFilterString() {
        String filter = "";
        for (String key : this.advancedMap.keySet()) {
            // the third '|'-separated part of the key names the filter field
            String field = StringsKt.split(key, new String[]{"|"}, false, 0).get(2);
            Object value = this.advancedMap.get(key);
            StringBuilder sb;
            if (value instanceof String) {
                if (((String) value).length() == 0) {
                    continue;
                }
                sb = new StringBuilder();
                sb.append(filter);
                sb.append(" and ");
                sb.append(field);
                sb.append(" eq '");
                sb.append(((String) value).replace("'", "''"));
                sb.append('\'');
                filter = sb.toString();
            } else if ((value instanceof List) && !((List) value).isEmpty()) {
                sb = new StringBuilder();
                sb.append(filter);
                sb.append(" and (");
                Iterable<Object> iterable = (Iterable<Object>) value;
                ArrayList<String> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (Object item : iterable) {
                    values.add(String.valueOf(item));
                }
                // For example, field "status" with [A, B] adds " and (status eq 'A' or status eq
                // 'B')".
                sb.append(SearchHelper.buildFieldFilter(field, values));
                sb.append(")");
                filter = sb.toString();
            }
        }
        // The basic filter comes first, so every advanced clause can start with " and ".
        return this.basicSearch.toFilterString() + filter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AdvancedSearch) {
                AdvancedSearch advancedSearch = (AdvancedSearch) obj;
                if (Intrinsics.areEqual(this.basicSearch, advancedSearch.basicSearch) && Intrinsics.areEqual(this.advancedMap, advancedSearch.advancedMap)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        BasicSearch basicSearch = this.basicSearch;
        int mapHash = 0;
        // Same 31-multiplier combination as a data class, consistent with equals over both fields.
        int hashCode = (basicSearch != null ? basicSearch.hashCode() : 0) * 31;
        Map<String, Object> map = this.advancedMap;
        if (map != null) {
            mapHash = map.hashCode();
        }
        return hashCode + mapHash;
    }

    @Override
    public String toString() {
        return "AdvancedSearch(basicSearch=" + this.basicSearch + ", advancedMap=" + this.advancedMap + ")";
    }
}
