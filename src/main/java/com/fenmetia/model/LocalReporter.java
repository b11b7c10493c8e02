/*
 * Carries one reporter record between the annotation-driven ORM and callers. Column mapping sits
 * on the private fields, and each field has a matching getter and setter that simply reads or
 * assigns it with no checks or conversion. Accessor names drop the field underscores, for example
 * reporter_Title behind getReporterTitle, except get_id and set_id.
 */
package com.fenmetia.model;

import com.fenmetia.db.orm.annotation.Column;
import com.fenmetia.db.orm.annotation.Id;
import com.fenmetia.db.orm.annotation.Table;

/**
 * Each instance is one row of FenmeTia_Reporter; the name attributes below, not the field names,
 * give the columns.
 */
@Table(name = "FenmeTia_Reporter")
public class LocalReporter {
	
	@Id
	@Column(name = "_id")
	private int _id;
	
	@Column(name = "Reporter_ID")
	private int reporter_Id;

	/**
	 * Only the title and the two creator names declare length 50; the other String columns rely on
	 * the Column annotation's default length.
	 */
	@Column(length = 50, name = "Reporter_Title")
	private String reporter_Title;

	@Column(name = "Reporter_Type")
	private int reporter_Type;

	@Column(name = "Reporter_Content")
	private String reporter_Content;

	/**
	 * JSON text is held beside Reporter_Content, and nothing here derives one from the other, so
	 * callers set each one themselves.
	 */
	@Column(name = "Reporter_ContentJson")
	private String reporter_ContentJson;

	@Column(name = "Reporter_Voice")
	private String reporter_Voice;

	@Column(name = "Reporter_VoiceLength")
	private int reporter_VoiceLength;

	@Column(length = 50, name = "Create_UserName")
	private String create_UserName;

	@Column(length = 50, name = "Create_TrueName")
	private String create_TrueName;

	/**
	 * Both timestamps are plain Strings, stored in whatever format the caller passes, since this
	 * class never parses them.
	 */
	@Column(name = "Create_DateTime")
	private String create_DateTime;

	@Column(name = "Update_DateTime")
	private String update_DateTime;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
	
	public int getReporterId() {
		return reporter_Id;
	}

	public void setReporterId(int reporter_ID) {
		this.reporter_Id = reporter_ID;
	}

	public String getReporterTitle() {
		return reporter_Title;
	}

	public void setReporterTitle(String reporter_Title) {
		this.reporter_Title = reporter_Title;
	}

	public int getReporterType() {
		return reporter_Type;
	}

	public void setReporterType(int reporter_Type) {
		this.reporter_Type = reporter_Type;
	}

	public String getReporterContent() {
		return reporter_Content;
	}

	public void setReporterContent(String reporter_Content) {
		this.reporter_Content = reporter_Content;
	}

	public String getReporterContentJson() {
		return reporter_ContentJson;
	}

	public void setReporterContentJson(String reporter_ContentJson) {
		this.reporter_ContentJson = reporter_ContentJson;
	}

	public String getReporterVoice() {
		return reporter_Voice;
	}

	public void setReporterVoice(String reporter_Voice) {
		this.reporter_Voice = reporter_Voice;
	}

	public int getReporterVoiceLength() {
		return reporter_VoiceLength;
	}

	public void setReporterVoiceLength(int reporter_VoiceLength) {
		this.reporter_VoiceLength = reporter_VoiceLength;
	}

	public String getCreateUserName() {
		return create_UserName;
	}

	public void setCreateUserName(String create_UserName) {
		this.create_UserName = create_UserName;
	}

	public String getCreateTrueName() {
		return create_TrueName;
	}

	public void setCreateTrueName(String create_TrueName) {
		this.create_TrueName = create_TrueName;
	}

	public String getCreateDateTime() {
		return create_DateTime;
	}

	public void setCreateDateTime(String create_DateTime) {
		this.create_DateTime = create_DateTime;
	}

	public String getUpdateDateTime() {
		return update_DateTime;
	}

	public void setUpdateDateTime(String update_DateTime) {
		this.update_DateTime = update_DateTime;
	}
}
