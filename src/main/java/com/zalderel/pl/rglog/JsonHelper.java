package com.zalderel.pl.rglog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Conversion between maps and JSON, handed on to org.json
 */
class JsonHelper {

	/**
	 * @param object
	 *            map (nested maps and collections included) or value
	 * @return JSONObject for a map, or the wrapped value
	 */
	public static Object toJSON(Object object) {
		// Nested maps and collections become JSONObject and JSONArray; null becomes
		// JSONObject.NULL.
		return JSONObject.wrap(object);
	}

	/**
	 * @param json
	 *            JSON object
	 * @return map with nested maps and lists
	 */
	public static Map toMap(JSONObject json) {
		// Nested objects become maps and arrays become lists; JSON null becomes Java null.
		return json.toMap();
	}
}
