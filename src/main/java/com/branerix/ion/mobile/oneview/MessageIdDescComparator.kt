/*
 * Sorts JSON records by message_id as strings, descending, by swapping the two values given to
 * compareValues.
 */
package com.branerix.ion.mobile.oneview

import org.json.JSONObject

class MessageIdDescComparator : Comparator<JSONObject> {

	override fun compare(a: JSONObject, b: JSONObject): Int {
		return compareValues(b.optString("message_id"), a.optString("message_id"))
	}

}
