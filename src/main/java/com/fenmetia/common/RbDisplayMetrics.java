/*
 * Plain holder for display size, pixel size and density values, kept as public fields.
 */
package com.fenmetia.common;

public class RbDisplayMetrics {
	public int displayWidth;
	public int displayHeight;
	public float density;
	public float scaledDensity;
	public int widthPixels;
	public int heightPixels;
}
