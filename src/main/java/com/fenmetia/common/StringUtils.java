package com.fenmetia.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 字符串操作工具类
 */
public class StringUtils {
	private final static Pattern mobiler = Pattern.compile("^1\\d{10}$");
	private final static Pattern emailer = Pattern
			.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
	private final static Pattern numberLetter = Pattern.compile("^[A-Za-z0-9]+$");

	/**
	 * 字符串转整数,失败时返回默认值
	 */
	public static int toInt(String str, int defValue) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return defValue;
	}

	/**
	 * 对象转整数,null或非法时返回0
	 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		return toInt(obj.toString().trim(), 0);
	}

	/**
	 * null或空白字符串返回true
	 */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	public static boolean isMobileNo(String mobile) {
		return mobile != null && mobiler.matcher(mobile).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && emailer.matcher(email).matches();
	}

	/**
	 * 只含字母和数字
	 */
	public static boolean isNumberLetter(String str) {
		return str != null && numberLetter.matcher(str).matches();
	}

	/**
	 * 字符串长度,一个汉字算2
	 */
	public static int strLength(String value) {
		int length = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			length += (c >= '\u4e00' && c <= '\u9fa5') ? 2 : 1;
		}
		return length;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"或"yyyy-MM-dd HH:mm"转日期,失败返回null
	 */
	private static Date toDate(String sdate) {
		if (sdate == null)
			return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdate);
		} catch (ParseException e) {
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(sdate);
		} catch (ParseException e) {
		}
		return null;
	}

	/**
	 * 以友好的方式显示时间
	 */
	public static String friendly_time(String sdate) {
		Date time = toDate(sdate);
		if (time == null)
			return sdate == null ? "" : sdate;
		Calendar now = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Calendar today = (Calendar) now.clone();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		int days = (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
		if (days == 0) {
			long diff = now.getTimeInMillis() - time.getTime();
			int hours = (int) (diff / 3600000);
			if (hours > 0)
				return hours + "小时前";
			int minutes = (int) (diff / 60000);
			if (minutes > 0)
				return minutes + "分钟前";
			return "刚刚";
		} else if (days == 1) {
			return "昨天";
		} else if (days == 2) {
			return "前天";
		} else if (days > 2 && days <= 10) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}

	/**
	 * 判断给定时间是否为今天
	 */
	public static boolean isToday(String sdate) {
		Date time = toDate(sdate);
		if (time == null)
			return false;
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormater.format(new Date()).equals(dateFormater.format(time));
	}

	/**
	 * 复制文本到剪切板
	 */
	public static void copyToClipboard(String content, Context context) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setPrimaryClip(ClipData.newPlainText(null, content));
	}

	/**
	 * 截取前n个字符
	 */
	public static String cutString(String str, int n) {
		if (str.length() <= n)
			return str;
		return str.substring(0, n);
	}
}
