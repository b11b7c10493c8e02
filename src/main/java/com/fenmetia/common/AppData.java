/*
 * Process-wide mutable statics: debug and monitor flags, a log start time, and a 480 by 800 UI
 * size.
 */
package com.fenmetia.common;

public class AppData {
	public static boolean DEBUG = true;
	public static boolean mMonitorOpened = false; 
	public static long startLogTimeInMillis = 0;

	public static int uiWidth = 480;
	public static int uiHeight = 800;
}
