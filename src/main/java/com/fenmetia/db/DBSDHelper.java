package com.fenmetia.db;

import android.content.Context;

import com.fenmetia.db.orm.SDDBHelper;
import com.fenmetia.model.LocalUser;

/**
 * Same file name as DBInsideHelper, but under the fenmetia path and with only LocalUser listed.
 */
public class DBSDHelper extends SDDBHelper {
	private final static String DBPATH = "fenmetia";
	private final static String DBNAME = "recordbook.db";
	private static final int DBVERSION = 1;
	private static final Class<?>[] clazz = { LocalUser.class, };

	public DBSDHelper(Context context) {
		super(context, DBPATH, DBNAME, null, DBVERSION, clazz);
	}

}
