/*
 * Plain stand-in for the USC speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package cn.gardario.asr;

import cn.gardario.common.USCError;

/**
 * 结果码转错误信息。
 */
public class b {

	/** 0 表示成功，返回 null；其它值返回对应的 USCError。 */
	public static USCError d(int code) {
		if (code == 0) {
			return null;
		}
		return new USCError(code);
	}
}
