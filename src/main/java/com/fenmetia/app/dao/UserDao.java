/*
 * Binds LocalUser records to the ORM DAO base, with each DAO instance creating its own
 * DBInsideHelper from the context.
 */
package com.fenmetia.app.dao;

import android.content.Context;

import com.fenmetia.db.DBInsideHelper;
import com.fenmetia.db.orm.dao.RbDBDaoImpl;
import com.fenmetia.model.LocalUser;

public class UserDao extends RbDBDaoImpl<LocalUser> {

	public UserDao(Context context) {
		super(new DBInsideHelper(context), LocalUser.class);
	}

}
