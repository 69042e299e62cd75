package com.branerix.ion.mobile.oneview.search;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One entry of the timeline: the key its events are grouped by, its arrow and icon, and its events.
 */
public final class TimelineEntry {
    private final String id;
    private final int arrow;
    private final int icon;
    private final List<JSONObject> events = new ArrayList<>();

    public TimelineEntry(String id, int arrow, int icon) {
        this.id = id;
        this.arrow = arrow;
        this.icon = icon;
    }

    public final String getId() {
        return id;
    }

    public final int getArrow() {
        return arrow;
    }

    public final int getIcon() {
        return icon;
    }

    public final List<JSONObject> getEvents() {
        return events;
    }
}
