package com.fenmetia.common;

import java.io.File;
import java.net.URLConnection;

import android.content.Intent;
import android.net.Uri;

/**
 * 用系统程序打开文件
 */
public class AndroidFileUtil {

	/**
	 * 按文件的MIME类型生成查看文件的Intent
	 */
	public static Intent openFile(String filePath) {
		String type = URLConnection.guessContentTypeFromName(filePath);
		if (type == null)
			type = "*/*";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
		return intent;
	}
}
