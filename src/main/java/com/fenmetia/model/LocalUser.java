package com.fenmetia.model;

import com.fenmetia.db.orm.annotation.Column;
import com.fenmetia.db.orm.annotation.Id;
import com.fenmetia.db.orm.annotation.Table;

/**
 * 本地用户表,只有主键
 */
@Table(name = "FenmeTia_User")
public class LocalUser {

	@Id
	@Column(name = "_id")
	private int _id;
}
