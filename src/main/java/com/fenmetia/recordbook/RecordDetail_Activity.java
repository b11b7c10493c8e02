/*
 * Shows one record, identified by the "recordid" extra, and lets the user edit or delete it.
 * onCreate fetches the record with AppContext.GetRecordInfo on a background thread, and a
 * UI-thread Handler parses the JSON reply for "result", "date" and "content". The date is shown
 * through StringUtils.friendly_time and the content after unescape. Deleting asks for
 * confirmation, and then deleteRecord replaces mHandler and calls DeleteRecordInfo the same way.
 * On a "true" result it returns RESULT_OK with a success extra, clears the app cache and finishes.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecordDetail_Activity extends BaseActivity
{
	protected static final String TAG = "RecordDetail_Activity";
	private AppContext appContext;
	private Handler mHandler;

	private TextView mHeadTitle;
	private ImageView mHeadBack;
	public int cateid = 0;
	/**
	 * Set from the launching intent's extras and read by the fetch and delete threads.
	 */
	public int recordid = 0;
	public String catetitle = "";
	private TextView mRecordDate;
	private TextView mRecordContent;
	private ImageButton btnRecord_modify;
	private ImageButton btnRecord_Delete;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorddetail);
		appContext = (AppContext) getApplication();

		// The same bundle is passed unchanged to the edit screen, so every key the caller put in
		// it reaches RecordModify_Activity.
		final Bundle bundle = getIntent().getExtras();
		recordid = bundle.getInt("recordid");

		mHeadTitle = findViewById(R.id.RecordDetail_Activity_title);
		mHeadTitle.setText("正文");

		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(RecordDetail_Activity.this));

		btnRecord_modify = findViewById(R.id.record_modify);
		btnRecord_modify.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(RecordDetail_Activity.this, RecordModify_Activity.class);
				intent.putExtras(bundle);
				// 1081 is the request code that onActivityResult checks.
				startActivityForResult(intent, 1081);
				finish();
			}
		});

		btnRecord_Delete = findViewById(R.id.record_delete);
		btnRecord_Delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The listener passed here calls deleteRecord, so nothing is deleted until the
				// dialog's button is pressed.
				showDialog("温馨提示", "删除后无法恢复", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						deleteRecord();
					}
				});
			}
		});

		mRecordDate = findViewById(R.id.txt_detail_date);
		mRecordContent = findViewById(R.id.txt_detail_content);
		// LinkMovementMethod lets links inside the content text respond to taps.
		mRecordContent.setMovementMethod(LinkMovementMethod.getInstance());
		showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));

		// Assigned before the thread starts, because the thread reads this field when it sends its
		// message.
		mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == 1 && msg.obj != null)
				{
					String res = (String) msg.obj;
					try
					{
						JSONTokener jsonParser = new JSONTokener(res);
						JSONObject joResult = new JSONObject(jsonParser);
						// "result" is compared as text with "true"; a missing key throws
						// JSONException, which the catch below handles by closing the progress
						// dialog.
						if (joResult.getString("result").equals("true"))
						{
							String strRecordDate = joResult.getString("date");
							String strRecordContent = unescape(joResult.getString("content"));
							mRecordDate.setText("时间:" + StringUtils.friendly_time(strRecordDate));
							mRecordContent.setText(strRecordContent);
						} else
						{
							showDialog("温馨提示", "操作失败!");
						}
						// The dialog is closed on both branches and in the catch, so it never
						// stays open after a reply that carries a value.
						removeProgressDialog();
					} catch (JSONException e)
					{
						e.printStackTrace();
						removeProgressDialog();
					}
				} else if (msg.obj != null)
				{
					((AppException) msg.obj).makeToast(RecordDetail_Activity.this);
					removeProgressDialog();
				}
			}
		};
		new Thread()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				try
				{
					String res = ((AppContext) getApplication()).GetRecordInfo(recordid, false);
					msg.what = 1;
					msg.obj = res;
				} catch (AppException e)
				{
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void deleteRecord()
	{
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "DelRecord");
		// recordid is sent as a decimal string, for example 42 as "42".
		params.put("recordid", String.valueOf(recordid));
		showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
		mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == 1 && msg.obj != null)
				{
					String res = (String) msg.obj;
					try
					{
						JSONTokener jsonParser = new JSONTokener(res);
						JSONObject joResult = new JSONObject(jsonParser);
						if (joResult.getString("result").equals("true"))
						{
							Intent intent = new Intent(RecordDetail_Activity.this, Record_Activity.class);
							intent.putExtra("success", true);
							// The success flag goes to whichever activity started this one for a
							// result, and is set before finish so that it is delivered.
							RecordDetail_Activity.this.setResult(RESULT_OK, intent);
							appContext.clearAppCache();
							finish();
						} else
						{
							showDialog("温馨提示", "操作失败!");
						}
						removeProgressDialog();
					} catch (JSONException e)
					{
						e.printStackTrace();
						removeProgressDialog();
					}
				} else if (msg.obj != null)
				{
					((AppException) msg.obj).makeToast(RecordDetail_Activity.this);
					removeProgressDialog();
				}
			}
		};
		new Thread()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				try
				{
					String res = ((AppContext) getApplication()).DeleteRecordInfo(params);
					msg.what = 1;
					msg.obj = res;
				} catch (AppException e)
				{
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK reply for request 1081 is read, and its "success" flag goes into a
		// local variable.
		if (resultCode == RESULT_OK)
		{
			boolean result = false;
			switch (requestCode)
			{
				case 1081:
					result = data.getBooleanExtra("success", false);
					break;
			}
		}
	}

	// Decodes numeric character references (&#NNN;) and a few named HTML entities
	public static String unescape(String s)
	{
		// The search restarts from the beginning after each replacement, so a decoded '&' can
		// start a new reference. For example, "&#38;#65;" becomes "&#65;", then "A".
		int n = s.indexOf("&#");
		while (n >= 0)
		{
			// The search for ';' starts after "&#", so "&#;" yields an empty number, which fails
			// to parse and leaves the string as it is.
			int m = s.indexOf(";", n + 2);
			// With no ';' after the last "&#", number decoding stops, but the named entities below
			// are still replaced.
			if (m < 0)
				break;
			try
			{
				// The text between "&#" and ";" must be a decimal int. "a&#65;b" gives "aAb",
				// while a hex form like "&#x41;" fails to parse.
				s = s.substring(0, n) + (char) Integer.parseInt(s.substring(n + 2, m)) + s.substring(m + 1);
			} catch (Exception e)
			{
				// Returning here also skips the named-entity step, so "&#x41;&amp;" comes back
				// unchanged.
				return s;
			}
			n = s.indexOf("&#");
		}
		// Only these three named entities are handled; others such as "&lt;" stay as written.
		s = s.replace("&quot;", "\"");
		s = s.replace("&gt;", ">");
		// &amp; is replaced last, so "&amp;quot;" ends as "&quot;", not as a quote mark.
		s = s.replace("&amp;", "&");
		return s;
	}

}
