/*
 * Checks StringUtils' field validators, its number parsing and its relative-time text. Times are
 * built back from the current clock, so expectations that may cross midnight are picked with
 * isToday.
 */
package com.fenmetia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class StringUtilsTest {

	/**
	 * Milliseconds in one minute and in one day.
	 */
	private static final long MIN = 60000L, DAY = 86400000L;

	private static String ago(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ms));
	}

	@Test
	public void fieldChecksAndNumbers() {
		assertTrue(StringUtils.isMobileNo("13800000001"));
		assertFalse(StringUtils.isMobileNo("1380000000"));
		assertFalse(StringUtils.isMobileNo("23800000001"));
		assertFalse(StringUtils.isMobileNo(null));
		assertTrue(StringUtils.isEmail("zhang.san@example.com"));
		assertFalse(StringUtils.isEmail("zhangsan@example"));
		assertTrue(StringUtils.isNumberLetter("abc123"));
		assertFalse(StringUtils.isNumberLetter("abc_123"));
		assertFalse(StringUtils.isNumberLetter(""));
		// Two ASCII letters plus two Chinese characters give 6, so each of those characters counts
		// as 2.
		assertEquals(6, StringUtils.strLength("ab会议"));
		assertEquals(12, StringUtils.toInt("12", 0));
		assertEquals(7, StringUtils.toInt("x", 7));
		// The Object overload trims spaces, and gives 0 for null or for text that is not a number.
		assertEquals(5, StringUtils.toInt((Object) " 5 "));
		assertEquals(0, StringUtils.toInt((Object) null));
		assertEquals(0, StringUtils.toInt((Object) "abc"));
	}

	@Test
	public void friendlyTimeAndToday() {
		assertEquals("刚刚", StringUtils.friendly_time(ago(0)));
		assertTrue(StringUtils.isToday(ago(0)));
		// close after midnight, minutes and hours ago fall on yesterday
		String min5 = ago(5 * MIN), hour2 = ago(120 * MIN);
		assertEquals(StringUtils.isToday(min5) ? "5分钟前" : "昨天", StringUtils.friendly_time(min5));
		assertEquals(StringUtils.isToday(hour2) ? "2小时前" : "昨天", StringUtils.friendly_time(hour2));
		// A fixed noon time keeps each day offset on the intended calendar date, whatever the
		// current hour.
		String noon = " 12:00";
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// This string has no seconds and still yields the "yesterday" text.
		assertEquals("昨天", StringUtils.friendly_time(day.format(new Date(now - DAY)) + noon));
		assertFalse(StringUtils.isToday(day.format(new Date(now - DAY)) + noon + ":00"));
		assertEquals("前天", StringUtils.friendly_time(day.format(new Date(now - 2 * DAY)) + noon + ":00"));
		assertEquals("5天前", StringUtils.friendly_time(day.format(new Date(now - 5 * DAY)) + noon + ":00"));
		String old = day.format(new Date(now - 40 * DAY));
		// Forty days back is far enough that only the date itself is returned.
		assertEquals(old, StringUtils.friendly_time(old + noon + ":00"));
		assertFalse(StringUtils.isToday("not a date"));
	}
}
