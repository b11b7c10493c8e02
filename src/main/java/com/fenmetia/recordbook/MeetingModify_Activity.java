/*
 * Lets the user create a new meeting or edit an existing one, choosing the mode from the int extra
 * "meetingid", where 0 means create. In create mode the form is prefilled locally; in edit mode a
 * worker thread fetches the meeting and a main-thread Handler parses the JSON reply into the
 * fields. The publish button checks the title and the key (at least 6 characters), disables itself
 * and calls MeetingCreateOrModify, which sends an "UpdateMeeting" map from another worker thread.
 * Both network paths post a Message to a Handler: what 1 with the response String on success, or
 * what -1 with the AppException on failure.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MeetingModify_Activity extends BaseActivity {
	protected static final String TAG = "MeetingModify_Activity";
	private ImageView mHeadBack;
	private TextView mHeadTitle;
	private Button mMeeting_publish;
	private EditText mMeeting_Title;
	private EditText mMeeting_Key;
	private ToggleButton mMeeting_Status;

	public int cateid = 0;
	/**
	 * Set once in onCreate from the intent and later sent as a string in the update request, so 0
	 * asks for a new meeting and a positive value targets that meeting.
	 */
	public int meetingid = 0;

	private AppContext appContext;
	public String strUserName = "";
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meetingmodify);
		
		this.appContext = (AppContext) getApplication();
		strUserName = this.appContext.getUserName();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏软键盘

		String headTitle          = "";
		// getExtras() must return a Bundle here; the search screen's "create" menu item sends 0
		// explicitly so this screen opens in create mode.
		meetingid = this.getIntent().getExtras().getInt("meetingid");
		
		if(meetingid==0)
			headTitle ="发布会议";
    	else
    		headTitle ="编辑会议";
			
		mHeadTitle = this.findViewById(R.id.MeetingModify_Activity_title);
    	mHeadTitle.setText(headTitle);
    	
		mHeadBack = this.findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));
		
		mMeeting_Title   = this.findViewById(R.id.meeting_title);
		mMeeting_Key     = this.findViewById(R.id.meeting_key);
		mMeeting_Status  = this.findViewById(R.id.meeting_status);
		mMeeting_publish = this.findViewById(R.id.meeting_publish);
		mMeeting_publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden on every tap, before validation, so it is already gone
				// when a toast appears.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏软键盘
				String sMeeting_Title = mMeeting_Title.getText().toString();
				if (StringUtils.isEmpty(sMeeting_Title)) {
					UIHelper.ToastMessage(v.getContext(),getString(R.string.msg_meeting_title_null));
				} else {
					String sMeeting_Key = mMeeting_Key.getText().toString();
					if (StringUtils.isEmpty(sMeeting_Key)) {
						UIHelper.ToastMessage(v.getContext(),getString(R.string.msg_meeting_key_null));
					}
					else  if(sMeeting_Key.length() < 6){
						UIHelper.ToastMessage(v.getContext(),getString(R.string.msg_meeting_key_length));
					}
					else{
						boolean bMeeting_Status = mMeeting_Status.isChecked();
						// The button stays disabled while the request runs so a second tap cannot
						// start a duplicate submit; the failure paths in MeetingCreateOrModify's
						// handler turn it back on.
						mMeeting_publish.setEnabled(false);
						MeetingCreateOrModify(sMeeting_Title,sMeeting_Key,bMeeting_Status);
					}
				}
			}
		});
		
		//加载主数据
		if(meetingid>0){
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("action", "GetMeetingInfo");
			params.put("meetingid", String.valueOf(meetingid));
			showProgressDialog("加载中");
			// Because this Handler is created on the main thread, handleMessage runs there and may
			// touch the views; the worker thread below only posts to it.
			final Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what ==1) {
						String res  = (String)msg.obj;
						
						try {
							JSONTokener jsonParser = new JSONTokener(res);
							JSONObject joResult = new JSONObject(jsonParser); 
							// getString throws JSONException when "result" is absent, which lands
							// in the catch below instead of filling the form.
							if(joResult.getString("result").equals("true")){
								String strMeetingTitle = joResult.getString("title").trim();
								String strMeetingKey = joResult.getString("key").trim();
								int intMeetingStatus = joResult.getInt("status");
								
								mMeeting_Title.setText(strMeetingTitle);
								mMeeting_Key.setText(strMeetingKey);
								boolean inProgress = false;
								// Only status 1 checks the toggle; any other value, such as 0 or
								// 2, leaves it unchecked.
								if(intMeetingStatus == 1) inProgress = true;
								mMeeting_Status.setChecked(inProgress);
							}else {
								showDialog("温馨提示","加载失败!");
							}
							removeProgressDialog();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(msg.obj != null) {
						((AppException)msg.obj).makeToast(MeetingModify_Activity.this);
					}
					removeProgressDialog();
				}
			};
			// The network call runs off the main thread and hands its outcome back only through
			// mHandler.
			new Thread(){
				public void run(){
					Message msg = new Message();
					try {	
						String res = ((AppContext)getApplication()).GetMeetingInfo(meetingid,true);
						msg.what = 1;
						msg.obj = res;
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e ;
					}
					mHandler.sendMessage(msg);
				}
			}.start();	
		}else{
			// A new meeting gets a default title ending in the current time to the minute, and the
			// status toggle starts checked.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date curDate = new Date(System.currentTimeMillis());
			String currentDate = formatter.format(curDate);
			mMeeting_Title.setText("会议 " + currentDate);
			mMeeting_Status.setChecked(true);
		}

	}
	
	@SuppressLint("HandlerLeak")
	private void MeetingCreateOrModify(String title,String key,boolean status) {
		showProgressDialog("提交中...");
		// The literal ":00" in the pattern fixes the seconds at zero, so the creation time is sent
		// truncated to the minute.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
		Date curDate = new Date(System.currentTimeMillis());
		String currentDate = formatter.format(curDate);

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "UpdateMeeting");

		params.put("meetingid", String.valueOf(meetingid));
		params.put("title", title);
		params.put("key", key);
		// Unlike meetingid, which is converted to a String, status goes into the map as a Boolean.
		params.put("status", status);
		params.put("createUserName", this.appContext.getUserName());
		params.put("createDateTime", currentDate);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Success needs both what 1 and a non-null response; a what of -1 carries the
				// AppException instead.
				if (msg.what == 1 && msg.obj != null) {
					String res = (String) msg.obj;
					try {
						JSONTokener jsonParser = new JSONTokener(res);
						JSONObject joResult = new JSONObject(jsonParser);
						// Only the exact string "true" closes the screen; any other result shows a
						// dialog and makes the button usable again.
						if (joResult.getString("result").equals("true"))
							finish();
						else {
							showDialog("温馨提示", "操作失败!");
							mMeeting_publish.setEnabled(true);
						}
						removeProgressDialog();
					} catch (JSONException e) {
						mMeeting_publish.setEnabled(true);
						e.printStackTrace();
					}
				} else {
					if (msg.obj != null) {
						mMeeting_publish.setEnabled(true);
						((AppException) msg.obj).makeToast(MeetingModify_Activity.this);
					}
				}
				removeProgressDialog();
			}
		};
		// 提交创建会话事件
		new Thread() {
			public void run() {
				Message msg = new Message();

				try {
					String res = ((AppContext) getApplication()).UpdateMeeting(params);
					msg.what = 1;
					msg.obj = res;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}

				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Formats today's date as yyyy-MM-dd in the default time zone and locale.
	 */
	public static final String getSimpDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(Calendar.getInstance().getTime());
	}

	/**
	 * Any exception while parsing, such as text not matching yyyy-MM-dd, is caught, and the method
	 * returns null.
	 */
	public static final Date getSimpData(String data) {
		Date date = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			date = formatter.parse(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

}
