package com.fenmetia.recordbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 界面基类：进度框、提示框和Toast
 */
public class BaseActivity extends Activity {

	private ProgressDialog mProgressDialog;

	public void showProgressDialog() {
		showProgressDialog("加载中...");
	}

	public void showProgressDialog(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	public void removeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/** 只有“确定”按钮的提示框 */
	public void showDialog(String title, String msg) {
		showDialog(title, msg, true);
	}

	public void showDialog(String title, String msg, boolean cancelable) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setCancelable(cancelable)
				.setPositiveButton("确定", null).show();
	}

	/** “确定”执行listener，“取消”关闭 */
	public void showDialog(String title, String msg, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", listener)
				.setNegativeButton("取消", null).show();
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToastInThread(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				showToast(text);
			}
		});
	}
}
