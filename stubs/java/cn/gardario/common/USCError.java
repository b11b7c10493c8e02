/*
 * Plain stand-in for the USC speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package cn.gardario.common;

/**
 * 识别或上传的错误信息。
 */
public class USCError {

	public final int code;

	public USCError(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "识别错误：" + code;
	}
}
