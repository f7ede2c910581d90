/*
 * Wraps org.json reads and writes so that failures give null instead of exceptions. Each getter
 * catches any exception, such as a missing key, an unconvertible value or a null object, and
 * returns null. putValue catches only JSONException.
 */
package com.ralverio.video.atv.log;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
	
	public static String getString(JSONObject jsonObject, String key) {
		String value = null;
		try {
			value = jsonObject.getString(key);
		}catch(Exception e){
		}
		return value;
	}
	
	public static void putValue(JSONObject jsonObject, String key, Object value){
		try {
			jsonObject.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	public static boolean isEmpty(String value){
		// Whitespace-only strings count as empty: "  " trims to "" and gives true.
		return value == null || "".equals(value.trim());
	}
	
	public static Integer getInteger(JSONObject jsonObject, String key) {
		Integer result = null;
		try{
			result = jsonObject.getInt(key);
		}catch(Exception e){
		}
		return result;
	}
	
	public static Long getLong(JSONObject jsonObject, String key) {
		Long result = null;
		try{
			// The value is read as a string and then parsed. "42" gives 42, while "4.5" or "abc"
			// makes parseLong throw, giving null.
			result = Long.parseLong(jsonObject.getString(key));
		}catch(Exception e){
		}
		return result;
	}
	
	public static Float getFloat(JSONObject jsonObject, String key) {
		Float result = null;
		try{
			result = Float.parseFloat(jsonObject.getString(key));
		}catch(Exception e){
		}
		return result;
	}
	
	public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
		JSONObject result = null;
		try{
			result = jsonObject.getJSONObject(key);
		}catch(Exception e){
		}
		return result;
	}
}
