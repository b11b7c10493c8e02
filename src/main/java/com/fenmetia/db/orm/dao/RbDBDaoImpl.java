package com.fenmetia.db.orm.dao;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenmetia.db.orm.annotation.Column;
import com.fenmetia.db.orm.annotation.Id;
import com.fenmetia.db.orm.annotation.Table;

/**
 * 按实体类注解读写一张表;先start...Database,用完closeDatabase
 */
public class RbDBDaoImpl<T> {
	private SQLiteOpenHelper dbHelper;
	private Class<T> clazz;
	private String tableName;
	private String idColumn;
	private Field idField;
	private List<Field> columnFields = new ArrayList<Field>();
	private SQLiteDatabase db;

	public RbDBDaoImpl(SQLiteOpenHelper dbHelper, Class<T> clazz) {
		this.dbHelper = dbHelper;
		this.clazz = clazz;
		this.tableName = clazz.getAnnotation(Table.class).name();
		for (Field field : clazz.getDeclaredFields()) {
			Column column = field.getAnnotation(Column.class);
			if (column == null)
				continue;
			field.setAccessible(true);
			if (field.isAnnotationPresent(Id.class)) {
				idColumn = column.name();
				idField = field;
			} else {
				columnFields.add(field);
			}
		}
	}

	public void startReadableDatabase(boolean transaction) {
		db = dbHelper.getReadableDatabase();
		if (transaction)
			db.beginTransaction();
	}

	public void startWritableDatabase(boolean transaction) {
		db = dbHelper.getWritableDatabase();
		if (transaction)
			db.beginTransaction();
	}

	/**
	 * 关闭数据库;transaction为true时先提交事务
	 */
	public void closeDatabase(boolean transaction) {
		if (transaction) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		dbHelper.close();
	}

	/**
	 * 插入一行,返回新行的id
	 */
	public long insert(T entity) {
		return db.insert(tableName, null, toContentValues(entity));
	}

	/**
	 * 按主键查询,没有时返回null
	 */
	public T queryOne(int id) {
		List<T> list = queryList(idColumn + " = ?", new String[] { String.valueOf(id) }, null,
				0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 条件查询,从第offset行起最多limit行
	 */
	public List<T> queryList(String selection, String[] selectionArgs, String orderBy,
			int offset, int limit) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, orderBy,
				offset + "," + limit);
		try {
			while (cursor.moveToNext()) {
				list.add(fromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 按主键更新,返回更新的行数
	 */
	public int update(T entity) {
		try {
			return db.update(tableName, toContentValues(entity), idColumn + " = ?",
					new String[] { String.valueOf(idField.get(entity)) });
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 按主键删除,返回删除的行数
	 */
	public int delete(int id) {
		return db.delete(tableName, idColumn + " = ?", new String[] { String.valueOf(id) });
	}

	public void execSql(String sql, Object[] args) {
		db.execSQL(sql, args);
	}

	/**
	 * 主键以外的列
	 */
	private ContentValues toContentValues(T entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columnFields) {
				String name = field.getAnnotation(Column.class).name();
				Object value = field.get(entity);
				if (value == null)
					values.putNull(name);
				else if (value instanceof Integer)
					values.put(name, (Integer) value);
				else if (value instanceof Long)
					values.put(name, (Long) value);
				else if (value instanceof Double)
					values.put(name, (Double) value);
				else if (value instanceof Float)
					values.put(name, (Float) value);
				else if (value instanceof Boolean)
					values.put(name, (Boolean) value ? 1 : 0);
				else if (value instanceof byte[])
					values.put(name, (byte[]) value);
				else
					values.put(name, value.toString());
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	private T fromCursor(Cursor cursor) {
		try {
			T entity = clazz.newInstance();
			List<Field> fields = new ArrayList<Field>(columnFields);
			fields.add(idField);
			for (Field field : fields) {
				int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
				if (index < 0 || cursor.isNull(index))
					continue;
				Class<?> type = field.getType();
				if (type == int.class || type == Integer.class)
					field.set(entity, cursor.getInt(index));
				else if (type == long.class || type == Long.class)
					field.set(entity, cursor.getLong(index));
				else if (type == short.class || type == Short.class)
					field.set(entity, cursor.getShort(index));
				else if (type == float.class || type == Float.class)
					field.set(entity, cursor.getFloat(index));
				else if (type == double.class || type == Double.class)
					field.set(entity, cursor.getDouble(index));
				else if (type == boolean.class || type == Boolean.class)
					field.set(entity, cursor.getInt(index) != 0);
				else if (type == byte[].class)
					field.set(entity, cursor.getBlob(index));
				else
					field.set(entity, cursor.getString(index));
			}
			return entity;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
