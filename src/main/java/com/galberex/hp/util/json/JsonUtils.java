/*
 * Static helpers that read fields from org.json objects, convert between JSON and maps, and format
 * timestamp fields. Most helpers catch errors and return a default instead, such as "", 0, false,
 * an empty list or null. Only the json2Map overloads propagate JSONException. String inputs are
 * first trimmed to their outermost brackets by parseJsonArray or parseJsonObject, and the
 * string-taking map converters build on those two.
 */
package com.galberex.hp.util.json;

import android.annotation.SuppressLint;

import com.galberex.hp.util.ArrayUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class JsonUtils {
	private static final String TAG = "JsonUtils";

	/**
	 * 判断json数组是否为空
	 */
	public static boolean emptyJsonArray(JSONArray json) {
		if (json == null || json.length() < 1) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the value as a string first, so a missing key gives "" and therefore false. Only text
	 * equal to "true", ignoring case, yields true.
	 */
	public static boolean getJsonBoolean(JSONObject json, String key) {
		boolean result = false;
		try {
			String s = getJsonString(json, key);
			result = Boolean.valueOf(s);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * A missing key or non-integer text gives 0. For example, 12 gives 12, but 1.5 gives 0 because
	 * "1.5" does not parse as an int.
	 */
	public static int getJsonInteger(JSONObject json, String key) {
		int result = 0;
		try {
			String s = getJsonString(json, key);
			result = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 获取json串的keys列表
	 */
	public static List<String> getJsonKey(JSONObject json) {
		List<String> keys = new ArrayList<String>();
		if (json != null) {
			Iterator<?> iterator = json.keys();
			while (iterator.hasNext()) {
				keys.add((String) iterator.next());
			}
		}
		return keys;
	}

	/**
	 * Any failure, such as a null object or an absent key, yields "". Non-string values come back
	 * in their string form, so 5 becomes "5" and JSON null becomes "null".
	 */
	public static String getJsonString(JSONObject json, String key) {
		String value = "";
		try {
			value = json.getString(key);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Adds one entry per object element, with "" where the key is absent. Elements that are not
	 * objects are logged and skipped, so the list can be shorter than the array.
	 */
	public static List<String> getListByKey(JSONArray json, String key) {
		List<String> inviteeIds = new ArrayList<String>();
		if (json != null && json.length() > 0) {
			for (int i = 0; i < json.length(); i++) {
				try {
					JSONObject jb = json.getJSONObject(i);
					inviteeIds.add(getJsonString(jb, key));
				} catch (JSONException e) {
					Logger.printThrowable(TAG, e);
				}
			}
		}
		return inviteeIds;
	}

	/**
	 * json字节数组键值对转map
	 * 
	 * @param bs
	 * @return
	 * @throws JSONException
	 */

	public static Map json2Map(byte[] bs) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		// Decodes the bytes with the platform default charset.
		String data = new String(bs);
		JSONObject object = new JSONObject(data);

		for (Iterator<?> iter = object.keys(); iter.hasNext();) {
			String key = (String) iter.next();
			String v = object.getString(key);
			// A value whose string form is "null", including JSON null, is stored as a Java null.
			map.put(key, v.equals("null") ? null : object.getString(key));
		}
		return map;
	}

	/**
	 * 把java对象得map转成json字节数组
	 */
	public static byte[] map2JsonByte(Map map) {
		JSONObject json = new JSONObject();
		try {
			// Every value is stored as its toString. A null value throws inside the loop, which
			// ends the copy there and keeps only the keys already added.
			for (Object key : map.keySet()) {
				json.put(key.toString(), map.get(key).toString());
			}
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
		return json.toString().getBytes();
	}

	/**
	 * 把java对象的map转成json字符串
	 */
	public static String map2JsonString(Map map) {
		JSONObject json = new JSONObject();
		try {
			// Keys are cast to String, so a non-string key also ends the loop early with a logged
			// exception.
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				json.put(key, map.get(key).toString());
			}
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
		return json.toString();
	}

	/**
	 * Copies json2 into json1 in place, overwriting duplicate keys and turning every value into a
	 * string. For example, merging {"n":1} sets "n" to "1".
	 */
	public static JSONObject mergeJson(JSONObject json1, JSONObject json2) {
		for (Iterator<?> iterator = json2.keys(); iterator.hasNext();) {
			try {
				String key = iterator.next().toString();
				json1.put(key, json2.optString(key));
			} catch (Exception e) {
				Logger.printThrowable(TAG, e);
			}
		}
		return json1;
	}

	/**
	 * 日期解析
	 */

	public static String parseDateString(JSONObject json, String key,
			String type) {
		// With a non-blank key the timestamp is read from the nested object under that key;
		// otherwise it is read from json itself. Either way, the millisecond field "time" is
		// formatted with the pattern type, and any failure returns "".
		if (json != null) {
			try {
				JSONObject dd = !StringUtil.isBlank(key) ? json
						.getJSONObject(key) : json;
				long date = dd.getLong("time");
				Date d = new Date();
				d.setTime(date);
				return new SimpleDateFormat(type).format(d);
			} catch (Exception e) {
				Logger.printThrowable(TAG, e);
			}
		}
		return "";
	}

	/**
	 * The second argument here is a date pattern, not a key, so the time field of json itself is
	 * read.
	 */
	public static String parseDateStringByKey(JSONObject json, String key) {
		return parseDateString(json, null, key);
	}

	public static String parseDateString(JSONObject json, String key) {
		return parseDateString(json, key, "yyyy-MM-dd");
	}

	public static String parseDateString(JSONObject json) {
		return parseDateString(json, null, "yyyy-MM-dd");
	}

	/**
	 * json序列转成jsonarray
	 */
	public static JSONArray parseJsonArray(String jsonstr) {
		JSONArray jsonArray = new JSONArray();
		if (!StringUtil.isBlank(jsonstr)) {
			try {
				// Keeps the text from the first "[" to the last "]", so "data=[1,2]" parses as
				// [1,2]. Text without a bracket fails on the substring call and returns the empty
				// array.
				int start = jsonstr.indexOf("[");
				int end = jsonstr.lastIndexOf("]") + 1;

				String temp = jsonstr.substring(start, end);
				jsonArray = new JSONArray(temp);
			} catch (Exception e) {
				Logger.printThrowable(TAG, e);
			}
		}
		return jsonArray;
	}

	/**
	 * json序列转成jsonobject
	 */
	public static JSONObject parseJsonObject(String jsonstr) {
		if (!StringUtil.isBlank(jsonstr)) {
			try {
				// Same trimming with braces. Blank or unparsable input returns null.
				int start = jsonstr.indexOf("{");
				int end = jsonstr.lastIndexOf("}") + 1;
				String temp = jsonstr.substring(start, end);
				JSONObject jsonObject = new JSONObject(temp);
				return jsonObject;
			} catch (Exception e) {
				Logger.printThrowable(TAG, e);
			}
		}
		return null;
	}

	public static List<Map<String, Object>> parserJsonArrToMapList(
			JSONArray jsonArray) {
		List<Map<String, Object>> listtemp = new ArrayList<Map<String, Object>>();
		try {
			// A non-object element stops the loop, so the list keeps only the maps built before
			// it.
			for (int i = 0; i < jsonArray.length(); i++) {
				listtemp.add(parserJsonToMap(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Logger.printThrowable(TAG, e);

		}
		return listtemp;
	}

	/**
	 * 把jsonobject对象转成map对象
	 */
	public static Map<String, Object> parserJsonToMap(JSONObject jobject) {
		// Every value is stored as its string form, so a nested object becomes its JSON text.
		Map<String, Object> map = new HashMap<String, Object>();
		if (jobject != null) {
			Iterator<?> iterator = jobject.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				map.put(key, getJsonString(jobject, key));
			}
		}
		return map;
	}

	/**
	 * 把map对象转换为json对象
	 */
	public static JSONObject parserMapToJSONObject(Map<String, Object> map) {
		JSONObject jsonObject = new JSONObject();

		Iterator<?> iterator = map.keySet().iterator();

		while (iterator.hasNext()) {
			try {
				String key = (String) iterator.next();

				// Null values become "" rather than being left out.
				jsonObject.put(key, map.get(key) != null ? map.get(key)
						.toString() : "");

			} catch (JSONException e) {
				Logger.printThrowable(TAG, e);
			}
		}
		return jsonObject;
	}

	public static String[] getJsonString(JSONObject json, String[] key) {
		String[] value = null;
		// Returns null when ArrayUtils.isEmpty reports the key array as empty. Otherwise there is
		// one value per key, in the same order.
		if (!ArrayUtils.isEmpty(key)) {
			value = new String[key.length];
			for (int i = 0; i < key.length; i++) {
				value[i] = JsonUtils.getJsonString(json, key[i]);
			}
		}
		return value;
	}

	public static List<Map<String, Object>> parserJsonArrToMapList(String jsonstr) {
		List<Map<String, Object>> listtemp = null;
		try {
			// Unparsable text gives an empty list, because parseJsonArray falls back to an empty
			// array.
			listtemp = parserJsonArrToMapList(parseJsonArray(jsonstr));
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
		return listtemp;
	}

	public static Map<String, Object> parserJsonToMap(String jstr) {
		Map<String, Object> map = null;
		try {
			// Unparsable text gives an empty map: parseJsonObject returns null, and
			// parserJsonToMap treats null as having no keys.
			map = parserJsonToMap(parseJsonObject(jstr));
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
		return map;
	}

	/**
	 * Same null rule as the byte overload, applied to an object that is already parsed.
	 */
	public static HashMap<String, String> json2Map(JSONObject jo)
			throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Iterator<?> iter = jo.keys(); iter.hasNext();) {
			String key = (String) iter.next();
			String v = jo.getString(key);
			map.put(key, v.equals("null") ? null : jo.getString(key));
		}
		return map;
	}
}
