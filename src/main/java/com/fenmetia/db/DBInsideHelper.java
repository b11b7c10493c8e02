/*
 * Configures the ORM helper for the recordbook.db database at version 1. It registers LocalUser
 * and LocalReporter as the entity classes that the base helper is given.
 */
package com.fenmetia.db;

import android.content.Context;

import com.fenmetia.db.orm.DBHelper;
import com.fenmetia.model.LocalReporter;
import com.fenmetia.model.LocalUser;

public class DBInsideHelper extends DBHelper {
	private final static String DBNAME = "recordbook.db";
	private static final int DBVERSION = 1;
	private static final Class<?>[] clazz = { LocalUser.class,
			LocalReporter.class,};

	public DBInsideHelper(Context context) {
		super(context, DBNAME, null, DBVERSION, clazz);
	}

}
