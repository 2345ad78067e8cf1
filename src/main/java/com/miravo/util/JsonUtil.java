/*
 * Parses JSON text with Gson; a top level that is not an object makes Gson throw.
 */
package com.miravo.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtil {

	public static JsonObject parseJsonStr(String json) {
		return JsonParser.parseString(json).getAsJsonObject();
	}
}
