/*
 * Shows a meeting's records as a chat-style list and lets the user post new text records to the
 * server. onCreate reads the meeting id from the launch intent and loads the first page in
 * loadLvData on a worker thread. That reply reaches the handler built by getLvHandler and then
 * handleLvData; onCreate then starts the foreachMeetRecord poll loop. send posts typed text on a
 * background thread and appends the record on the main thread once the server answers "true".
 * mDataArrays is the list that the adapter and all three paths share; polled records are added
 * only when their id is not already present, while the first load adds its page unconditionally.
 */
package com.fenmetia.recordbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.speech.SpeechUtility;
import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.adapter.ChatMsgViewAdapter;
import com.fenmetia.app.bean.MeetRecord;
import com.fenmetia.app.bean.MeetRecordList;
import com.fenmetia.app.bean.User;
import com.fenmetia.common.UIHelper;
import com.fenmetia.util.ApkInstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MeetingJoin_Activity extends BaseActivity {
	private static String TAG = "MeetingJoinActivity";
	/**
	 * Backing list for mAdapter. It is changed only inside handlers created on the main thread,
	 * and each change is followed by notifyDataSetChanged so the ListView stays in step.
	 */
	private List<MeetRecord> mDataArrays = new ArrayList<MeetRecord>();
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private EditText mEditTextContent;
	private Button mBtnSend;
	private Handler mHandler, lvHandler;
	/**
	 * Time in milliseconds of the last accepted send tap; it starts at 0, so the first tap always
	 * passes.
	 */
	private long lastClick;
	private String userName = "", trueName = "";
	private User user;
	/**
	 * lastid is the page argument of every poll. It is overwritten with a list's page size by
	 * handleLvData and by the poll handler, and with the server's id after a successful send.
	 */
	private int meetingid = 0, lastid = 0, lvMeetingSumData;
	private TextView mMeetJointitle;

	private int recording = 0;
	private MediaRecorder recorder;
	private String fileName = "";
	private ImageButton mBtnRecording;
	private Dialog mLoadDialog;
	private ImageView mHeadBack;
	private static final String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/fenmetia/meetrecord/";
	private String userFace = "";
	private File cache;
	private AppContext appContext;
	private ProgressBar mHeadProgress;

	/** 语音识别. */
	private SpeechRecognizer mIat;
	private static final String ACTION_INPUT = "com.iflytek.speech.action.voiceinput";
	public static final String TITLE_DONE = "title_done";
	public static final String TITLE_CANCEL = "title_cancel";
	private static final int REQUEST_CODE_TITLE = 1098;
	private static final int REQUEST_CODE_CONTENT = 1099;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meetingjoin);
		appContext = (AppContext) getApplication();
		userName = appContext.getUserName();
		trueName = appContext.getTrueName();
		user = appContext.getLoginInfo();
		if (user!=null){ 
			userFace = user.getFace();
		}
		// The launching intent must carry a meetingid extra; with no extras at all, getExtras()
		// returns null and this line throws.
		meetingid = this.getIntent().getExtras().getInt("meetingid");
		mMeetJointitle = findViewById(R.id.MeetJoin_Activity_title);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));
		mHeadProgress = findViewById(R.id.main_head_progress);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A message with what 0 opens the speech component's download page; any message then
		// dismisses the loading dialog if one was shown.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					ApkInstaller.openDownloadWeb(MeetingJoin_Activity.this, SpeechUtility.getUtility(MeetingJoin_Activity.this).getComponentUrl());
				if (null != mLoadDialog)
					mLoadDialog.dismiss();
			}
		};
		// When the speech service package is absent, the user is asked to install it. Confirming
		// shows a loading dialog and sends message 0, so the download page opens from mHandler,
		// which also closes that dialog.
		if (!checkSpeechServiceInstall()) {
			showDialog("温馨提示", "检测到您尚未安装语音组件，是否现在安装？",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mLoadDialog = new AlertDialog.Builder(
									MeetingJoin_Activity.this).create();
							mLoadDialog.show();
							mLoadDialog
									.setContentView(R.layout.loading_process_dialog_anim);
							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);
						}
					});
		}

		SpeechUtility.getUtility(this).setAppid("YOUR_IFLYTEK_APP_ID");
		// 语音识别对象的创建
		mIat = new SpeechRecognizer(this, mInitListener);

		mListView = findViewById(R.id.listview);

		mBtnSend = findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps within 1000 ms of the last accepted tap are refused. A tap at 5000 followed
				// by one at 5800 is refused (800 ≤ 1000); lastClick stays 5000, so a tap at 6001
				// goes through.
				if ((System.currentTimeMillis() - lastClick) <= 1000) {
					showToast("点那么快干什么!!!");
					return;
				}
				lastClick = System.currentTimeMillis();
				send();
			}
		});
		mEditTextContent = findViewById(R.id.et_sendmessage);
		// initData has to run before foreachMeetRecord because it creates mAdapter, which the poll
		// handler notifies.
		initData();
		foreachMeetRecord();
	}

	public void initData() {
		// The cache directory under external storage is handed to the adapter; the result of
		// mkdirs is not checked.
		cache = new File(FILE_SAVEPATH, "cache");
		if (!cache.exists()) {
			cache.mkdirs();
		}

		mAdapter = new ChatMsgViewAdapter(this, mDataArrays,cache);
		lvHandler = getLvHandler(mListView, mAdapter, 10);
		// On a new instance the list is empty, so page 0 is always requested here with action 1.
		if (mDataArrays.isEmpty()) {
			loadLvData(0, lvHandler, 1);
		}
		mListView.setAdapter(mAdapter);
	}
 
	private void send() {
		final String contString = mEditTextContent.getText().toString();
		// Empty text does nothing. The field is cleared before the request, so the text survives
		// only in contString, which becomes the new record's title.
		if (contString.length() > 0) {
			mEditTextContent.setText("");

			// The timestamp is taken when the user taps, not when the server replies.
			final String currentDate = getDate();
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("action", "SendMeetRecord");
			params.put("meetingid", String.valueOf(meetingid));
			params.put("title", contString);
			params.put("user", userName);
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					// Success needs both what 1 from the worker and a "true" result. The record is
					// then built locally from the typed text and the server's id (0 when id is
					// null), appended, and the list scrolls to the bottom. Any other result is
					// dropped without notice, and a reply that is not JSON only prints a stack
					// trace.
					if (msg.what == 1 && msg.obj != null) {
						String res = (String) msg.obj;
						try {
							JSONTokener jsonParser = new JSONTokener(res);
							JSONObject joResult = new JSONObject(jsonParser);
							String result = joResult.getString("result");
							if (result.equals("true")) {

								lastid = (!joResult.isNull("id")) ? joResult
										.getInt("id") : 0;
								MeetRecord entity = new MeetRecord();
								entity.setId(lastid);
								entity.setPubDate(currentDate);
								entity.setUserName(userName);
								entity.setUserHead(userFace);
								entity.setMsgType(false);
								entity.setTitle(contString);
								mDataArrays.add(entity);
								mAdapter.notifyDataSetChanged();
								mListView.setSelection(mListView.getCount() - 1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (msg.obj != null) {
						((AppException) msg.obj)
								.makeToast(MeetingJoin_Activity.this);
					}
				}
			};
			// The network call runs off the main thread. The worker sends back what 1 with the
			// reply string, or -1 with the AppException, which the handler shows as a toast.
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
	}

	/**
	 * Fields are not zero-padded, so month 3, day 5 at 09:07 produces "-3-5 9:7" after the year.
	 */
	private String getDate() {
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
		// Calendar.MONTH 从0开始
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));

		return year + "-" + month + "-" + day + " " + hour + ":"
				+ mins;
	}

	/**
	 * A successful load arrives with what ≥ 0, because loadLvData puts the page size there; even a
	 * size of 0 is handled as data. The progress bar is hidden in every case.
	 */
	private Handler getLvHandler(final ListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg2, msg.arg1);
					adapter.notifyDataSetChanged();
				} else if (msg.what == -1) {
					// 有异常--弹出错误消息
					((AppException) msg.obj).makeToast(MeetingJoin_Activity.this);
				}
				mHeadProgress.setVisibility(ProgressBar.GONE);
			}
		};
	}

	/**
	 * Always requests with refresh set to true. The message carries the page size in what, the
	 * list in obj and the action in arg1; on failure, what is -1 and obj holds the exception.
	 */
	private void loadLvData(final int pageIndex, final Handler handler,
			final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = true;

				try {
					MeetRecordList list = appContext.getMeetRecordList(
							pageIndex, meetingid, isRefresh);
					msg.what = list.getPageSize();
					msg.obj = list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;// 告知handler当前action
				msg.arg2 = 1;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Actions 1, 2 and 4 append the whole page without an id check. Action 3 appends only ids not
	 * yet listed. Any other action value leaves the list unchanged.
	 */
	private void handleLvData(int what, Object obj, int objtype,
			int actiontype) {
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			
			int newdata = 0;
			MeetRecordList nlist = (MeetRecordList) obj;

			// The page size becomes the page argument of the next poll.
			lastid = nlist.getPageSize();
			// 下拉或初始化数据
			lvMeetingSumData = what;
			if (mDataArrays.size() > 0) {
				for (MeetRecord newRecord : nlist.getMeetRecordlist()) {
					boolean found = false;
					for (MeetRecord listedRecord : mDataArrays) {
						if (newRecord.getId() == listedRecord.getId()) {
							found = true;
							break;
						}
					}
					if (!found)
						newdata++;
				}
			}
			mDataArrays.addAll(nlist.getMeetRecordlist());
			
			break;
		// Adds what to the running total and merges by id. With listed ids {4,5} and a page of
		// {5,6}, only 6 is appended. Each new record is compared with the whole list, so the cost
		// grows as list size times page size.
		case 3:
			MeetRecordList list = (MeetRecordList) obj;
			lastid = list.getPageSize();
			lvMeetingSumData += what;
			if (mDataArrays.size() > 0) {
				for (MeetRecord newRecord : list.getMeetRecordlist()) {
					boolean found = false;
					for (MeetRecord listedRecord : mDataArrays) {
						if (newRecord.getId() == listedRecord.getId()) {
							found = true;
							break;
						}
					}
					if (!found)
						mDataArrays.add(newRecord);
				}
			}else{
				mDataArrays.addAll(list.getMeetRecordlist());	
			}
			
			break;
		}
	}

	/**
	 * Polls for new records every 3 seconds. The reply handler calls this method again whether the
	 * poll succeeded or failed, until the screen is destroyed, so only one poll thread is waiting
	 * at a time. The poll asks for the page at lastid.
	 */
	private void foreachMeetRecord() {
		// 每3秒轮询一次新的会议记录
		final Handler handler = new Handler() {
			// Only what 1 is processed. A non-empty page is merged with the same id rule, lastid
			// advances and the list scrolls to the bottom. An empty page leaves lastid unchanged,
			// and a failure skips straight to the next poll.
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					MeetRecordList list = (MeetRecordList) msg.obj;
					if (list.getMeetRecordCount() > 0) {
						if (mDataArrays.size() > 0) {
							for (MeetRecord newRecord : list.getMeetRecordlist()) {
								boolean found = false;
								for (MeetRecord listedRecord : mDataArrays) {
									if (newRecord.getId() == listedRecord.getId()) {
										found = true;
										break;
									}
								}
								if (!found)
									mDataArrays.add(newRecord);
							}
						} else {
							mDataArrays.addAll(list.getMeetRecordlist());
						}

						lastid = list.getPageSize();
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(mListView.getCount() - 1);
					}
				}
				if (!isDestroyed())
					foreachMeetRecord();
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// The sleep is inside the try, so an interruption is caught by the general
					// Exception branch and reported as a failure; the poll chain still continues.
					sleep(3000);
					MeetRecordList list = appContext.getMeetRecordList(lastid,
							meetingid, true);
					msg.what = 1;
					msg.obj = list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.arg2 = 3;
				handler.sendMessage(msg);
			}

		}.start();
	}

	public void head_chat_face(View view) {

	}

	/**
	 * Works only when an activity handles ACTION_INPUT. The extras pass recognizer parameters and
	 * button labels, and the text comes back in onActivityResult under REQUEST_CODE_CONTENT.
	 */
	public void click_Content_Voice(View view) {
		if (isActionSupport(this)) {
			Intent intent = new Intent();
			intent.setAction(ACTION_INPUT);
			intent.putExtra("params", "asr_ptt=1");
			intent.putExtra("vad_eos", "10000");
			intent.putExtra("vad_bos", "2000");

			intent.putExtra(TITLE_DONE, "确定");
			intent.putExtra(TITLE_CANCEL, "取消");
			startActivityForResult(intent, REQUEST_CODE_CONTENT);
		} else {
			showToast("请先安装讯飞语音+(1.0.1011以上版本)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent mIntent) {
		// Only RESULT_OK is handled, and REQUEST_CODE_TITLE does nothing. For content, the first
		// recognition result is inserted at the cursor, so the result list must be non-empty.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_TITLE:

				break;
			case REQUEST_CODE_CONTENT:
				ArrayList<String> results = mIntent
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String res = results.get(0);
				int cursorindex = mEditTextContent.getSelectionStart();
				Editable editable = mEditTextContent.getText();
				editable.insert(cursorindex, res);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 检测语音服务是否安装（讯飞语音服务必须安装后才能使用此功能）
	 */
	private boolean checkSpeechServiceInstall() {
		// A linear scan over all installed packages for an exact package-name match.
		String sPackageName = "com.iflytek.speechcloud";
		boolean isServiceInstalled = false;

		List<PackageInfo> packageInfos = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo packageInfo = packageInfos.get(i);
			if (packageInfo.packageName.equals(sPackageName)) {
				isServiceInstalled = true;
				break;
			}
		}

		return isServiceInstalled;
	}

	/**
	 * 语音识别初始化
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(ISpeechModule module, int code) {
			// Only logs the init code; the recognizer is used without checking it.
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * True when at least one activity in the default category resolves ACTION_INPUT.
	 */
	public boolean isActionSupport(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(ACTION_INPUT);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After super.onDestroy, isDestroyed reports true, so the poll chain stops at its next
		// reply, although a thread may still be sleeping.
		mIat.destory();
	}
}
