/*
 * Null-tolerant string helpers, plus a converter that turns a JSON array of objects into a list of
 * string maps; each method stands alone and they share no state.
 */
package com.galvovex.mobile.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StringUtils {

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** 按整个分隔符拆分（非正则），忽略空串 */
	public static String[] split(String s, String sep) {
		ArrayList<String> list = new ArrayList<String>();
		if (s != null) {
			int start = 0;
			int index;
			// A null input gives an empty array. sep must not be empty, because an empty separator
			// is found at start every time and start never moves. Example: split("a,,b,", ",")
			// adds "a", skips the empty piece between the commas, adds "b", and ends with start
			// equal to the length, giving [a, b].
			while ((index = s.indexOf(sep, start)) >= 0) {
				if (index > start) {
					list.add(s.substring(start, index));
				}
				start = index + sep.length();
			}
			if (start < s.length()) {
				list.add(s.substring(start));
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/** JSON数组转为列表，每个元素一个Map；解析失败时列表首项为"Exception" */
	public static ArrayList<Object> strToList(String jsonArrayText) {
		ArrayList<Object> list = new ArrayList<Object>();
		try {
			JSONArray array = new JSONArray(jsonArrayText);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				Iterator<String> keys = item.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Each value becomes its toString form, so numbers become digits and nested
					// objects or arrays become their JSON text.
					map.put(key, item.get(key).toString());
				}
				list.add(map);
			}
		} catch (Exception e) {
			// Any failure drops partial results, including an element that is not an object, so
			// callers must check whether the first item is this marker string rather than a Map.
			list.clear();
			list.add("Exception");
		}
		return list;
	}

	public static String getNotNull(String s) {
		return s == null ? "" : s;
	}

	public static String getNotNull(String s, String dflt) {
		// Unlike the one-argument form, whitespace-only input also yields the default.
		return isBlank(s) ? dflt : s;
	}

	public static String StringToString(String s) {
		return JSONHelper.String2Json(s);
	}
}
