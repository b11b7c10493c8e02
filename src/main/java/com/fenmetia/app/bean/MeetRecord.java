/*
 * Holds one meeting record message (sender name, head, title text, publish date, a message-type
 * flag and a list of title/url pairs) and builds one from an XML stream. The static parse walks
 * pull-parser events: a MeetRecord start tag creates the record, and later child tags fill its
 * fields. A relative element collects its title and url into a Relative, which is appended to the
 * record's list when the element closes. Parsing relies on the no-arg constructor having created
 * that list.
 */
package com.fenmetia.app.bean;

import android.util.Xml;

import com.fenmetia.app.AppException;
import com.fenmetia.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 会议记录实体类
 */
@SuppressWarnings("serial")
public class MeetRecord extends Entity {

	public final static String NODE_START = "MeetRecord";
	public final static String NODE_ID = "id";
	public final static String NODE_TITLE = "title";
	public final static String NODE_USERHEAD = "head";
	public final static String NODE_USERNAME = "username";
	public final static String NODE_PUBDATE = "pubDate";
	public final static String NODE_MSGTYPE = "msgType";

	private String musername;
	private String title;
	private String userhead;
	private String pubDate;
	/**
	 * Defaults to true; parse overwrites it with whether msgType equals 1.
	 */
	private boolean isComMsg = true;
	private List<Relative> relatives;
	private MeetRecordType newType;

	/**
	 * Creates the empty relatives list that parse appends to, and a fresh MeetRecordType.
	 */
	public MeetRecord() {
		this.newType = new MeetRecordType();
		relatives=new ArrayList<>();
	}

	/**
	 * Maps content to the title and isLeft to the message-type flag.
	 * Unlike the no-arg constructor, it leaves relatives and newType null.
	 */
	public MeetRecord(String username, String content, String userhead, String time, boolean isLeft) {
		musername = username;
		title = content;
		this.userhead = userhead;
		pubDate = time;
		isComMsg = isLeft;
	}

	public List<Relative> getRelatives() {
		return relatives;
	}

	public void setRelatives(List<Relative> relatives) {
		this.relatives = relatives;
	}

	public MeetRecordType getNewType() {
		return newType;
	}

	public boolean getMsgType() {
		return isComMsg;
	}

	public void setMsgType(boolean isComMsg) {
		this.isComMsg = isComMsg;
	}

	public void setNewType(MeetRecordType newType) {
		this.newType = newType;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserHead() {
		return userhead;
	}

	public void setUserHead(String userhead) {
		this.userhead = userhead;
	}

	public String getUserName() {
		return musername;
	}

	public void setUserName(String musername) {
		this.musername = musername;
	}

	/**
	 * 将XML数据解析成会议记录对象
	 * 
	 * @param inputStream
	 * @return
	 * @throws IOException
	 * @throws AppException
	 */
	public static MeetRecord parse(InputStream inputStream) throws IOException, AppException {
		// Stays null, and is returned as null, if the stream has no MeetRecord start tag.
		MeetRecord meetrecord = null;
		Relative relative = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, UTF8);
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// A second MeetRecord start tag replaces the record built so far with a fresh
					// one.
					if (tag.equalsIgnoreCase(NODE_START)) {
						meetrecord = new MeetRecord();
					} else if (meetrecord != null) {
						// Inside a relative element, its own title and url fill the relative.
						if (relative != null && tag.equalsIgnoreCase(NODE_TITLE)) {
							relative.title = xmlParser.nextText();
						} else if (relative != null && tag.equalsIgnoreCase("url")) {
							relative.url = xmlParser.nextText();
						} else if (tag.equalsIgnoreCase(NODE_ID)) {
							// Id text that StringUtils.toInt cannot read yields the default 0.
							meetrecord.id = StringUtils.toInt(xmlParser.nextText(), 0);
						} else if (tag.equalsIgnoreCase(NODE_TITLE)) {
							meetrecord.setTitle(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase(NODE_USERHEAD)) {
							meetrecord.setUserHead(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase(NODE_USERNAME)) {
							meetrecord.setUserName(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase(NODE_PUBDATE)) {
							meetrecord.setPubDate(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase(NODE_MSGTYPE)) {
							// Only the value 1 sets the flag true; "0", "2" or unreadable text
							// (read as 0) gives false.
							int msgType = StringUtils.toInt(xmlParser.nextText(), 0);
							meetrecord.setMsgType(msgType == 1);
						} else if (tag.equalsIgnoreCase("relative")) {
							// A relative element is recognised only inside a record, since this
							// branch needs meetrecord set.
							relative = new Relative();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Clearing relative after the append sends later title tags back to the record
					// itself.
					if (tag.equalsIgnoreCase("relative") && meetrecord != null && relative != null) {
						meetrecord.getRelatives().add(relative);
						relative = null;
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// Parser errors are rethrown wrapped by AppException.xml, while an IOException
			// propagates unwrapped.
			throw AppException.xml(e);
		} finally {
			// The stream is closed on every exit, so callers cannot reuse it after parse.
			inputStream.close();
		}

		return meetrecord;
	}

	public static class Relative implements Serializable {
		public String title;
		public String url;
	}

	/**
	 * This is a non-static inner class, so each instance is bound to an enclosing MeetRecord.
	 */
	public class MeetRecordType implements Serializable {
		public int type;
		public String attachment;
		public int authoruid2;
	}
}
