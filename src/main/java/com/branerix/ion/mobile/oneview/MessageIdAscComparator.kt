/*
 * Sorts JSON records by message_id as strings, ascending, so an id of "10" comes before "9".
 */
package com.branerix.ion.mobile.oneview

import org.json.JSONObject

class MessageIdAscComparator : Comparator<JSONObject> {

	override fun compare(a: JSONObject, b: JSONObject): Int {
		return compareValues(a.optString("message_id"), b.optString("message_id"))
	}

}
