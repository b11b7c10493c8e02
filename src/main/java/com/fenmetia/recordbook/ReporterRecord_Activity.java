/*
 * Records spoken dictation through a speech recognizer, shows the recognized text in a read-only
 * editor, splits it into timed segments, and on stop saves a local record and returns it to the
 * caller as the activity result. onCreate reads the category extras, prepares the temp voice
 * directory and creates the recognizer. The record button starts listening into a numbered pcm
 * file, and each final result starts a new session on the next file until saving begins. A Handler
 * ticks mRecordTime once a second and redraws an 11-bar VU meter every 100 ms. Stop, reaching
 * mMaxRecordTime, finish or onDestroy all lead to saveSample, which needs non-empty text and at
 * least mMinRecordTime seconds before finishSample stores the record and sets the result.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.speech.SpeechUtility;
import com.fenmetia.app.AppContext;
import com.fenmetia.app.bean.ReporterJson;
import com.fenmetia.app.dao.ReporterDao;
import com.fenmetia.app.widget.Recorder;
import com.fenmetia.common.FileUtils;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;
import com.fenmetia.model.LocalReporter;
import com.fenmetia.util.JSONHelper;
import com.fenmetia.util.JsonParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Only the record and stop buttons act in onClick; play and pause get the listener but fall
 * through to the default case.
 */
public class ReporterRecord_Activity extends BaseActivity implements View.OnClickListener {

	private static String TAG = "ReporterRecordActivity";
	private static final int REQUEST_CODE_SEARCH = 1099;
	private ImageView mHeadBack;
	private TextView mRecordingTimeText;
	private ImageButton mRecordButton;
	private ImageButton mStopButton;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private TextView mRecordTitle;
	private Recorder mRecorder;
	private TextView mMessageTextView;
	/**
	 * Peak-hold bar index for the VU meter; it drops by one per meter tick while the volume stays
	 * below it.
	 */
	private int mPreviousVUMax;
	private LinearLayout mTimerLayout;
	private LinearLayout mVUMeterLayout;
	/**
	 * Set once recording starts; together with mRecordTime it decides whether finish and onDestroy
	 * still need to save.
	 */
	private Boolean mIsSave = false;
	/**
	 * Set once a save has been triggered from stop, timeout or finish, so onDestroy does not save
	 * a second time.
	 */
	private Boolean mUpdate = false;
	/**
	 * Halts the timer and VU runnables on their next run without removing them from the Handler.
	 */
	private boolean mStopUiUpdate;
	/**
	 * Path of the segment file the recognizer is currently writing; the last one becomes
	 * mfinishFile when saving.
	 */
	private String sampleFileName;
	/**
	 * Number for the next segment file; it is incremented after each session starts, giving
	 * record001.pcm, record002.pcm and so on.
	 */
	private int mSegmentIndex;
	private File sampleDir;
	private ReporterJson reporterJson;
	private AppContext appContext;
	/**
	 * Count of segments in mReporterList, which is also the index given to the next segment.
	 */
	private int mIndex;
	/**
	 * Begin and end of the current segment, holding mRecordTime values, which the timer counts in
	 * seconds.
	 */
	private int mbgMs;
	private int medMs;
	/**
	 * Last volume reported by the recognizer; the VU meter reads it on every tick.
	 */
	private int maxAmplitude;
	private int mRecordTime;
	/**
	 * Non-zero after a network loss or recognizer error; while set, the timer stays at this value
	 * instead of counting on.
	 */
	private int mErrorTime;
	private ArrayList<ReporterJson> mReporterList;
	private SpeechRecognizer mIat;
	/**
	 * 配置文件
	 */
	private SharedPreferences mSharedPreferences;

	private EditText editor;
	/**
	 * 最大录音时间
	 */
	private int mMaxRecordTime = 600;
	/**
	 * 用户名
	 */
	private String username;
	private String truename;
	/**
	 * 一级领域
	 */
	public int cateid = 0;
	/**
	 * 一级领域标题
	 */
	public String catetitle = "";
	/**
	 * 更新操作
	 */
	private final Handler mHandler = new Handler();
	/**
	 * 文件路径
	 */
	private String mfinishFile;
	/**
	 * 记录录音
	 */
	private String mRecordPath;

