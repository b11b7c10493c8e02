/*
 * Serializable base holding the UTF-8 charset name passed to the XML parsers and a root node name.
 */
package com.fenmetia.app.bean;

import java.io.Serializable;

public abstract class Base implements Serializable {

	public final static String UTF8 = "UTF-8";
	public final static String NODE_ROOT = "fenmetia";
}
