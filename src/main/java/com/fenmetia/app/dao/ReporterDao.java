/*
 * Binds LocalReporter records to the ORM DAO base, with each DAO instance creating its own
 * DBInsideHelper from the context.
 */
package com.fenmetia.app.dao;

import android.content.Context;

import com.fenmetia.db.DBInsideHelper;
import com.fenmetia.db.orm.dao.RbDBDaoImpl;
import com.fenmetia.model.LocalReporter;

public class ReporterDao extends RbDBDaoImpl<LocalReporter> {

	public ReporterDao(Context context) {
		super(new DBInsideHelper(context), LocalReporter.class);
	}

}