	private String mFileName;
	/**
	 * 是否结束
	 */
	private boolean isFinish = false;
	/**
	 * 录音至少时间5秒才能保存
	 */
	private int mMinRecordTime = 5;
	/**
	 * 输入语音的action
	 */
	private static final String ACTION_INPUT = "com.iflytek.speech.action.voiceinput";
	/**
	 * The timer format from resource, filled with minute and second.
	 */
	private String mTimerFormat;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reporterrecord);
		appContext = (AppContext) getApplication();
		username = appContext.getUserName();
		truename = appContext.getTrueName();
		// 解析原文段落
		reporterJson = new ReporterJson();
		mIndex = 0;
		mbgMs = 0;
		medMs = 0;
		mReporterList = new ArrayList<ReporterJson>();
		maxAmplitude = 0;
		mRecordTime = 0;
		mErrorTime = 0;
		// getInt falls back to 0 when cateId is absent, but getExtras itself returns null if the
		// launching intent has no extras.
		Bundle extras = getIntent().getExtras();
		cateid = extras.getInt("cateId");
		catetitle = extras.getString("cateTitle");
		catetitle = !StringUtils.isEmpty(catetitle) ? catetitle
				: getString(R.string.mainPageReJi);
		// 标题设置
		mRecordTitle = findViewById(R.id.main_head_title);
		mRecordTitle.setText(catetitle);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));
		mRecorder = new Recorder(this);
		// 录音文件序号
		mSegmentIndex = 1;
		// 初始化
		sampleDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/fenmetia/voice/temp");
		if (!sampleDir.exists()) {
			sampleDir.mkdirs();
		}
		// 应用appid
		SpeechUtility.getUtility(this).setAppid("YOUR_IFLYTEK_APPID");
		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mIat = new SpeechRecognizer(ReporterRecord_Activity.this, mInitListener);
		// These preferences feed setParam with language, endpoint and punctuation settings.
		mSharedPreferences = getSharedPreferences("com.iflytek.setting",
				Context.MODE_PRIVATE);
		loadGui();
	}

	private void loadGui() {
		//Get the edit_view
		editor = findViewById(R.id.iat_text);
		// Disabled so the text changes only through appended recognition results.
		editor.setEnabled(false);
		editor.clearFocus();
		// Get the UI views
		mRecordingTimeText = findViewById(R.id.text_recording_time);
		mVUMeterLayout = findViewById(R.id.vumeter_layout);
		mMessageTextView = this.findViewById(R.id.tv_message);
		mRecordButton = findViewById(R.id.recordButton);
		mStopButton = findViewById(R.id.stopButton);
		mPlayButton = findViewById(R.id.playButton);
		mPauseButton = findViewById(R.id.pauseButton);
		// Bind the actions
		mRecordButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);
		mPlayButton.setOnClickListener(this);
		mPauseButton.setOnClickListener(this);
		mTimerFormat = getResources().getString(R.string.timer_format);
	}

	/**
	 * After either action the timer text and buttons are refreshed; after a record click the state
	 * is RECORDING, so updateTimerView also starts the one-second tick.
	 */
	public void onClick(View button) {
		switch (button.getId()) {
		// 按住开始录音
		case R.id.recordButton:
			startRecording();
			break;
		// 停止录音
		case R.id.stopButton:
			// Timer ticks are stopped first so a pending tick cannot also hit the timeout save;
			// mUpdate keeps onDestroy from saving again.
			mStopUiUpdate = true;
			mRecorder.setState(Recorder.PLAYING_PAUSED_STATE);
			mUpdate = true;
			saveSample(false);
			break;
		default:
			break;
		}
		updateTimerView();
		updateUi();
	}

	@Override protected void onResume() {
		super.onResume();
		mStopUiUpdate = false;
		updateUi();
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onStop() {
		super.onStop();
	}

	/**
	 * Zero-pads to three digits: 7 gives "007", 42 gives "042", 123 stays "123"; 1000 and above
	 * keep all their digits.
	 */
	private String getNumFileName(int i) {
		String str = i + "";
		if (i < 10) {
			str = "00" + i;
		} else if (i < 100) {
			str = "0" + i;
		} else {
			str = i + "";
		}
		return str;
	}

	private void startRecording() {
		// Segment files from an earlier session are removed before the first new one is written.
		FileUtils.clearFileWithPath(sampleDir.getAbsolutePath());
		// Stop stays disabled until the timer tick reaches mMinRecordTime and enables it.
		mStopButton.setEnabled(false);
		showTip(mMinRecordTime + "秒后可停止!", false);
		mIsSave = true;

		// With mSegmentIndex at 1 this is .../temp/record001.pcm; setParam must run before
		// startListening so the session writes there.
		sampleFileName = sampleDir.getAbsolutePath() + "/record"
				+ getNumFileName(mSegmentIndex) + ".pcm";
		//设置参数
		setParam(sampleFileName);
		//开始听写
		mIat.startListening(mRecognizerListener);
		mSegmentIndex++;
		mRecorder.setState(Recorder.RECORDING_STATE);
	}

	/**
	 * Shows exactly one control for the recorder state; in idle or paused it shows record when
	 * mRecorder.sampleLength() is zero and play otherwise.
	 */
	private void updateUi() {
		switch (mRecorder.state()) {
		case Recorder.IDLE_STATE:
		case Recorder.PLAYING_PAUSED_STATE:
			if (mRecorder.sampleLength() == 0) {
				mRecordButton.setVisibility(View.VISIBLE);
				mStopButton.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.GONE);
				mPauseButton.setVisibility(View.GONE);
				mRecordButton.requestFocus();
			} else {
				mRecordButton.setVisibility(View.GONE);
				mStopButton.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.VISIBLE);
				mPauseButton.setVisibility(View.GONE);
				mPauseButton.requestFocus();
			}
			break;
		case Recorder.RECORDING_STATE:
			mRecordButton.setVisibility(View.GONE);
			mStopButton.setVisibility(View.VISIBLE);
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.GONE);
			mStopButton.requestFocus();
			// Reset previous VU max.
			mPreviousVUMax = 0;
			break;
		case Recorder.PLAYING_STATE:
			mRecordButton.setVisibility(View.GONE);
			mStopButton.setVisibility(View.GONE);
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.VISIBLE);
			mPauseButton.requestFocus();
			break;
		default:
			break;
		}
		// Update the VU meter.
		updateVUMeterView();
	}

	/**
	 * Callback for recorder state changes; it only redraws the buttons and the meter.
	 */
	public void onStateChanged(int state) {
		updateUi();
	}

	/**
	 * Formats the seconds count as minutes and seconds, e.g. 125 gives 2 and 5 in mTimerFormat,
	 * then reposts mUpdateTimer one second later only while recording or playing, so each tick
	 * schedules the next.
	 */
	private void updateTimerView() {
		boolean isRecordingOrPlaying = ((mRecorder.state() == Recorder.RECORDING_STATE) || (mRecorder
				.state() == Recorder.PLAYING_STATE));
		long time = mRecordTime;
		String timeStr = String.format(mTimerFormat, time / 60, time % 60);
		mRecordingTimeText.setText(timeStr);
		if (isRecordingOrPlaying) {
			mHandler.postDelayed(mUpdateTimer, 1000);
		}
	}

	private Runnable mUpdateTimer = new Runnable() {
		public void run() {
			// 未停止时每秒计时
			if (!mStopUiUpdate) {
				// While mErrorTime is set the count is pinned to the value saved at the failure,
				// so offline or failed time does not add up.
				if (mErrorTime == 0) {
					mRecordTime++;
				} else
					mRecordTime = mErrorTime;
				updateTimerView();
				// At mMaxRecordTime (600 ticks) recognition is cancelled and the save runs with
				// the timeout flag set to true.
				if (mRecordTime >= mMaxRecordTime) {
					mStopUiUpdate = true;
					mIat.cancel(mRecognizerListener);
					mRecorder.setState(Recorder.PLAYING_PAUSED_STATE);
					mUpdate = true;
					saveSample(true);
				}
				// 到达最短录音时间后允许停止
				if (mRecordTime == mMinRecordTime) {
					mStopButton.setEnabled(true);
					showTip("", true);
				}
			}
		}
	};

	@Override protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Takes the first text from a voice input activity result, and only when it returned
		// RESULT_OK.
		if (requestCode == REQUEST_CODE_SEARCH && resultCode == RESULT_OK) {
			String edit_results = data.getStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS).get(0);
			editor.append(edit_results);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Saves when destroyed mid-recording without finish, but only if nothing has been saved yet
		// (mUpdate), a recording was started (mIsSave) and it reached the minimum length.
		if (!mUpdate && mIsSave && mRecordTime >= mMinRecordTime) {
			saveSample(false);
		}
		//停止识别
		mIat.cancel(mRecognizerListener);
		mIat.destory();
		mHandler.removeCallbacks(mUpdateTimer);
		mHandler.removeCallbacks(mUpdateVUMeter);
	}

	@Override public void finish() {
		// Leaving mid-recording saves first, so the result is set before finish hands it to the
		// caller; saveSample then finishes again.
		if (!isFinish && mIsSave && mRecordTime >= mMinRecordTime) {
			mUpdate = true;
			saveSample(false);
			return;
		}
		super.finish();
	}

	/**
	 * True when at least one activity resolves ACTION_INPUT with the default category.
	 */
	public boolean isActionSupport(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(ACTION_INPUT);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		}
		return false;
	}

	private InitListener mInitListener = new InitListener() {

		@Override public void onInit(ISpeechModule module, int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
		}
	};

	/**
	 * 参数设置
	 * @param filepath 录音文件保存路径
	 */
	public void setParam(String filepath) {
		// 清空参数
		mIat.setParameter("params", null);
		// 设置语言
		String language = mSharedPreferences.getString("iat_language_preference",
				"mandarin");
		if (language.equals("en_us")) {
			// 设置语言
			mIat.setParameter("language", "en_us");
		} else {
			// 设置语言
			mIat.setParameter("language", "zh_cn");
			// 设置语言区域
			mIat.setParameter("accent", language);
		}
		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos", mSharedPreferences.getString(
				"iat_vadbos_preference", "40000"));
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
		mIat.setParameter("vad_eos", mSharedPreferences.getString(
				"iat_vadeos_preference", "2000"));
		// 设置标点符号设置：1为需要标点符号，0为不需要标点符号
		mIat.setParameter("asr_ptt", mSharedPreferences.getString(
				"iat_punc_preference", "1"));
		// 设置音频保存路径
		mIat.setParameter("params", "asr_audio_path=" + filepath);
	}

	private RecognizerListener mRecognizerListener = new RecognizerListener.Stub() {

		@Override public void onBeginOfSpeech() throws RemoteException {

		}

		@Override public void onEndOfSpeech() throws RemoteException {
		}

		@Override public void onVolumeChanged(int volume)
				throws RemoteException {
			//监测网络
			if (!appContext.isNetworkConnected()) {
				showTip("网络不通无法转写!", false);
				mErrorTime = mRecordTime;
			} else {
				mErrorTime = 0;
				maxAmplitude = volume;
			}
		}

		@Override public void onResult(final RecognizerResult result,
				final boolean isLast) throws RemoteException {
			// Posted to the UI thread because it changes the editor and the segment list.
			ReporterRecord_Activity.this.runOnUiThread(new Runnable() {
				@Override public void run() {
					mErrorTime = 0;
					if (null != result) {
						Log.d(TAG, "recognizer result：" + result.getResultString());
						String iattext = JsonParser.parseIatResult(result
								.getResultString());
						editor.append(iattext);
						// 判断是否是标点符号
						// 如果是标点符号，那么就将上一个json的segment的内容向后加一个长度
						// 在就是一句话的开始
						// 需要新建一个json oject
						boolean ispun = isPunctuation(iattext) && mIndex > 0;
						if (ispun) {
							int lastIndex = mIndex - 1;
							ReporterJson lastReporterJson = mReporterList
									.get(lastIndex);
							lastReporterJson
									.setContent(lastReporterJson.getContent()
											+ iattext.charAt(0));
							// 更新
							mReporterList.set(lastIndex, lastReporterJson);
							String iatContent = iattext.substring(1);
							if (!StringUtils.isEmpty(iatContent)) {
								mbgMs = medMs;
								medMs = mRecordTime;
								reporterJson = new ReporterJson();
								reporterJson.setIndex(mIndex);
								reporterJson.setBgMS(mbgMs);
								reporterJson.setEdMS(medMs);
								reporterJson.setContent(iatContent);
								mIndex++;
								mReporterList.add(reporterJson);
							}
						} else {
							mbgMs = medMs;
							medMs = mRecordTime;
							reporterJson = new ReporterJson();
							reporterJson.setIndex(mIndex);
							reporterJson.setBgMS(mbgMs);
							reporterJson.setEdMS(medMs);
							reporterJson.setContent(iattext);
							mIndex++;
							mReporterList.add(reporterJson);
						}
					} else {
						Log.d(TAG, "recognizer result : null");
						showTip("无识别结果", false);
					}
					// A final result ends this session; unless saving has begun, listening resumes
					// into the next numbered file so dictation runs past each endpoint.
					if (isLast && !isFinish) {
						sampleFileName = sampleDir.getAbsolutePath()
								+ "/record" + getNumFileName(mSegmentIndex) + ".pcm";
						setParam(sampleFileName);
						mIat.startListening(mRecognizerListener);
						mSegmentIndex++;
					}
				}
			});
		}

		// Runs off the UI thread; it freezes the timer and, unless saving has begun, restarts
		// listening on the next file. showTip posts its own UI update.
		@Override public void onError(int errorCode) throws RemoteException {
			mErrorTime = mRecordTime;
			if (!isFinish) {
				sampleFileName = sampleDir.getAbsolutePath() + "/record"
						+ getNumFileName(mSegmentIndex) + ".pcm";
				mSegmentIndex++;
				//设置参数
				setParam(sampleFileName);
				//开始听写
				mIat.startListening(mRecognizerListener);
			}
			showTip("无识别结果", false);
		}

	};

	/**
	 * 判断字符是否是标点符号，讯飞语音返回，8个
	 * ","(逗号)、"."(句号)、"?"(问号)、"，"、"。"、"？"、"!"、"！"。
	 * 
	 * @param input 识别结果
	 * @return 是否以标点符号开头
	 */
	private boolean isPunctuation(String input) {
		// Checks only the first character against the eight marks; an empty string gives false.
		boolean startsWithPun = false;
		String pun[] = { ",", ".", "?", "，", "。", "？", "!", "！" };
		for (int i = 0; i < pun.length; i++) {
			if (input.startsWith(pun[i])) {
				startsWithPun = true;
				break;
			}
		}
		return startsWithPun;
	}

	private void showTip(final String str, final boolean isSuccess) {
		// Posts to the UI thread so recognizer callbacks can call it; black text marks success and
		// red marks a warning.
		ReporterRecord_Activity.this.runOnUiThread(new Runnable() {
			@Override public void run() {
				int intColor;
				if (isSuccess) {
					intColor = ReporterRecord_Activity.this.getResources()
							.getColor(R.color.black);
					mMessageTextView.setTextColor(intColor);
					mMessageTextView.setText(str);
				} else {
					intColor = ReporterRecord_Activity.this.getResources()
							.getColor(R.color.red);
					mMessageTextView.setTextColor(intColor);
					mMessageTextView.setText(str);
				}
			}
		});
	}

	/**
	 * Updates the VU meter layout.
	 */

	private void updateVUMeterView() {
		// One entry per bar. Example: volume 7 gives vuSize 3 with the peak at 6, so the peak
		// drops to 5 and bars 0 to 3 plus bar 5 are lit; volume 30 gives 15, capped to 10.
		boolean[] showVUArray = new boolean[11];
		//显示VU
		if (mVUMeterLayout.getVisibility() == View.VISIBLE
				&& mRecorder.state() == Recorder.RECORDING_STATE) {
			//Update current VU
			// Volume is halved and capped to an index from 0 to 10 for the 11 bars.
			int vuSize = maxAmplitude / 2;
			if (vuSize >= 11) {
				vuSize = 10;
			}
			if (vuSize >= mPreviousVUMax) {
				mPreviousVUMax = vuSize;
			} else if (mPreviousVUMax > 0) {
				mPreviousVUMax--;
			}
			for (int i = 0; i < 11; i++) {
				if (i <= vuSize) {
					showVUArray[i] = true;
				} else if (i == mPreviousVUMax) {
					showVUArray[i] = true;
				} else {
					showVUArray[i] = false;
				}
			}
			//Update the next wave.
			mHandler.postDelayed(mUpdateVUMeter, 100);
		} else if (mVUMeterLayout.getVisibility() == View.VISIBLE) {
			// Visible but not recording: every bar is dark and the peak resets.
			mPreviousVUMax = 0;
			for (int i = 0; i < showVUArray.length; i++) {
				showVUArray[i] = false;
			}
		}
		if (mVUMeterLayout.getVisibility() == View.VISIBLE) {
			// All 11 image views are rebuilt on each call instead of updated in place.
			mVUMeterLayout.removeAllViews();
			for (boolean showVU : showVUArray) {
				ImageView imageView = new ImageView(this);
				imageView.setBackgroundResource(R.drawable.background_vumeter);
				if (showVU) {
					imageView.setImageResource(R.drawable.icon_vumeter);
				}
				imageView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				mVUMeterLayout.addView(imageView);
			}
		}
	}

	private Runnable mUpdateVUMeter = new Runnable() {
		public void run() {
			if (!mStopUiUpdate) {
				updateVUMeterView();
			}
		}
	};

	/**
	 * Save the transcription if it is valid, then finish the activity.
	 */
	private void saveSample(boolean isTimeOutSave) {
		isFinish = true;
		//内容
		String recordcontent = editor.getText().toString();
		if (StringUtils.isEmpty(recordcontent)) {
			showToast("转写异常或没有说话，无法保存！");
			finish();
			return;
		}
		if (mRecordTime >= mMinRecordTime) {
			//停止听写
			mIat.stopListening(mRecognizerListener);
			mfinishFile = sampleFileName;
			finishSample(isTimeOutSave);
		} else {
			showToast("录音时间太短!");
			finish();
		}
	}

	@SuppressLint("SimpleDateFormat") private void finishSample(
			boolean isTimeOutSave) {
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat formatters = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat formatter1 = new SimpleDateFormat("MM月dd日");
		// The stored voice name is the yyyyMMddHHmmss timestamp plus .pcm, placed in the parent of
		// the temp directory; this method moves no file and only passes newpath and finishFile in
		// the result.
		String newFileName = formatters.format(curDate) + ".pcm";
		String newPath = sampleDir.getParent() + "/" + newFileName;
		//内容
		String recordcontent = editor.getText().toString();
		//json
		String json = JSONHelper.toJSON(mReporterList);
		String currentDate = formatter.format(curDate);
		String currentDate1 = formatter1.format(curDate);
		String title;
		if (!StringUtils.isEmpty(recordcontent)) {
			title = StringUtils.cutString(recordcontent, 20);
		} else {
			title = currentDate1 + catetitle;
		}
		// 插入本地
		LocalReporter localReporter = new LocalReporter();
		localReporter.setReporterType(cateid);
		localReporter.setCreateUserName(username);
		localReporter.setCreateTrueName(truename);
		localReporter.setReporterContent(recordcontent);
		localReporter.setReporterContentJson(json);
		localReporter.setCreateDateTime(currentDate);
		localReporter.setUpdateDateTime(currentDate);
		localReporter.setReporterVoice(newFileName);
		localReporter.setReporterVoiceLength(mRecordTime);
		localReporter.setReporterTitle(title);
		// Opens the database for writing, inserts and closes; the insert result, cast to int, is
		// returned to the caller as mID.
		ReporterDao reporterDao = new ReporterDao(this);
		reporterDao.startWritableDatabase(false);
		int mID = (int) reporterDao.insert(localReporter);
		reporterDao.closeDatabase(false);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("content", recordcontent + "");
		bundle.putString("finishFile", mfinishFile);
		bundle.putString("json", json);
		bundle.putString("newpath", newPath);
		bundle.putString("newFileName", newFileName);
		bundle.putInt("recordtime", mRecordTime);
		bundle.putInt("mID", mID);
		bundle.putInt("cateid", cateid);
		bundle.putBoolean("timeout", isTimeOutSave);
		bundle.putBoolean("success", true);
		Intent intent = new Intent(ReporterRecord_Activity.this,
				Reporter_Activity.class);
		intent.putExtras(bundle);
		// The result must be set before finish so the caller receives these extras; this finish
		// call reaches super.finish because isFinish is already true.
		setResult(RESULT_OK, intent);
		finish();
	}
}
