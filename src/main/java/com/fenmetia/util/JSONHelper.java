package com.fenmetia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 普通Bean(列表)与JSON互转,键为字段名
 */
public class JSONHelper {

	/**
	 * JSON数组转为collectionClass的集合,每个元素是itemClass的对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> parseCollection(String json, Class<?> collectionClass,
			Class<T> itemClass) throws JSONException {
		JSONArray array = new JSONArray(new JSONTokener(json));
		try {
			Collection<T> collection = (Collection<T>) collectionClass.newInstance();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				T item = itemClass.newInstance();
				for (Field field : itemClass.getDeclaredFields()) {
					if (isSkipped(field) || !jo.has(field.getName()) || jo.isNull(field.getName()))
						continue;
					field.setAccessible(true);
					Class<?> type = field.getType();
					String name = field.getName();
					if (type == int.class || type == Integer.class)
						field.set(item, jo.getInt(name));
					else if (type == long.class || type == Long.class)
						field.set(item, jo.getLong(name));
					else if (type == double.class || type == Double.class)
						field.set(item, jo.getDouble(name));
					else if (type == float.class || type == Float.class)
						field.set(item, (float) jo.getDouble(name));
					else if (type == boolean.class || type == Boolean.class)
						field.set(item, jo.getBoolean(name));
					else if (type == String.class)
						field.set(item, jo.getString(name));
				}
				collection.add(item);
			}
			return collection;
		} catch (InstantiationException e) {
			throw new JSONException(e.toString());
		} catch (IllegalAccessException e) {
			throw new JSONException(e.toString());
		}
	}

	/**
	 * 对象(或对象列表)转JSON字符串,null返回null
	 */
	public static String toJSON(Object obj) {
		if (obj == null)
			return null;
		try {
			if (obj instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Object item : (Collection<?>) obj)
					array.put(toJSONObject(item));
				return array.toString();
			}
			return toJSONObject(obj).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static JSONObject toJSONObject(Object obj) throws IllegalAccessException, JSONException {
		JSONObject jo = new JSONObject();
		for (Field field : obj.getClass().getDeclaredFields()) {
			if (isSkipped(field))
				continue;
			field.setAccessible(true);
			jo.put(field.getName(), field.get(obj));
		}
		return jo;
	}

	private static boolean isSkipped(Field field) {
		return Modifier.isStatic(field.getModifiers()) || field.isSynthetic();
	}
}
