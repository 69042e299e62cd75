/*
 * Sorts JSON records by message_date as plain strings, descending, by swapping the two values
 * given to compareValues.
 */
package com.branerix.ion.mobile.oneview

import org.json.JSONObject

class MessageDateDescComparator : Comparator<JSONObject> {

	override fun compare(a: JSONObject, b: JSONObject): Int {
		return compareValues(b.optString("message_date"), a.optString("message_date"))
	}

}
