/*
 * Parses an operation result, made of an error code and a message, from an XML stream, and reports
 * success through OK().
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
 * 操作结果实体类
 */
@SuppressWarnings("serial")
public class Result extends Base {

	private int errorCode;
	private String errorMessage;

	/**
	 * True only for code 1; a default-constructed Result has code 0 and so reports false.
	 */
	public boolean OK() {
		return errorCode == 1;
	}

	public static Result parse(InputStream inputStream) throws IOException, AppException {
		// Returned as null when the stream contains no result tag.
		Result res = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, UTF8);
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// Child fields are read only after a result tag, and a later result tag starts
					// over.
					if (tag.equalsIgnoreCase("result"))
						res = new Result();
					else if (res != null) {
						// An unreadable errorCode becomes -1, so OK() is false; the message is
						// trimmed of surrounding whitespace.
						if (tag.equalsIgnoreCase("errorCode"))
							res.errorCode = StringUtils.toInt(xmlParser.nextText(), -1);
						else if (tag.equalsIgnoreCase("errorMessage"))
							res.errorMessage = xmlParser.nextText().trim();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} finally {
			inputStream.close();
		}

		return res;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		// For code 1 with no message, this gives RESULT: CODE:1,MSG:null.
		return String.format("RESULT: CODE:%d,MSG:%s", errorCode, errorMessage);
	}
}
