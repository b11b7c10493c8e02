/*
 * Plain holder for a file's name, path and last-modified value.
 */
package com.fenmetia.model;

/**
 * 文件的基本信息作为一个记录保存在FileInfo中
 */
public class FileInfo {

	public String name;
	public String path;
	public long lastModified;

}
