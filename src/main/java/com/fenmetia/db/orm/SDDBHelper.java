package com.fenmetia.db.orm;

import java.io.File;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.os.Environment;

/**
 * 与DBHelper相同,数据库文件放在外部存储的 /path/name
 */
public class SDDBHelper extends DBHelper {

	public SDDBHelper(Context context, String path, String name, CursorFactory factory,
			int version, Class<?>[] modelClasses) {
		super(context, sdFile(path, name), factory, version, modelClasses);
	}

	private static String sdFile(String path, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		dir.mkdirs();
		return new File(dir, name).getAbsolutePath();
	}
}
