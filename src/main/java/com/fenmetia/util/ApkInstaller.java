package com.fenmetia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开语音组件的下载网页
 */
public class ApkInstaller {

	public static void openDownloadWeb(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
}
