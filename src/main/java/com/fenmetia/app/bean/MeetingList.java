/*
 * Parses an XML stream into a page of Meeting objects, plus the page size and total meeting count.
 * The static parse opens a Meeting on each Meeting start tag and routes child tags to its setters.
 * It writes type, attachment and authoruid2 into the object returned by getNewType(), and appends
 * the meeting on its closing tag. The page fields are matched before the meeting check, so their
 * position in the document does not matter.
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
 * 会议列表实体类
 */
@SuppressWarnings("serial")
public class MeetingList extends Entity {

	public static final int CATALOG_INTEGRATION = 2;

	public static final int CATALOG_ALL = 2;

	public static final int CATALOG_SOFTWARE = 3;

	private int pageSize;
	private int meetingCount;

	/**
	 * Never null, because parse appends here through getMeetinglist().
	 */
	private List<Meeting> meetinglist = new ArrayList<>();

	public int getPageSize() {
		return pageSize;
	}

	public int getMeetingCount() {
		return meetingCount;
	}

	public List<Meeting> getMeetinglist() {
		return meetinglist;
	}

	/**
	 * 将XML数据解析成会议列表
	 * 
	 * @param inputStream
	 * @return
	 * @throws IOException
	 * @throws AppException
	 */
	public static MeetingList parse(InputStream inputStream) throws IOException, AppException {
		MeetingList meetinglist = new MeetingList();
		Meeting meeting = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, UTF8);
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// Numeric fields use StringUtils.toInt with default 0, so text like "abc"
					// yields 0.
					if (tag.equalsIgnoreCase("pageSize")) {
						meetinglist.pageSize = StringUtils.toInt(xmlParser.nextText(), 0);
					} else if (tag.equalsIgnoreCase("meetingCount")) {
						meetinglist.meetingCount = StringUtils.toInt(xmlParser.nextText(), 0);
					} else if (tag.equalsIgnoreCase("Meeting")) {
						meeting = new Meeting();
					} else if (meeting != null) {
						if (tag.equalsIgnoreCase("id")) {
							meeting.id = StringUtils.toInt(xmlParser.nextText(), 0);
						} else if (tag.equalsIgnoreCase("title")) {
							meeting.setTitle(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("url")) {
							meeting.setUrl(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("key")) {
							meeting.setKey(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("username")) {
							meeting.setUserName(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("status")) {
							meeting.setStatus(StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("commentCount")) {
							meeting.setCommentCount(StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("pubDate")) {
							meeting.setPubDate(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("type")) {
							meeting.getNewType().type = StringUtils.toInt(xmlParser.nextText(), 0);
						} else if (tag.equalsIgnoreCase("attachment")) {
							meeting.getNewType().attachment = xmlParser.nextText();
						} else if (tag.equalsIgnoreCase("authoruid2")) {
							meeting.getNewType().authoruid2 = StringUtils.toInt(xmlParser.nextText(), 0);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Nulling after the append keeps later child tags from changing a meeting
					// already in the list.
					if (tag.equalsIgnoreCase("meeting") && meeting != null) {
						meetinglist.getMeetinglist().add(meeting);
						meeting = null;
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// Prints the trace, then rethrows the error wrapped; the finally block still closes
			// the stream.
			e.printStackTrace();
			throw AppException.xml(e);
		} finally {
			inputStream.close();
		}

		return meetinglist;
	}
}
