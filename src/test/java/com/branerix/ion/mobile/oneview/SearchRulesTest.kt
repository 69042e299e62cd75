/*
 * Plain JUnit tests of the search model, with no Android runner. BasicSearch and AdvancedSearch
 * must read back equal from their own JSON. toFilterString must build the server filter: it leaves
 * out empty parts, keeps clause order and doubles single quotes. Dates come from IonDateFormat,
 * which parses ISO strings with milliseconds and Z, as the filter's range prints them.
 */
package com.branerix.ion.mobile.oneview

import com.branerix.ion.mobile.oneview.search.AdvancedSearch
import com.branerix.ion.mobile.oneview.search.BasicSearch
import com.branerix.ion.mobile.oneview.search.IonDateFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchRulesTest {
    private val dates = IonDateFormat()
    private val start = dates.parse("2026-12-01T00:00:00.000Z")
    private val end = dates.parse("2026-12-20T12:30:00.000Z")

    @Test
    fun writtenJsonReadsBackEqual() {
        val basic = BasicSearch(3, listOf("Order.Sales", "Order.Purchase"), "SO-1", start, end)
        assertEquals(basic, BasicSearch(JSONObject(basic.toJsonString())))
        // Advanced keys are "label|kind|field" strings; a list kind holds a list of values, and a
        // text kind holds a string.
        val advanced = AdvancedSearch(basic, mapOf("Status|list|status" to listOf("Failed", "Delivered"), "Location|text|location" to "Lyon"))
        assertEquals(advanced, AdvancedSearch(JSONObject(advanced.toJsonString())))
        // Quotes and backslashes in the id and in values must survive JSON escaping and read back
        // equal.
        val quoted = AdvancedSearch(BasicSearch(3, emptyList(), "SO-\"1\\", start, end), mapOf("Location|text|location" to "\"Ly\\on"))
        assertEquals(quoted, AdvancedSearch(JSONObject(quoted.toJsonString())))
    }

    @Test
    fun filterLeavesOutWhatIsNotGiven() {
        // With 4 as the first argument, a blank id and no types, only a wildcard type clause
        // remains and no message_date range appears. With 3 below, the range is written.
        assertEquals("(document_type eq '*')", BasicSearch(4, emptyList(), " ", start, end).toFilterString())
        // linkedMapOf keeps insertion order, so the advanced clauses follow the basic ones in map
        // order, and "Empty|text|x" with "" adds no clause.
        assertEquals("document_id eq 'SO-1' and (document_type eq 'A' or document_type eq 'B') and " +
                "message_date range [2026-12-01T00:00:00.000Z, 2026-12-20T12:30:00.000Z] and (status eq 'Failed') and location eq 'Lyon'",
                AdvancedSearch(BasicSearch(3, listOf("A", "B"), "SO-1", start, end),
                        linkedMapOf("Status|list|status" to listOf("Failed"), "Location|text|location" to "Lyon", "Empty|text|x" to ""))
                        .toFilterString())
        // a quote in a value is doubled
        assertEquals("document_id eq 'O''Brien' and (document_type eq 'Bob''s') and location eq 'L''Aquila'",
                AdvancedSearch(BasicSearch(4, listOf("Bob's"), "O'Brien", start, end), mapOf("Location|text|location" to "L'Aquila"))
                        .toFilterString())
    }
}
