/*
 * Lets the user write a text record for a category and upload it, with optional voice dictation
 * that adds recognized text to the editor. onCreate reads the category id and title from the
 * launching intent and wires the publish button. It then picks one of two speech paths from the
 * AppContext flag. On the first, an external voice-input activity returns text to
 * onActivityResult. On the second, a USCRecognizer listener appends text directly and drives
 * asrStatus. Publishing runs UploadRecord on a background thread and posts the reply to mHandler,
 * which finishes with RESULT_OK when the JSON "result" is "true" and re-enables the button
 * otherwise.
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
 * Serves as the click listener for the record and stop buttons only; the publish button gets its
 * own anonymous listener in onCreate.
 */
public class RecordPub_Activity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Drives the speech component install flow. Message 0 opens the component's download page and,
	 * because processInstall returns true, always posts message 1, which dismisses the loading
	 * dialog shown by the install prompt.
	 */
	@SuppressLint("HandlerLeak")
	class Myhandler extends Handler {
		public void handleMessage(Message msg) {		
			switch (msg.what) {
			case 0:
				String url = SpeechUtility.getUtility(RecordPub_Activity.this)
						.getComponentUrl();
				String assetsApk = "SpeechService.apk";
				if (processInstall(RecordPub_Activity.this, url, assetsApk)) {
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				}
				break;
			case 1:
				if (null != mLoadDialog) {
					mLoadDialog.dismiss();
				}
				
				break;
			}
			super.handleMessage(msg);
		}
	}

	
	/**
	 * Action of the external voice-input activity; startVoice launches it only after
	 * isActionSupport finds an activity that resolves it.
	 */
	private static final String ACTION_INPUT = "com.iflytek.speech.action.voiceinput";
	private static final int REQUEST_CODE_TITLE = 1098;
	/**
	 * onActivityResult inserts dictated text only for this request code.
	 */
	private static final int REQUEST_CODE_CONTENT = 1099;
	public int cateid = 0;
	/**
	 * Sent as the recordid upload parameter; this class never changes it from 0.
	 */
	public int recordid = 0;
	public String catetitle = "";
	/**
	 * Extra keys carrying the confirm and cancel button labels to the voice-input activity.
	 */
	public static final String TITLE_DONE = "title_done";
	public static final String TITLE_CANCEL = "title_cancel";
	private ImageButton mRecord_publish;
	private EditText mRecordContent;
	private InputMethodManager imm;
	private TextView mHeadTitle;
	private ImageView mHeadBack;
	private AppContext appContext;
	private Handler mHandler;
	private Dialog mLoadDialog;
	private File mVoiceFile;
	protected static final String TAG = "RecordPub_Activity";
	private USCRecognizer mRecognizer;
	private ImageButton mRecordButton;
	private ImageButton mStopButton;	
	private ProgressBar mVolume;
	private View mStatusLayout;
	/**
	 * Set once in onCreate from AppContext.isIflyVoice(); it selects which recognizer is built,
	 * how startVoice dictates, and what onDestroy releases.
	 */
	private boolean isIfly = false;
	private SpeechRecognizer mIat;// 语音识别对象
	/**
	 * USC path state: idle, then recording at onRecognizerStart, recognizing at onRecordingStop,
	 * and back to idle at onEnd.
	 */
	enum AsrStatus {
		idle, recording, recognizing
	}
	private AsrStatus asrStatus = AsrStatus.idle;
	
	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {
		// Only logs the init status code; nothing else waits on it.
		public void onInit(ISpeechModule module, int status) {
			Log.d(TAG, "SpeechRecognizer init() code = " + status);
		}
	};
	
	/**
	 * Passed to mIat.cancel in onDestroy; its status callbacks only toast, and onResult appends
	 * parsed text to the content field.
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener.Stub() {
		
		@Override
		public void onVolumeChanged(int volume) throws RemoteException {
			
			showToast("onVolumeChanged：" + volume);
		}
		
		@Override
		public void onResult(final RecognizerResult result, boolean isLast)
				throws RemoteException {
			
			// These Stub callbacks can arrive on a Binder thread, so the editor is touched only
			// inside runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (null != result) {
						Log.d(TAG, "recognizer result：" + result.getResultString());
						// The parsed text is appended to the editor's current text, e.g. "abc"
						// plus "def" gives "abcdef".
						String text = JsonParser.parseIatResult(result.getResultString());
						
						EditText editor = findViewById(R.id.txt_content);						
						text = editor.getText().toString()+text;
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
			
			showToast("onError Code："	+ errorCode);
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
		setContentView(R.layout.activity_recordpub);
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		isIfly = appContext.isIflyVoice();
		// 接收发送过来的参数
		Bundle bundle = getIntent().getExtras(); // 得到传过来的bundle
		// The launching intent must carry extras; Bundle.getInt gives 0 when "cateId" is absent.
		cateid = bundle.getInt("cateId"); // 读出bundle中的数据
		catetitle = bundle.getString("cateTitle");
		// When StringUtils.isEmpty reports the title empty, the header shows the mainPageReJi
		// string instead.
		catetitle = StringUtils.isEmpty(catetitle) ? getString(R.string.mainPageReJi) : catetitle;

		mHeadTitle = findViewById(R.id.recordpub_activity_title);
		mHeadTitle.setText(catetitle);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));

		// Myhandler serves as mHandler only until the first publish, which replaces it with the
		// upload reply handler.
		mHandler = new Myhandler();

		mRecordContent = findViewById(R.id.txt_content);
		mRecord_publish = findViewById(R.id.record_publish);
		mRecord_publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
				final String recordcontent = mRecordContent
						.getText().toString();
				// Empty content stops the upload and moves focus back to the editor.
				if (StringUtils.isEmpty(recordcontent)) {
					showToast(R.string.error_recordcontext);
					mRecordContent.setFocusable(true);
					mRecordContent.requestFocus();
				} else {
					 // Stays disabled until a reply arrives, so a second tap cannot send a
					 // duplicate upload; each failure branch in the handler enables it again.
					 mRecord_publish.setEnabled(false);
					// Both formats read the same curDate, so the wav file name and the update and
					// create timestamps match to the second.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat formatters = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					Date curDate = new Date();
					/* 取得现在系统时间 */
					final String currentDate = formatter.format(curDate);
					// A recording is renamed with a yyyyMMddHHmmss stamp, which gives a 14-digit
					// .wav name, and kept in mVoiceFile, so a publish again after a failed upload
					// still attaches it. Without one the upload carries text only.
					String voicePath = "/sdcard/fenmetia/wavaudio.wav";
					String newPath = "/sdcard/fenmetia/"+formatters.format(curDate)+".wav";					
					File newFile = new File(newPath);
					File voiceFile = new File(voicePath);					
					// Only a new recording at the fixed path replaces mVoiceFile; otherwise a
					// recording kept from an earlier attempt is reused if it still exists.
					if (voiceFile.exists()) {
						// 将录音文件重命名为以当前时间命名的文件
						voiceFile.renameTo(newFile);
						mVoiceFile = newFile;
					}					
					// Holds at most one entry, keyed "file"; it stays empty when there is no
					// recording.
					final Map<String, File> files = new HashMap<String, File>();
					if (mVoiceFile != null && mVoiceFile.exists()) {
						files.put("file", mVoiceFile);
					}
					final Map<String, Object> params = new HashMap<String, Object>();
					params.put("action", "UploadRecord");
					params.put("recordid", String.valueOf(recordid));
					params.put("cateid", String.valueOf(cateid));
					params.put("recordContent", recordcontent);
					params.put("updateDateTime", currentDate);
					params.put("createUserName",
							appContext.getUserName());
					params.put("createTrueName", appContext.getTrueName());
					params.put("createDateTime", currentDate);
					
					// Built anew on each publish. It reads what 1 with a String as the server
					// reply and what -1 with an AppException as a failure.
					mHandler = new Handler() {
						public void handleMessage(Message msg) {
							if (msg.what == 1 && msg.obj != null) {						
								String res = (String) msg.obj;
								JSONTokener jsonParser;
								JSONObject joResult;
								try {
									jsonParser = new JSONTokener(res); 
									joResult = new JSONObject(jsonParser);
					    			// getString throws JSONException when "result" is missing,
					    			// which leads to the same failure dialog as malformed JSON.
					    			if(joResult.getString("result").equals("true")){
					    				Intent intent = new Intent(RecordPub_Activity.this,Record_Activity.class);
					    				intent.putExtra("success", true);
					    	    	    // The caller receives RESULT_OK with the extra success set
					    	    	    // to true.
					    	    	    RecordPub_Activity.this.setResult(RESULT_OK, intent);// 将结果返回给上一个界面
					    				RecordPub_Activity.this.finish();
					    			}else{
					    				mRecord_publish.setEnabled(true);
					    				showDialog("温馨提示", "操作失败!");
					    			}
								} catch (JSONException e) {
									mRecord_publish.setEnabled(true);
									showDialog("温馨提示", "操作失败!");
									e.printStackTrace();
								}	
								
							} else {
								// Reached for what -1, where obj is the AppException thrown by
								// UploadRecord.
								if (msg.obj != null){
									mRecord_publish.setEnabled(true);
									((AppException) msg.obj).makeToast(RecordPub_Activity.this);
								}
							}
						}
					};					
					// The upload runs off the main thread; mHandler was created on the main
					// thread, so the reply is handled there.
					new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								// UploadRecord returns the raw server reply as a String, and any
								// AppException becomes a what -1 message.
								String res = ((AppContext) getApplication())
										.UploadRecord(params, files);				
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
			}
		});
	
		
		initView();
		
		if(isIfly){
			initIflyRecognizer();
		}else{
			initRecognizer();
		}
	}
	
	private void initIflyRecognizer(){
	// When the speech service package is missing, the user is asked to install it. Confirming
	// shows a loading dialog and posts message 0, starting Myhandler's install flow. The
	// recognizer below is built whatever the answer.
	if (!checkSpeechServiceInstall()) {
		showDialog("温馨提示",
				"检测到您尚未安装语音组件，是否现在安装？",
				new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
					int which) {
				// Dismissed by Myhandler's message 1.
				mLoadDialog = new AlertDialog.Builder(
					RecordPub_Activity.this).create();
				mLoadDialog.show();
				mLoadDialog.setContentView(
					R.layout.loading_process_dialog_anim);

				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);

				}
					});
		}
	
		// The app id is set on SpeechUtility before the SpeechRecognizer is built.
		SpeechUtility.getUtility(this).setAppid("YOUR_IFLYTEK_APPID");		
		mIat = new SpeechRecognizer(this, mInitListener);
	}
	
	private void initView() {
		mRecordButton = findViewById(R.id.recordButton);
		mStopButton = findViewById(R.id.stopButton);
		mRecordButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);
		mVolume = findViewById(R.id.volume_progressbar);
		mStatusLayout = findViewById(R.id.status_layout);
	}	
	
	/**
	 * updateUI runs after either button's action; on the iFly path it changes nothing.
	 */
	@Override
	public void onClick(View button) {
		switch (button.getId()) {
		case R.id.recordButton:
			startVoice();
			break;
		case R.id.stopButton:
			stopVoice();
			break;
		default:
			break;
		}	
		updateUI();
	}	
	private void stopVoice() {
		// Acts only on the USC path while recording; the listener's onEnd later returns asrStatus
		// to idle.
		if (!isIfly && asrStatus == AsrStatus.recording) {
			stopRecord();
			asrStatus = AsrStatus.recording;
		}
	}
	/**
	 * On the USC path only; the listener's onEnd shows the record button again and hides the stop
	 * button and status.
	 */
	private void updateUI() {
		if (!isIfly) {
			if (asrStatus == AsrStatus.idle) {
				mRecordButton.setVisibility(View.GONE);
				mStopButton.setVisibility(View.VISIBLE);
				mStatusLayout.setVisibility(View.VISIBLE);
			} else if (asrStatus == AsrStatus.recording) {
				mRecordButton.setVisibility(View.GONE);
				mStopButton.setVisibility(View.VISIBLE);
				mStatusLayout.setVisibility(View.GONE);
			} else if (asrStatus == AsrStatus.recognizing) {
				mRecordButton.setVisibility(View.GONE);
				mStopButton.setVisibility(View.VISIBLE);
				mStatusLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The iFly path launches the voice-input activity and waits for onActivityResult. The USC path
	 * starts the recognizer only from idle, so taps while recording or recognizing are ignored.
	 */
	private void startVoice() {
		if(isIfly){
			if(isActionSupport(this)){
			
				Intent intent = new Intent();		
				intent.setAction(ACTION_INPUT);		
				intent.putExtra("params", "asr_ptt=1");		
				//设置后端点，如无需设置可以去掉这一行		
				intent.putExtra("vad_eos", "10000");		
				//设置前端点，如无需设置可以去掉这一行		
				intent.putExtra("vad_bos", "2000");
				String param = "asr_ptt=1";		
				//将音频保存到sd卡中，如无需保存可以去掉这一行		
				param +=",asr_audio_path="; 
				param += "/sdcard/fenmetia/wavaudio.wav";	//修改此处的语音文件名为用户所需		
				// This second "params" extra replaces the first. It adds asr_audio_path, the same
				// fixed wav path that publishing later renames and attaches.
				intent.putExtra("params", param);		
				intent.putExtra(TITLE_DONE, "确定");		
				intent.putExtra(TITLE_CANCEL, "取消");				
				startActivityForResult(intent, REQUEST_CODE_CONTENT);	
			}else{
				showToast("请先安装讯飞语音+(1.0.1011以上版本)");	
			}
		}else{
			if (asrStatus == AsrStatus.idle) {
				mRecognizer.setBandwidth(100);
				mRecognizer.setEngine("general");
				mRecognizer.setLanguage("chinese");
				// 设置录音最大时间以及vad尾静音长度
				mRecognizer.setVADTimeout(30000, 3000);
				mRecognizer.start();
			}
		}
	}
	
	/**
	 * The listener appends each result to the editor and moves asrStatus through its states;
	 * onVADTimeout stops recording, and onEnd resets the buttons.
	 */
	private void initRecognizer() {

		mRecognizer = new USCRecognizer(this, "YOUR_USC_APPKEY");

		mRecognizer.setListener(new USCRecognizerListener() {

			@Override
			public void onResult(String result, boolean isLast) {
				mRecordContent.append(result);
			}

			@Override
			public void onEnd(USCError error) {
				log_v("onEnd");			
				// onEnd resets to idle and restores the buttons whether or not error is null.
				asrStatus = AsrStatus.idle;
				mRecordButton.setVisibility(View.VISIBLE);
				mStopButton.setVisibility(View.GONE);
				mStatusLayout.setVisibility(View.GONE);
			}

			@Override
			public void onVADTimeout() {
				log_v("onVADTimeout");
				stopRecord();
			}

			@Override
			public void onUpdateVolume(int volume) {
				mVolume.setProgress(volume);
			}

			@Override
			public void onUploadUserData(USCError error) {
				// if error == null upload success, else upload failed
				log_v("onUploadUserData");
				if (error == null) {
					Toast.makeText(RecordPub_Activity.this, R.string.info_upload_success,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(RecordPub_Activity.this, error.toString(),
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onRecognizerStart() {
				log_v("onRecognizerStart");
				asrStatus = AsrStatus.recording;
				
			}

			@Override
			public void onRecordingStop(List<byte[]> audioData) {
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
	 * Called by stopVoice and by the listener's VAD timeout callback.
	 */
	public void stopRecord() {	
		mRecognizer.stop();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) { 
        // Canceled results are ignored.
        if (resultCode == RESULT_OK) { 
        	switch (requestCode) {	
        	//语音识别返回结果
        	case REQUEST_CODE_CONTENT:
        		ArrayList<String> mResults = mIntent		
        			    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        			 		
        			// Only the first candidate is used, and it is inserted at the cursor rather
        			// than appended; e.g. with the cursor at 3 in "abcdef" the result lands
        			// between "abc" and "def".
        			String res = mResults.get(0);
        			int index =  mRecordContent.getSelectionStart();	
        			Editable content = mRecordContent.getText();		
        			content.insert(index, res);
        		break;
        	default:
        		break;
            }
        } 
    }
	
	/**
	 * Opens the download page for url and returns true at once, so Myhandler always goes on to
	 * message 1.
	 */
	private boolean processInstall(Context context, String url,
			String assetsApk) {
			
		ApkInstaller.openDownloadWeb(context,url);
			
		return true;
	}
	
	/**
	 * Scans every installed package for an exact match of the speech service package name.
	 */
	private boolean checkSpeechServiceInstall() {
		boolean result = false;
		String packageName = "com.iflytek.speechcloud";
		List<PackageInfo>  packages =  getPackageManager().getInstalledPackages(0);
		for(int i=0;i < packages.size();i++) {

			PackageInfo packageInfo = packages.get(i);
			if(packageInfo.packageName.equals(packageName)) {
				result = true;
				break;
			} 
		}
	
		return result;
	}
	
	/**
	 * True when at least one activity matches ACTION_INPUT under MATCH_DEFAULT_ONLY.
	 */
	public boolean isActionSupport(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(ACTION_INPUT);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mIat is only created on the iFly path, so only that path cancels and releases it. On
		// the USC path a recording still running is stopped.
		if(isIfly){
			mIat.cancel(mRecognizerListener);		
			mIat.destory();
		}
		// Runs on both paths; stopVoice does nothing on the iFly path.
		stopVoice();
	}
	
}
