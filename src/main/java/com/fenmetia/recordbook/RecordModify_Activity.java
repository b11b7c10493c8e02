/*
 * An activity that edits the text of one record, offers voice dictation through one of two speech
 * engines and posts the record to the server. onCreate reads cateId, recordid and cateTitle from
 * the intent extras; when recordid is positive, a worker thread fetches the stored content and a
 * main-thread handler fills the editor. Publishing renames the recorder's wav file, builds the
 * upload parameters and runs UploadRecord on a worker thread, and a handler reads the JSON reply.
 * isIfly picks the engine: either an external voice-input activity whose result is inserted at the
 * cursor, or a USCRecognizer whose callbacks append text and move asrStatus. Worker threads never
 * touch views; each posts a Message whose what is 1 with a reply string or -1 with an
 * AppException.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.gardario.common.USCError;
import cn.gardario.pro.USCRecognizer;
import cn.gardario.pro.USCRecognizerListener;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.speech.SpeechUtility;
import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;
import com.fenmetia.util.ApkInstaller;
import com.fenmetia.util.JsonParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The anonymous handlers and Myhandler are inner classes that hold the activity, which is the lint
 * warning suppressed here.
 */
@SuppressLint("HandlerLeak")
public class RecordModify_Activity extends BaseActivity implements View.OnClickListener{

	private AppContext appContext;

	private ImageView mHeadBack;
	private TextView mHeadTitle;
	private EditText mRecordContent;
	private ImageButton mRecord_publish;
	private InputMethodManager imm;
	private Handler mHandler;
	protected static final String TAG = RecordModify_Activity.class.getSimpleName();

	/**
	 * Filled from the intent extras in onCreate; a recordid of 0 loads nothing and is sent to the
	 * server as the string "0".
	 */
	public int cateid = 0;
	public int recordid = 0;
	public String catetitle = "";

	private  Dialog mLoadDialog;
	/**
	 * Holds the last renamed recording and stays set across publishes, so it is attached again
	 * even when no new recording exists.
	 */
	private File mVoiceFile;
	private SpeechRecognizer mIat;
	private USCRecognizer mRecognizer;

	/**
	 * Read once in onCreate; it decides which engine is set up and which branch startVoice,
	 * stopVoice, updateUI and onDestroy take.
	 */
	private boolean isIfly = false;

	private ProgressBar mVolume;
	private ImageButton mRecordButton;
	private ImageButton mStopButton;
	private View mStatusLayout;

