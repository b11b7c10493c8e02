/*
 * Holds a user's profile and login flags, and builds one from a server XML reply with a pull
 * parser. parse matches start-tag names case-insensitively anywhere in the document, so nesting
 * does not matter. A result element starts a Result object that later errorCode and errorMessage
 * tags fill. AppContext writes these fields to preferences and rebuilds a User from them.
 */
package com.fenmetia.app.bean;

import android.util.Xml;

import com.fenmetia.app.AppException;
import com.fenmetia.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 登录用户实体类
 */
@SuppressWarnings("serial")
public class User extends Base {

	private int uid;
	private String account;
	private String name;
	/**
	 * parse never sets this field or rememberMe; they come from the caller or from preferences.
	 */
	private String pwd;
	private String mobile;
	private String email;
	private String face;
	private boolean rememberMe;
	private Result result;

	/**
	 * 将登录或修改资料的XML应答解析成用户对象，应答中的result保存在getResult()
	 */
	public static User parse(InputStream stream) throws IOException, AppException {
		// Never null; getResult stays null when no result element appears.
		User user = new User();
		// Stays null until a result tag appears, so errorCode or errorMessage tags before it are
		// ignored.
		Result res = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(stream, UTF8);
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				// getName is only used for START_TAG events here.
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if (tag.equalsIgnoreCase("result")) {
						res = new Result();
						user.setResult(res);
					} else if (tag.equalsIgnoreCase("errorCode") && res != null) {
						// Non-numeric text becomes -1.
						res.setErrorCode(StringUtils.toInt(xmlParser.nextText(), -1));
					} else if (tag.equalsIgnoreCase("errorMessage") && res != null) {
						// Only the message is trimmed; the other text fields keep their
						// whitespace.
						res.setErrorMessage(xmlParser.nextText().trim());
					} else if (tag.equalsIgnoreCase("uid")) {
						// A missing number or non-numeric text gives uid 0.
						user.setUid(StringUtils.toInt(xmlParser.nextText(), 0));
					} else if (tag.equalsIgnoreCase("account")) {
						// nextText leaves the parser on the matching end tag, so next() continues
						// after the element. If a tag repeats, the later value wins.
						user.setAccount(xmlParser.nextText());
					} else if (tag.equalsIgnoreCase("name")) {
						user.setName(xmlParser.nextText());
					} else if (tag.equalsIgnoreCase("mobile")) {
						user.setMobile(xmlParser.nextText());
					} else if (tag.equalsIgnoreCase("email")) {
						user.setEmail(xmlParser.nextText());
					} else if (tag.equalsIgnoreCase("face")) {
						user.setFace(xmlParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// Malformed XML becomes TYPE_XML. IOExceptions propagate unchanged, and
			// AppContext.parse wraps them as TYPE_IO.
			throw AppException.xml(e);
		} finally {
			// The stream is closed on every path, including after a parse error.
			stream.close();
		}
		return user;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
