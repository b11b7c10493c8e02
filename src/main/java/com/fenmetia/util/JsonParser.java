/*
 * Joins the first candidate word "w" from each "ws" entry's "cw" list into one string, and gives
 * "" if the JSON is malformed or a key is missing.
 */
package com.fenmetia.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析讯飞听写结果
 */
public class JsonParser {

	/**
	 * 取每个ws的第一个候选词w拼成文本,格式错误时返回""
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONObject joResult = new JSONObject(new JSONTokener(json));
			JSONArray words = joResult.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only candidate 0 is read, so any other candidates are dropped.
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return ret.toString();
	}
}
