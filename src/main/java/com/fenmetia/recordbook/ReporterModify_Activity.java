/*
 * Lets the user edit the text of a saved voice record, play back its raw PCM audio, and save the
 * result. onCreate loads the record by id through ReporterDao and parses its JSON segment list
 * into mReporterList. A background thread reads the PCM file and hands the bytes to upHandler,
 * which works out the total seconds and passes the data to AudioPlayer through initPlay. Player
 * state comes back through mPlayHandler, and mUpdateTimer reposts itself once a second to advance
 * the clock and progress bar. Saving writes the edited text to the database, starts an upload on a
 * worker thread, and finishes with RESULT_OK without waiting for that upload.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.bean.ReporterJson;
import com.fenmetia.app.dao.ReporterDao;
import com.fenmetia.audio.track.AudioParam;
import com.fenmetia.audio.track.AudioPlayer;
import com.fenmetia.audio.track.PlayState;
import com.fenmetia.common.FileUtils;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;
import com.fenmetia.model.LocalReporter;
import com.fenmetia.util.JSONHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Receives clicks from the three playback buttons; the share and save buttons go through
 * editOnClickListener instead.
 */
public class ReporterModify_Activity extends BaseActivity implements
		View.OnClickListener {
	protected static final String TAG = "ReporterModify_Activity";
	private AppContext appContext;
	private InputMethodManager imm;
	private ArrayList<ReporterJson> mReporterList;
	private LayoutInflater layoutInflater;
	/**
	 * cateid and reporterid come from the intent extras and are sent unchanged in the upload
	 * parameters.
	 */
	public int cateid = 0;
	public int reporterid = 0;
	/**
	 * Starts as the "cateTitle" extra, is replaced by the record's title once the record loads,
	 * and becomes the share subject.
	 */
	public String catetitle = "";
	/**
	 * When this is "detail", the result intent targets ReporterDetail_Activity; any other value
	 * targets Reporter_Activity.
	 */
	private String active;
	private ImageView btnReporterShare;
	private ImageView btnReporterModify;
	private ImageView mHeadBack;
	/**
	 * 播放控制面板
	 */
	private ImageView mAudioBack;
	private ImageView mAudioPlay;
	private ImageView mAudioForward;
	private ProgressBar mAudioBar;

	/**
	 * 播放进度
	 */
	private TextView mAudioPlayingTime;
	private EditText mReporterContent;
	private ReporterDao reporterDao;
	private LocalReporter localReporter;
	/**
	 * Database key of the record being edited, taken from the "id" extra.
	 */
	private int id;
	/** 录音文件的真实路径 */
	private String mVoicePath;
	/**
	 * 文件数据
	 */
	private byte[] mFileData;
	/**
	 * 播放状态
	 */
	private int mState;
	/**
	 * 播放器
	 */
	private AudioPlayer mAudioPlayer;
	private int mCurrentPosPrev = 0;
	/**
	 * 更新播放时间的格式
	 */
	private String mTimerFormat;
	/**
	 * 异步线程中的句柄
	 */
	private Handler mHandler;
	/**
	 * 语音修改内容
	 */
	private String mSpeakContent = "";
	/**
	 * 当前播放时间（秒）
	 */
	private int mPlayingTime = 0;
	/**
	 * 播放的总时间
	 */
	private int mPlayTotalTime = 0;
	/**
	 * 异步处理通知
	 */
	Handler mPlayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AudioPlayer.STATE_MSG_ID:
				// mState mirrors the player's reported state, and onClick uses it to choose
				// between play and pause.
				mState = (Integer) msg.obj;

				// On a prepare report, the label and bar are set to the full duration and the
				// counter is reset, so the next tick counts from zero.
				if (mAudioPlayer.getPlayState() == PlayState.MPS_PREPARE) {
					mAudioPlay.setImageResource(R.drawable.btn_audio_stop);

					String timeText = String.format(mTimerFormat,
							mPlayTotalTime / 60, mPlayTotalTime % 60);
					mAudioPlayingTime.setText(timeText);
					mAudioBar.setProgress(mPlayTotalTime);
					mPlayingTime = 0;

				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * 线程处理时间同步处理更新
	 */
	private Runnable mUpdateTimer = new Runnable() {

		@Override
		public void run() {

			// mPlayingTime counts whole seconds, and the tick stops the player once it reaches
			// mPlayTotalTime.
			if (mPlayingTime < mPlayTotalTime) {
				if (mAudioPlayer.getPlayState() == PlayState.MPS_PLAYING) {

					// 采样率16K 16bit，每秒的播放字节是32000，除1000下效率高
					int playedLength = mAudioPlayer.getPlayOffset();
					// For example, an offset of 96000 bytes gives 96000/1000 = 96, then /16 = 6,
					// then /2 = 3 seconds.
					int playedTime = playedLength / 1000 / 16 / 2;
					// If the counter has run ahead of the real offset, it is pulled back first and
					// then advanced by one. A counter of 5 at an offset of 3 s shows 4.
					if (mPlayingTime > playedTime) {
						mPlayingTime = playedTime;
					}
					mPlayingTime = mPlayingTime + 1;
					updateTimerView();
				}
			} else {
				// Resetting the offset to 0 makes the next play start from the beginning.
				stop();
				mPlayingTime = 0;
				mAudioPlayer.setPlayOffset(0);
			}

		}
	};

	/**
	 * 更新播放时间显示
	 */
	private void updateTimerView() {
		// The tick is reposted only while playing, so a paused or stopped player ends the loop
		// until onClick calls this again. removeCallbacks keeps at most one pending tick, so
		// repeated clicks cannot stack extra per-second updates.
		if (mAudioPlayer.getPlayState() == PlayState.MPS_PLAYING) {

			String timeText = String.format(mTimerFormat, mPlayingTime / 60,
					mPlayingTime % 60);
			mAudioPlayingTime.setText(timeText);
			mAudioBar.setProgress(mPlayingTime);
			mPlayHandler.removeCallbacks(mUpdateTimer);
			mPlayHandler.postDelayed(mUpdateTimer, 1000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reportermodify);
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mVoicePath = "";
		mState = 0;
		mFileData = null;
		mReporterList = new ArrayList<ReporterJson>();

		mTimerFormat = getResources().getString(R.string.timer_format);
		Bundle bundle = this.getIntent().getExtras();
		id = bundle.getInt("id");
		cateid = bundle.getInt("cateId");
		reporterid = bundle.getInt("reporterid");
		catetitle = bundle.getString("cateTitle");
		active = bundle.getString("active");
		mHeadBack = findViewById(R.id.record_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));

		// 播放模块
		mAudioBack = findViewById(R.id.iv_audio_rwd);
		mAudioBack.setOnClickListener(this);
		mAudioBar = findViewById(R.id.iv_audio_progressbar);
		mAudioPlay = findViewById(R.id.iv_audio_play);
		mAudioPlay.setOnClickListener(this);
		mAudioForward = findViewById(R.id.iv_audio_fwd);
		mAudioForward.setOnClickListener(this);
		mAudioPlayingTime = findViewById(R.id.tv_audio_palying_time);

		btnReporterShare = findViewById(R.id.record_share);
		btnReporterShare.setOnClickListener(editOnClickListener);
		btnReporterModify = findViewById(R.id.reporter_save);
		btnReporterModify.setOnClickListener(editOnClickListener);
		mHandler = new Handler();

		mReporterContent = findViewById(R.id.txt_reportercontent);

		reporterDao = new ReporterDao(this);

		// The database is opened only for this query and is closed again whether or not the record
		// is found.
		reporterDao.startReadableDatabase(false);
		localReporter = reporterDao.queryOne(id);
		if (localReporter != null) {
			String strReporterTitle = localReporter.getReporterTitle();
			mSpeakContent = localReporter.getReporterContent();
			String strReporterContentJson = localReporter
					.getReporterContentJson();
			// If parsing fails, the error is only printed and mReporterList stays empty, which
			// leaves both segment seek buttons with nothing to do.
			if (!StringUtils.isEmpty(strReporterContentJson)) {
				try {
					mReporterList = (ArrayList) JSONHelper.parseCollection(
							strReporterContentJson, ArrayList.class,
							ReporterJson.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			catetitle = strReporterTitle;
			mReporterContent.setText(mSpeakContent);
			// 读出录音文件名
			final String voiceFile = localReporter.getReporterVoice();
			// mVoicePath holds only the directory; the thread appends the file name to it.
			mVoicePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/fenmetia/voice/";
			// The file is read off the main thread. If the record names no voice file, an empty
			// array is sent, which disables the playback buttons. If getPCMData returns null,
			// upHandler ignores the message.
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					byte[] data_pack = new byte[0];
					if (!StringUtils.isEmpty(voiceFile)) {
						data_pack = FileUtils.getPCMData(mVoicePath
								+ voiceFile);
					}
					msg.what = 1;
					msg.obj = data_pack;
					upHandler.sendMessage(msg);
				}
			}.start();

		}
		reporterDao.closeDatabase(false);

		// The player can be created after the thread starts because upHandler runs on the main
		// thread, and it cannot handle the message until onCreate has returned.
		mAudioPlayer = new AudioPlayer(mPlayHandler);
	}

	private View.OnClickListener editOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.record_share:
				shareReporter();
				break;
			case R.id.reporter_save:
				// The keyboard is hidden before saving.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				modifyReporter();
				break;
			default:
				break;
			}
		}
	};

	protected void shareReporter() {
		// Shares whatever is in the editor now, even if it has not been saved.
		mSpeakContent = mReporterContent.getText().toString();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享 “"
				+ catetitle + "”");
		intent.putExtra(Intent.EXTRA_TEXT, "" + mSpeakContent);
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	@SuppressLint("SimpleDateFormat")
	protected void modifyReporter() {
		// Playback is paused so audio does not keep running while the activity finishes.
		pause();
		mSpeakContent = mReporterContent.getText().toString();
		// Empty text is rejected, and focus goes back to the editor so the user can type.
		if (StringUtils.isEmpty(mSpeakContent)) {
			showToast(R.string.error_recordcontext);
			mReporterContent.setFocusable(true);
			mReporterContent.requestFocus();
		} else {
			// The save button is disabled so a second tap cannot save again before finish takes
			// effect.
			btnReporterModify.setEnabled(false);
			localReporter.setReporterContent(mSpeakContent);
			// The segment JSON is written back from mReporterList, which this screen never edits;
			// only the plain text changes.
			localReporter.setReporterContentJson(JSONHelper.toJSON(mReporterList));

			ReporterDao reporterDao = new ReporterDao(this);
			reporterDao.startWritableDatabase(false);
			reporterDao.update(localReporter);
			reporterDao.closeDatabase(false);
			showProgressDialog("保存中...");
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间

			String strCurDateTime = formatter.format(curDate);

			// No entry is ever added to files, so the upload call receives an empty file map.
			final Map<String, File> files = new HashMap<String, File>();
			final Map<String, Object> params = new HashMap<String, Object>();
			// 上传录音信息

			params.put("action", "UploadReporter");
			params.put("reporterid", String.valueOf(reporterid));
			params.put("cateid", String.valueOf(cateid));
			params.put("recordContent", mSpeakContent);
			params.put("updateDateTime", strCurDateTime);
			params.put("createUserName", appContext.getUserName());
			params.put("createTrueName", appContext.getTrueName());
			// The update time and the create time are both set to the same current timestamp.
			params.put("createDateTime", strCurDateTime);
			new Thread() {
				@Override
				public void run() {
					// Upload failures are only printed; by then the caller has already received a
					// success result.
					try {
						((AppContext) getApplication()).UploadRecord(params,
								files);
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			}.start();
			Intent intent;
			if ("detail".equals(active)) {
				intent = new Intent(this, ReporterDetail_Activity.class);
			} else {
				intent = new Intent(this, Reporter_Activity.class);
			}
			// The caller gets the saved text and a success flag through the result intent.
			intent.putExtra("content", mSpeakContent);
			intent.putExtra("success", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public static String unescape(String s) {
		while (true) {
			// Only decimal numeric entities like "&#65;" are decoded. A non-numeric one such as
			// "&#x41;" makes the method return at once, skipping the named replacements below.
			int n = s.indexOf("&#");
			if (n < 0)
				break;
			int m = s.indexOf(";", n + 2);
			if (m < 0)
				break;
			try {
				s = s.substring(0, n) + (char) Integer.parseInt(s.substring(n + 2, m)) + s.substring(m + 1);
			} catch (Exception e) {
				return s;
			}
		}
		// Only &quot;, &gt; and &amp; are replaced by name; any other named entity, such as &lt;,
		// is left as it is.
		s = s.replace("&quot;", "\"");
		s = s.replace("&gt;", ">");
		// "&amp;" is replaced last, so "&amp;gt;" ends as "&gt;" rather than ">". For example,
		// "&#65;&amp;" becomes "A&".
		s = s.replace("&amp;", "&");
		return s;
	}

	final Handler upHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (msg.obj != null) {
					mFileData = (byte[]) msg.obj;
					int fileLength = 0;

					if (mFileData != null) {
						fileLength = mFileData.length;
					}

					// Zero-length data disables all three playback buttons and switches the play
					// icon to its disabled image.
					if (fileLength <= 0) {
						mAudioPlay.setImageResource(R.drawable.btn_audio_disable);
						mAudioPlay.setEnabled(false);
						mAudioBack.setEnabled(false);
						mAudioForward.setEnabled(false);
					}
					// 采样率16K 16bit，每秒的播放字节是32000，除1000下效率高
					mPlayTotalTime = (fileLength / 1000 / 16 / 2);
					String timeText = String.format(mTimerFormat,
							mPlayTotalTime / 60, mPlayTotalTime % 60);
					mAudioPlayingTime.setText(timeText);
					// initPlay still runs for empty data, so the progress bar maximum becomes 0.
					initPlay();
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_audio_rwd:
			AudioBack();
			break;
		case R.id.iv_audio_play:
			// Uninitialised, prepared and paused states all lead to play, and only the playing
			// state leads to pause.
			switch (mState) {
			case PlayState.MPS_UNINIT:
				play();
				break;
			case PlayState.MPS_PREPARE:
				play();
				break;
			case PlayState.MPS_PLAYING:
				// 正在播放状态
				pause();
				break;
			case PlayState.MPS_PAUSE:
				play();
				break;
			default:
				break;
			}
			break;
		case R.id.iv_audio_fwd:
			AudioForward();
			break;
		}

		// After any button press, this restarts the one-second tick if playback is now running.
		updateTimerView();
	}

	/**
	 * Finds the segment that covers the current second and jumps to the start of the next one.
	 * bgMS is used as seconds and multiplied by 32000 bytes per second, so bgMS 12 gives offset
	 * 384000. The segment's stored index is used as its list position, and nothing happens in the
	 * last segment.
	 */
	private void AudioForward() {
		int playedLength = mAudioPlayer.getPlayOffset();
		int curPlayingTime = playedLength / 1000 / 16 / 2;
		ReporterJson reporterJson = getCurReporterJson(curPlayingTime);
		if (reporterJson!=null) {
			int index = reporterJson.getIndex();
			if ((index + 1) < mReporterList.size()) {
				ReporterJson nextJson = mReporterList.get(index + 1);
				int forwardBgMs = nextJson.getBgMS();
				mPlayingTime = forwardBgMs;
				String timeText = String.format(mTimerFormat,
						mPlayingTime / 60, mPlayingTime % 60);
				mAudioPlayingTime.setText(timeText);
				mAudioPlayer.setPlayOffset(forwardBgMs * 32000);
				play();
			}
		}
	}

	/**
	 * Jumps to the start of the previous segment. In the first segment the index is clamped to 0,
	 * so that segment restarts from its own beginning.
	 */
	private void AudioBack() {
		int playedLength = mAudioPlayer.getPlayOffset();
		int curPlayingTime = playedLength / 1000 / 16 / 2;
		ReporterJson reporterJson = getCurReporterJson(curPlayingTime);
		if (reporterJson != null) {
			int index = reporterJson.getIndex();
			int backIndex = index - 1;
			if (backIndex < 0) {
				backIndex = 0;
			}
			ReporterJson backJson = mReporterList.get(backIndex);
			int backBgMs = backJson.getBgMS();
			mPlayingTime = backBgMs;
			String timeText = String.format(mTimerFormat, mPlayingTime / 60,
					mPlayingTime % 60);
			mAudioPlayingTime.setText(timeText);
			mAudioPlayer.setPlayOffset(backBgMs * 32000);
			play();
		}
	}

	/**
	 * 根据时间获取当前的录音信息
	 */
	private ReporterJson getCurReporterJson(int curPlayingTime) {
		ReporterJson reporterJson = null;
		int charCount = 0;
		for (ReporterJson reJson : mReporterList) {
			// bgMS and edMS are compared directly with whole playback seconds.
			int bgMs = reJson.getBgMS();
			int edMs = reJson.getEdMS();
			String content = reJson.getContent();
			charCount += content.length();
			// The start is inclusive and the end exclusive, so a time on a boundary belongs to the
			// later segment. Null means no segment covers the time, and both seek buttons then do
			// nothing. mReporterList stays empty when the stored JSON is empty or fails to parse.
			if (curPlayingTime >= bgMs && curPlayingTime < edMs) {
				reporterJson = reJson;
				break;
			}
		}
		return reporterJson;
	}

	/**
	 * The bar's maximum and progress are both in seconds, matching the mPlayingTime counter.
	 */
	protected void initPlay() {
		mAudioBar.setVisibility(View.VISIBLE);
		mAudioBar.setMax(mPlayTotalTime);
		mAudioBar.setProgress(0);
		mAudioPlayer.setAudioParam(getAudioParam());
		mAudioPlayer.setDataSource(mFileData);
		if (mFileData == null) {
			showToastInThread("文件不存在！");
		}
	}

	/**
	 * prepare runs before every play, including resumes and seeks.
	 */
	public void play() {
		mAudioPlayer.prepare();
		mAudioPlayer.play();
		mAudioPlay.setImageResource(R.drawable.btn_audio_play);
	}

	public void pause() {
		mAudioPlayer.pause();
		mAudioPlay.setImageResource(R.drawable.btn_audio_stop);
	}

	public void stop() {
		mAudioPlayer.stop();
		mAudioPlay.setImageResource(R.drawable.btn_audio_stop);
	}

	/**
	 * The pending tick is removed so that mUpdateTimer cannot run against the released player.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop();
		if(mAudioPlayer!=null){
			mAudioPlayer.release();
		}
		mPlayHandler.removeCallbacks(mUpdateTimer);
		System.gc();
	}

	/**
	 * 操作类设置参数
	 */
	public AudioParam getAudioParam() {
		AudioParam audioParam = new AudioParam();
		audioParam.mFrequency = 16000;
		audioParam.mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		return audioParam;
	}
}
