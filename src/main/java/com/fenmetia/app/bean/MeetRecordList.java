/*
 * Parses an XML stream into a page of meeting records, capturing the page size and total record
 * count alongside the records. The static parse opens a MeetRecord for each MeetRecord start tag,
 * fills it from child tags, and appends it to the list on the matching end tag. Unlike
 * MeetRecord.parse, it reads no relative elements.
 */
package com.fenmetia.app.bean;

import android.util.Xml;

import com.fenmetia.app.AppException;
import com.fenmetia.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 会议记录列表实体类
 */
@SuppressWarnings("serial")
public class MeetRecordList extends Entity {

	public static final int CATALOG_INTEGRATION = 2;

	public static final int CATALOG_ALL = 2;

	public static final int CATALOG_SOFTWARE = 3;

	private int pageSize;
	private int meetrecordCount;

	/**
	 * Initialised eagerly so parse can append to it and the getter never returns null.
	 */
	private List<MeetRecord> meetrecordlist = new ArrayList<>();

	public int getPageSize() {
		return pageSize;
	}

	public int getMeetRecordCount() {
		return meetrecordCount;
	}

	public List<MeetRecord> getMeetRecordlist() {
		return meetrecordlist;
	}

	/**
	 * 将XML数据解析成会议记录列表
	 * 
	 * @param inputStream
	 * @return
	 * @throws IOException
	 * @throws AppException
	 */
	public static MeetRecordList parse(InputStream inputStream) throws IOException, AppException {
		MeetRecordList meetrecordlist = new MeetRecordList();
		MeetRecord meetrecord = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, UTF8);
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// pageSize and meetrecordCount are checked before any record test, so they are
					// read wherever they appear, even inside a record.
					if (tag.equalsIgnoreCase("pageSize")) {
						meetrecordlist.pageSize = StringUtils.toInt(xmlParser.nextText(), 0);
					} else if (tag.equalsIgnoreCase("meetrecordCount")) {
						meetrecordlist.meetrecordCount = StringUtils.toInt(xmlParser.nextText(), 0);
					} else if (tag.equalsIgnoreCase("MeetRecord")) {
						meetrecord = new MeetRecord();
					} else if (meetrecord != null) {
						// Unrecognised child tags fall through and are skipped; numeric text that
						// toInt cannot read becomes 0.
						if (tag.equalsIgnoreCase("id")) {
							meetrecord.id = StringUtils.toInt(xmlParser.nextText(), 0);
						} else if (tag.equalsIgnoreCase("title")) {
							meetrecord.setTitle(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("head")) {
							meetrecord.setUserHead(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("username")) {
							meetrecord.setUserName(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("msgType")) {
							int msgType = StringUtils.toInt(xmlParser.nextText(), 0);
							meetrecord.setMsgType(msgType == 1);
						} else if (tag.equalsIgnoreCase("pubDate")) {
							meetrecord.setPubDate(xmlParser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// End-tag matching ignores case, so a meetrecord tag closes a record opened by
					// MeetRecord. Resetting to null stops stray child tags from altering a record
					// already in the list.
					if (tag.equalsIgnoreCase("meetrecord") && meetrecord != null) {
						meetrecordlist.getMeetRecordlist().add(meetrecord);
						meetrecord = null;
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// The stack trace is printed before the parser error is rethrown wrapped by
			// AppException.xml.
			e.printStackTrace();
			throw AppException.xml(e);
		} finally {
			// The stream is closed on every exit, including a parse failure.
			inputStream.close();
		}

		return meetrecordlist;
	}
}
