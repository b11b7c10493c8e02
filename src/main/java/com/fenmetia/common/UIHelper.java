package com.fenmetia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.fenmetia.app.bean.Meeting;
import com.fenmetia.recordbook.MeetingDetail_Activity;

/**
 * 界面帮助类
 */
public class UIHelper {

	/**
	 * 点击后关闭当前界面
	 */
	public static View.OnClickListener finish(final Activity activity) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	/**
	 * 设备序列号,没有时返回""
	 */
	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		String serial = Build.SERIAL;
		if (serial == null || Build.UNKNOWN.equals(serial))
			return "";
		return serial;
	}

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 打开会议详情
	 */
	public static void showMeetingRedirect(Context context, Meeting meeting) {
		Intent intent = new Intent(context, MeetingDetail_Activity.class);
		intent.putExtra("meetingid", meeting.getId());
		context.startActivity(intent);
	}
}
