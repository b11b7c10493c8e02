/*
 * Adds an integer id and a cache key string to the serializable base, plus two shared date formats
 * for subclasses.
 */
package com.fenmetia.app.bean;

import java.text.SimpleDateFormat;

@SuppressWarnings("serial")
public abstract class Entity extends Base {
	/**
	 * The input pattern carries seconds; the output pattern stops at minutes.
	 */
	public static final SimpleDateFormat SDF_IN=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SDF_OUT=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	protected int id;
	protected String cacheKey;

	public int getId() {
		return id;
	}

	public void setId(int rid) {
		this.id = rid;
	}	

	public String getCacheKey() {
		return cacheKey;
	}
	
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
}
