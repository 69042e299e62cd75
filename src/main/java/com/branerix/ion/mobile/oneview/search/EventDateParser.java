package com.branerix.ion.mobile.oneview.search;

/**
 * Reads the dates that the data API writes (message_date, event_date): parse(text) gives the Date. The
 * API writes them in the form that its filters take.
 */
public final class EventDateParser extends IonDateFormat {
}
