/*
 * Sorts JSON records by message_date as plain strings, ascending; a missing date counts as an
 * empty string.
 */
package com.branerix.ion.mobile.oneview

import org.json.JSONObject

class MessageDateAscComparator : Comparator<JSONObject> {

	override fun compare(a: JSONObject, b: JSONObject): Int {
		return compareValues(a.optString("message_date"), b.optString("message_date"))
	}
}
