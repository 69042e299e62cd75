/*
 * Immutable basic criteria: a range index, document types, a document id and start and end dates.
 * They round-trip through JSON with IonDateFormat and turn into a filter of document_id,
 * document_type and message_date clauses, with empty parts removed. Range index 0, 1 and 2 mean
 * the last hour, 24 hours and 7 days before now; 3 uses the stored dates; 4 adds no date clause,
 * matching the labels in SearchHelper.
 */
package com.branerix.ion.mobile.oneview.search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class BasicSearch implements SearchCriteria {
    /**
     * 0 to 4 as described above; any other value gives a zero-length range at the current time in
     * buildDateRange.
     */
    private final int dateTimeRangeIndex;
    private final List<String> documentTypes;
    private final String documentId;
    /**
     * Always serialized, but only used in the filter when the range index is 3.
     */
    private final Date startDate;
    private final Date endDate;

    public final int getDateTimeRangeIndex() {
        return dateTimeRangeIndex;
    }

    public final List<String> getDocumentTypes() {
        return documentTypes;
    }

    public final String getDocumentId() {
        return documentId;
    }

    public final Date getStartDate() {
        return startDate;
    }

    public final Date getEndDate() {
        return endDate;
    }

    public BasicSearch(int dateTimeRangeIndex, List<String> documentTypes, String documentId, Date startDate, Date endDate) {
        Intrinsics.checkNotNullParameter(documentTypes, "documentTypes");
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        Intrinsics.checkNotNullParameter(startDate, "startDate");
        Intrinsics.checkNotNullParameter(endDate, "endDate");
        this.dateTimeRangeIndex = dateTimeRangeIndex;
        this.documentTypes = documentTypes;
        this.documentId = documentId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    // each set bit of defaultsMask replaces the matching argument with its default
    @SuppressWarnings("unchecked")
    public BasicSearch(int dateTimeRangeIndex, List documentTypes, String documentId, Date startDate, Date endDate, int defaultsMask, DefaultConstructorMarker marker) {
        // Bits map 1 to index 0, 2 to an empty list, 4 to "", 8 to local midnight today and 16 to
        // the current time. For example, mask 31 replaces all five values, so the passed nulls are
        // never used.
        this((defaultsMask & 1) != 0 ? 0 : dateTimeRangeIndex,
                (defaultsMask & 2) != 0 ? new ArrayList() : documentTypes,
                (defaultsMask & 4) != 0 ? "" : documentId,
                (defaultsMask & 8) != 0 ? SearchHelper.startOfToday() : startDate,
                (defaultsMask & 16) != 0 ? SearchHelper.getNow() : endDate);
    }

    public BasicSearch() {
        // A new search with every default: last hour, all document types, no id, today's midnight
        // up to now.
        this(0, null, null, null, null, 31, null);
    }

    public BasicSearch(JSONObject json) throws ParseException, JSONException {
        // Needs all five keys; a missing one throws JSONException, and a date not in IonDateFormat
        // throws ParseException.
        this(json.getInt("dateTimeRangeIndex"), SearchHelper.jsonArrayToList(json.getJSONArray("documentTypes")), json.getString("documentId"), new IonDateFormat().parse(json.getString("startDate")), new IonDateFormat().parse(json.getString("endDate")));
    }

    @Override
    public String toJsonString() {
        // A fresh format per call means no SimpleDateFormat instance, which is not thread-safe, is
        // shared.
        SimpleDateFormat dateFormat = new IonDateFormat();
        String formattedStart = dateFormat.format(this.startDate);
        String formattedEnd = dateFormat.format(this.endDate);
        // Key names match those read by the JSON constructor, so toJsonString output can be parsed
        // back.
        StringBuilder stringBuilder = new StringBuilder("{\"dateTimeRangeIndex\":");
        stringBuilder.append(this.dateTimeRangeIndex);
        stringBuilder.append(", \"documentTypes\":");
        stringBuilder.append(SearchHelper.listToJsonArray(this.documentTypes).toString());
        stringBuilder.append(", \"documentId\":");
        stringBuilder.append(JSONObject.quote(this.documentId));
        stringBuilder.append(",\"startDate\":\"");
        stringBuilder.append(formattedStart);
        stringBuilder.append("\", \"endDate\":\"");
        stringBuilder.append(formattedEnd);
        stringBuilder.append("\"}");
        return stringBuilder.toString();
    }

    @Override
    public String toFilterString() {
        // "#" marks an empty clause; it is stripped below together with its " and ". A quote in
        // a value is doubled, as the filter's quoted values take it.
        String documentFilter = StringsKt.isBlank(this.documentId) ? "#" : "document_id eq \'" + this.documentId.replace("'", "''") + '\'';
        // For example, a blank id, no types and index 4 give "# and (document_type eq '*') and #",
        // which the two loops reduce to "(document_type eq '*')".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(documentFilter);
        stringBuilder.append(" and (");
        stringBuilder.append(SearchHelper.buildFieldFilter("document_type", this.documentTypes));
        stringBuilder.append(") and ");
        String dateFilter = "message_date range [" + buildDateRange() + "]";
        if (this.dateTimeRangeIndex == 4) {
            dateFilter = "#";
        }
        stringBuilder.append(dateFilter);
        String filter = stringBuilder.toString();
        // Replaced in loops until no marker with its " and " remains.
        while (StringsKt.contains(filter, "# and ", false)) {
            filter = StringsKt.replace(filter, "# and ", "", false);
        }
        while (StringsKt.contains(filter, " and #", false)) {
            filter = StringsKt.replace(filter, " and #", "", false);
        }
        return filter;
    }

    /**
     * Returns "start, end" in IonDateFormat.
     */
    private final String buildDateRange() {
        SimpleDateFormat dateFormat = new IonDateFormat();
        if (this.dateTimeRangeIndex == 3) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(dateFormat.format(this.startDate));
            stringBuilder.append(", ");
            stringBuilder.append(dateFormat.format(this.endDate));
            return stringBuilder.toString();
        }
        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
        // Taken before calendar.add changes the calendar, so the range ends at the moment of the
        // call.
        Date now = calendar.getTime();
        int rangeIndex = this.dateTimeRangeIndex;
        if (rangeIndex != 0) {
            if (rangeIndex != 1) {
                if (rangeIndex == 2) {
                    calendar.add(Calendar.DATE, -7);
                }
            } else {
                calendar.add(Calendar.HOUR_OF_DAY, -24);
            }
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, -1);
        }
        StringBuilder rangeBuilder = new StringBuilder();
        rangeBuilder.append(dateFormat.format(calendar.getTime()));
        rangeBuilder.append(", ");
        rangeBuilder.append(dateFormat.format(now));
        return rangeBuilder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof BasicSearch) {
                BasicSearch basicSearch = (BasicSearch) obj;
                if ((this.dateTimeRangeIndex == basicSearch.dateTimeRangeIndex) && Intrinsics.areEqual(this.documentTypes, basicSearch.documentTypes) && Intrinsics.areEqual(this.documentId, basicSearch.documentId) && Intrinsics.areEqual(this.startDate, basicSearch.startDate) && Intrinsics.areEqual(this.endDate, basicSearch.endDate)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the five fields with multiplier 31 in field order, consistent with equals.
        int result = this.dateTimeRangeIndex * 31;
        List<String> list = this.documentTypes;
        int endHash = 0;
        result = (result + (list != null ? list.hashCode() : 0)) * 31;
        String id = this.documentId;
        result = (result + (id != null ? id.hashCode() : 0)) * 31;
        Date start = this.startDate;
        result = (result + (start != null ? start.hashCode() : 0)) * 31;
        Date end = this.endDate;
        if (end != null) {
            endHash = end.hashCode();
        }
        return result + endHash;
    }

    @Override
    public String toString() {
        return "BasicSearch(dateTimeRangeIndex=" + this.dateTimeRangeIndex + ", documentTypes=" + this.documentTypes + ", documentId=" + this.documentId + ", startDate=" + this.startDate + ", endDate=" + this.endDate + ")";
    }
}