	/**
	 * Only the USC path uses this; startVoice starts that recognizer only from idle, and the
	 * listener callbacks move the value.
	 */
	private AsrStatus asrStatus = AsrStatus.idle;

	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(ISpeechModule module, int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
		}
	};

	/**
	 * Callbacks for the iflytek SpeechRecognizer; onResult switches to the UI thread before
	 * touching the editor, and onDestroy passes this listener to mIat.cancel.
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener.Stub() {
		
		@Override
		public void onVolumeChanged(int volume) throws RemoteException {
			showToast("onVolumeChanged：" + volume);
		}
		
		@Override
		public void onResult(final RecognizerResult result, boolean isLast) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result != null) {
						Log.d(TAG, "recognizer result：" + result.getResultString());
						// The JSON result is reduced to plain text and appended at the end of the
						// editor, not at the cursor: "abc" plus "def" gives "abcdef".
						String iattext = JsonParser.parseIatResult(result.getResultString());
						EditText editor= findViewById(R.id.txt_content);
				        String text = editor.getText().toString() + iattext;
				        editor.setText(text);
					} else {
						Log.d(TAG, "recognizer result : null");
						showToast("无识别结果");
					}
				}
			});
		}
		
		@Override
		public void onError(int errorCode) throws RemoteException {
			showToast("onError Code：" + errorCode);
		}
		
		@Override
		public void onEndOfSpeech() throws RemoteException {
			showToast("onEndOfSpeech");
			
		}
		
		@Override
		public void onBeginOfSpeech() throws RemoteException {
			showToast("onBeginOfSpeech");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordmodify);
		
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		isIfly  = appContext.isIflyVoice();

		Bundle bData=getIntent().getExtras();
	    // Bundle.getInt returns 0 for a missing key, so an intent without recordid behaves as a
	    // new record.
	    cateid = bData.getInt("cateId");
	    recordid = bData.getInt("recordid");
	    catetitle = bData.getString("cateTitle");
	    
        mHeadTitle = findViewById(R.id.RecordModify_Activity_title);       
        mHeadTitle.setText(catetitle);
        mHeadBack = findViewById(R.id.head_back);
        mHeadBack.setOnClickListener(UIHelper.finish(this));
        
		// Starts as Myhandler so that the install prompt's message 0 reaches the install logic.
		mHandler = new Myhandler();
        mRecordContent = findViewById(R.id.txt_content);
        mRecord_publish = findViewById(R.id.record_publish);

        mRecord_publish.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//隐藏软件盘
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				final String recordcontent = mRecordContent.getText().toString();
								
				//验证信息
				if(StringUtils.isEmpty(recordcontent)){
					// An empty text is refused with a toast, and focus goes back to the editor
					// without any upload.
					showToast(R.string.error_recordcontext);
					mRecordContent.setFocusable(true);
					mRecordContent.requestFocus();
				}else{
					// Disabled so that a second tap cannot start a second upload; only the failure
					// paths enable it again, because success finishes the activity.
					mRecord_publish.setEnabled(false);
					showProgressDialog("加载中...");
					
					SimpleDateFormat formatter      = new SimpleDateFormat   ("yyyy-MM-dd HH:mm:ss"); 
					SimpleDateFormat formatters      = new SimpleDateFormat   ("yyyyMMddHHmmss"); 
					Date            curDate       = new Date();  //系统当前时间 
					// Both formats use the same Date: the dashed form is sent as both create and
					// update time, and the digits-only form names the renamed wav file.
					final String currentDate = formatter.format(curDate);
					
					// The recorder always writes to this fixed path. Renaming it to a timestamped
					// name keeps the next recording from overwriting it; mVoiceFile keeps that name
					// so a publish again after a failed upload still attaches it.
					String voicePath = "/sdcard/fenmetia/wavaudio.wav";
					String newPath = "/sdcard/fenmetia/" + formatters.format(curDate) + ".wav";
					
				    File newFile = new File(newPath);
				    File voiceFile = new File(voicePath);
				    if(voiceFile.exists()){
				    	voiceFile.renameTo(newFile);
				    	mVoiceFile = newFile;
				     }
					
					final Map<String, File> files = new HashMap<String, File>();
					// The file part is added under "file" only when that file still exists; if
					// nothing was ever recorded, only the text parameters are uploaded.
					if(mVoiceFile != null && mVoiceFile.exists()){
						files.put("file", mVoiceFile);	
					}
					
					// All values are strings, ids as decimal text, and the create and update
					// timestamps are the same value.
					final Map<String, Object> params = new HashMap<String, Object>();
					
					params.put("action", "UploadRecord");
					params.put("recordid", String.valueOf(recordid));
					params.put("cateid",String.valueOf(cateid));
					params.put("recordContent", recordcontent);
					params.put("updateDateTime",currentDate);		

					params.put("createUserName", appContext.getUserName());
					params.put("createTrueName", appContext.getTrueName());
					params.put("createDateTime",currentDate);

					// From here on mHandler is this upload handler; the worker below reads the
					// field when it sends its message.
					mHandler = new Handler() {
						public void handleMessage(Message msg) {
							// Success needs a "result" field equal to the string "true"; a missing
							// field throws JSONException and takes the same failure path. A null
							// reply reaches neither branch, so only the progress dialog is
							// removed.
							if (msg.what == 1 &&  (msg.obj != null)) {
								String res = (String)msg.obj;
								 try {
									 JSONTokener jsonParser = new JSONTokener(res);  
									 JSONObject joResult = new JSONObject(jsonParser);
									 if (joResult.getString("result").equals("true")) {
										 Intent intent = new Intent(RecordModify_Activity.this,Record_Activity.class);
										 intent.putExtra("success", true);
										 setResult(RESULT_OK, intent);
										 // The raw reply is handed to AppContext under recordid
										 // before the result is set and the activity finishes.
										 appContext.SetRecordInfo(recordid, res);
										 RecordModify_Activity.this.finish();
									 }else{
										 mRecord_publish.setEnabled(true);
										 showDialog("温馨提示", "操作失败!");
									 }
								} catch (JSONException e) {
									mRecord_publish.setEnabled(true);
									showDialog("温馨提示", "操作失败!");
									e.printStackTrace();
								}
							}else if(msg.obj != null){
								mRecord_publish.setEnabled(true);
								((AppException)msg.obj).makeToast(RecordModify_Activity.this);
							}
							// Runs after every message, whichever branch handled it.
							removeProgressDialog();
						}
					};
					
					// The network call runs off the main thread; only the Message crosses back,
					// with what 1 and the reply, or what -1 and the exception.
					new Thread(){
						public void run() {
							Message msg = new Message();
							try {
								String res = ((AppContext)getApplication()).UploadRecord(params,files);
								msg.what = 1;
								msg.obj = res;
							} catch (AppException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
							}
							mHandler.sendMessage(msg);
						}
					}.start();
				}
			}});
        
        // Only a positive id loads existing content; a new record starts with an empty editor.
        if(recordid >0){
        	showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
			// The worker's message goes to this handler; mHandler stays Myhandler for the install
			// prompt.
			final Handler loadHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1 &&  (msg.obj != null)) {
						String res = (String)msg.obj;
						 try {
							 JSONTokener jsonParser = new JSONTokener(res);  
							 JSONObject joResult = new JSONObject(jsonParser);
							 if (joResult.getString("result").equals("true")) {
								String strRecordContent = joResult.getString("content");
								// The stored content replaces the editor text instead of being
								// added to it.
								mRecordContent.setText(strRecordContent);
							 }else{
								 showDialog("温馨提示", "操作失败!");
							 }
							 removeProgressDialog();
						} catch (JSONException e) {
							e.printStackTrace();
							removeProgressDialog();
						}
					}else if(msg.obj != null){
						((AppException)msg.obj).makeToast(RecordModify_Activity.this);
						removeProgressDialog();
					}
				}
			};
			
			new Thread(){
				public void run() {
					Message msg = new Message();
					try {
						String res = ((AppContext)getApplication()).GetRecordInfo(recordid,true);
						msg.what = 1;
						msg.obj = res;
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
					loadHandler.sendMessage(msg);
				}
			}.start();
        }
        
    	// Views are bound before the recognizer is set up, because the USC callbacks change the
    	// visibility of these buttons.
    	initView();
        if (isIfly) {
			 initIflyRecognizer();
		} else {
			initRecognizer();
		}
	}
	
    /**
     * If the speech service package is missing, the user is asked; confirming shows a loading
     * dialog and sends message 0 to mHandler, where Myhandler opens the download page and then
     * dismisses the dialog. The app id and the SpeechRecognizer are set up right away in either
     * case, without waiting for an install.
     */
    private void initIflyRecognizer(){
		 if(!checkSpeechServiceInstall()){
			showDialog("温馨提示", "检测到您尚未安装语音组件，是否现在安装？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 mLoadDialog = new AlertDialog.Builder(RecordModify_Activity.this).create();
							 mLoadDialog.show();
							 mLoadDialog.setContentView(R.layout.loading_process_dialog_anim);
							 
							 Message msg = new Message();
							 msg.what = 0;
							 mHandler.sendMessage(msg);
						}		
					});
		 }
			
		 SpeechUtility.getUtility(RecordModify_Activity.this).setAppid("YOUR_IFLYTEK_APPID");
		 mIat = new SpeechRecognizer(this, mInitListener);
	}
	
	private void initView(){
		mRecordButton = findViewById(R.id.recordButton);
		mStopButton = findViewById(R.id.stopButton);
		mRecordButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);

		mVolume = findViewById(R.id.volume_progressbar);
		mStatusLayout = findViewById(R.id.status_layout);
	}

	@Override
	public void onClick(View button) {
		// Only the two dictation buttons are routed here; any other id falls through to the UI
		// refresh alone.
		switch (button.getId()) {
		case R.id.recordButton:
			startVoice();	
			break;
		case R.id.stopButton:
			this.stopVoice();
			break;
		}

		// Every button click is followed by refreshing the button visibility from the current
		// asrStatus.
		updateUI();
	}

	/**
	 * Acts only on the USC path and only while recording; the recognizer stop leads to the
	 * onRecordingStop and onEnd callbacks.
	 */
	private void stopVoice(){
		if (!isIfly) {
			if (asrStatus == AsrStatus.recording) {
				// 结束录音并进行识别
				stopRecord();
				asrStatus = AsrStatus.recording;
			}
		} 
	}

	/**
	 * In each state handled here the stop button is shown and the record button hidden; only onEnd
	 * shows the record button again. The status layout is visible only in idle.
	 */
	private void updateUI() {
		if (!isIfly) {
			if (asrStatus == AsrStatus.idle) {
				mRecordButton.setVisibility(View.INVISIBLE);
				mStopButton.setVisibility(View.VISIBLE);
				mStatusLayout.setVisibility(View.VISIBLE);
			} else if (asrStatus == AsrStatus.recording) {
				mRecordButton.setVisibility(View.INVISIBLE);
				mStopButton.setVisibility(View.VISIBLE);
				mStatusLayout.setVisibility(View.GONE);
			} else if (asrStatus == AsrStatus.recognizing) {
				mRecordButton.setVisibility(View.GONE);
				mStopButton.setVisibility(View.VISIBLE);
				mStatusLayout.setVisibility(View.GONE);
			}
		}
	}

	private void startVoice(){
		if (isIfly) {
			// Dictation starts only when some activity resolves ACTION_INPUT; otherwise a toast
			// asks the user to install the voice app.
			if (isActionSupport(this)) {
				Intent intent = new Intent();
				intent.setAction(ACTION_INPUT);
				intent.putExtra("params", "asr_ptt=1"); 
				intent.putExtra("vad_eos", "10000"); 
				intent.putExtra("vad_bos", "2000"); 
				// Putting the "params" key a second time replaces the first value, so the activity
				// receives asr_ptt=1 together with the audio path. That path is the same fixed
				// file that publishing later renames.
				intent.putExtra("params", "asr_ptt=1,asr_audio_path=" + "/sdcard/fenmetia/wavaudio.wav");
				intent.putExtra(TITLE_DONE, "确定");
				intent.putExtra(TITLE_CANCEL, "取消");
				// The transcript comes back in onActivityResult under REQUEST_CODE_CONTENT.
				startActivityForResult(intent,
						REQUEST_CODE_CONTENT);
			} else {
				showToast("请先安装讯飞语音+(1.0.1011以上版本)");
			}
			} else {
				// A tap while recording or recognizing does nothing; engine, language and
				// bandwidth settings are applied again before each start.
				if (asrStatus == AsrStatus.idle) {
					mRecognizer.setBandwidth(100);
					mRecognizer.setEngine("general");
					mRecognizer.setLanguage("chinese");
					mRecognizer.setVADTimeout(30000, 3000);
					mRecognizer.start();
				}
			}
		}

	/**
	 * The listener moves asrStatus from idle to recording on start, to recognizing when recording
	 * stops, and back to idle on end.
	 */
	private void initRecognizer() {
		//设置应用信息
	     mRecognizer = new USCRecognizer(this, "YOUR_USC_APPKEY");
	     //设置监听器
	     mRecognizer.setListener(new USCRecognizerListener() {
			
			@Override
			public void onResult(String result, boolean isLast) {
				 // Each partial result is appended to the end of the text, unlike the iflytek
				 // path, which inserts at the cursor.
				 mRecordContent.append(result);
			}
			
			@Override
			public void onEnd(USCError error) {
				log_v("onEnd");
				// onEnd also sets the buttons directly, because no click follows it to run
				// updateUI.
				asrStatus = AsrStatus.idle;
				mRecordButton.setVisibility(View.VISIBLE);
				mStopButton.setVisibility(View.GONE);
				mStatusLayout.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onVADTimeout() {
				log_v("onVADTimeout");
				// When the VAD timeout fires, the recording is ended just as a tap on the stop
				// button would end it.
				stopRecord();
			}
			
			@Override
			public void onUpdateVolume(int volume) {
				mVolume.setProgress(volume);
			}
			
			@Override
			public void onUploadUserData(USCError error) {
				log_v("onUploadUserData");
				if (error == null) {
					Toast.makeText(RecordModify_Activity.this, R.string.info_upload_success, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(RecordModify_Activity.this, error.toString(), Toast.LENGTH_LONG).show();
				}
				
			}
			
			@Override
			public void onRecognizerStart() {
				log_v("onRecognizerStart");
				asrStatus = AsrStatus.recording;
				
			}
			
			@Override
			public void onRecordingStop(List<byte[]> recordingData) {
				log_v("onRecordingStop");
				asrStatus = AsrStatus.recognizing;
				
			}
			
			@Override
			public void onSpeechStart() {
				log_v("onSpeakStart");
			}
		});
	}
	
	private void log_v(String msg) {
		Log.v("demo", msg);
	}

	/**
	 * Shared by stopVoice and the VAD timeout callback; this only works on the USC path, where
	 * mRecognizer is created.
	 */
	public void stopRecord() {
		mRecognizer.stop();
	}

	private static final int REQUEST_CODE_TITLE = 1098;
	/**
	 * Matched in onActivityResult to recognise the voice-input result.
	 */
	private static final int REQUEST_CODE_CONTENT = 1099;
    private static final String ACTION_INPUT = "com.iflytek.speech.action.voiceinput";
    
    /**     * 取消按钮文本的参数键     */   
    public static final String TITLE_CANCEL = "title_cancel";
    /**     * 确定按钮文本的参数键     */
    public static final String TITLE_DONE = "title_done";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
		// Only a RESULT_OK reply with REQUEST_CODE_CONTENT is handled. The first entry of
		// EXTRA_RESULTS is inserted at the selection start: "ab|c" with the cursor at 2 and result
		// "X" gives "abXc".
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			/*** 请求获取语音输入内容 ***/
			case REQUEST_CODE_CONTENT: {
				ArrayList<String> resultsList = mIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String res = resultsList.get(0);
				// 获取字符指针
				int cursorIndex =  mRecordContent.getSelectionStart();
				// 获取输入框内容
				Editable editable =  mRecordContent.getText();
				// 将语音转写的文本写入缓冲区指定指定位置
				editable.insert(cursorIndex, res);
				break;
			}

			default:
				break;
			}
		}
	}
	
	/**
	 * Message 0 opens the component download page; because processInstall returns true, a message
	 * 1 follows through mHandler and dismisses the loading dialog if one was shown.
	 */
	class Myhandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					String url = SpeechUtility.getUtility(RecordModify_Activity.this).getComponentUrl();
					String assetsApk="SpeechService.apk";
					if (processInstall(RecordModify_Activity.this, url, assetsApk)) {
						Message message=new Message();
						message.what=1;
						mHandler.sendMessage(message);
					}
					break;
				case 1:
					if(mLoadDialog!=null){
						mLoadDialog.dismiss();
					}
					break;	
			}		
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Opens the download page for the component URL and reports true in every case.
	 */
	private boolean processInstall(Context context, String url,String assetsApk) {
		// 直接下载方式
		ApkInstaller.openDownloadWeb(context, url);
		return true;
	}
	
	private boolean checkSpeechServiceInstall() {
		// A linear scan of the installed packages for an exact package-name match; if none
		// matches, the result stays false.
		boolean isInstalled=false;
		//检测语音服务包名
		String serviceName="com.iflytek.speechcloud";
		//检测应用是否已安装
		List<PackageInfo> apps =getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < apps.size(); i++) {
			PackageInfo pinfo = apps.get(i);
			if(pinfo.packageName.equals(serviceName)){
				isInstalled=true;
				break;
			}
		}
		return isInstalled;
	}
	
	/**
	 * 检测是否支持讯飞语音+的版本功能
	 * 
	 * @param context
	 * @return 不支持返回false 支持返回true
	 */
	public boolean isActionSupport(Context context) {
		// True when at least one activity matches the action under the default category.
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(ACTION_INPUT);
		List<ResolveInfo> list = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Dictation states for the USC recognizer only.
	 */
	enum AsrStatus {
		idle, recording, recognizing
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mIat is created only on the iflytek path, so it is released only on that path. On the
		// USC path a recording still running is stopped.
		if (isIfly) {
			// 退出时释放连接
			mIat.cancel(mRecognizerListener);
			mIat.destory();
		}
		// On the USC path a running recording is stopped; on the iflytek path stopVoice does
		// nothing.
		stopVoice();
	}
}
