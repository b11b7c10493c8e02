/*
 * Shows one saved report by its local id. onCreate reads the extras, and initData loads the row,
 * shows its text, parses its timed segment list and reads the PCM voice file on a worker thread.
 * upHandler receives those bytes on the main thread, works out the length in whole seconds and
 * hands the data to the AudioPlayer. While audio plays, mUpdateTimer ticks once a second, keeps
 * mPlayingTime in step with the player's byte offset, finds the current segment and posts SHOWHIGH
 * so mPlayHandler scrolls the text. The seek buttons jump between segment start times, and the
 * same screen copies, exports, shares, edits and deletes the report.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.fenmetia.common.AndroidFileUtil;
import com.fenmetia.common.FileUtils;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;
import com.fenmetia.model.LocalReporter;
import com.fenmetia.util.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ReporterDetail_Activity extends BaseActivity implements View.OnClickListener{
	protected static final String TAG = "ReporterDetail_Activity"; 	
	/**
	 * Local database row id from the "id" extra; it is used to load and delete the row and is
	 * passed to the edit screen.
	 */
	private int id;
	/**
	 * reporterid comes from the "reporterid" extra; only a value above zero triggers the remote
	 * delete request.
	 */
	public int cateid = 0,reporterid = 0;
	public String catetitle = "";
	private InputMethodManager imm;	
	private LayoutInflater layoutInflater;
	private TextView mHeadTitle,mReporterContent,mAudioPlayingTime;
	private ImageView mHeadBack,mAudioBack,mAudioPlay,mAudioForward,
		btnReporterShare,btnReporterModify,btnReporterDelete;
	private ProgressBar mAudioBar;
	
	private ReporterDao reporterDao;
	private LocalReporter localReporter;
	private ArrayList<ReporterJson> mReporterList;
	
	private String mVoicePath,mTimerFormat;
	private AppContext appContext;

	protected static final int EDITPLAY = 1099;
	protected static final int SHOWHIGH = 0;
	/**
	 * mPlayingTime and mPlayTotalTime are counted in whole seconds of audio. mState holds the last
	 * state value the player sent in a STATE_MSG_ID message.
	 */
	private int mPlayingTime,mPlayTotalTime,
		mPlayEndTime,curEnd,mState;
	private ProgressDialog progressDialog;
	private AudioPlayer mAudioPlayer;
	
	/**
	 * Raw PCM bytes read on the worker thread and handed over by upHandler; they become the
	 * player's data source.
	 */
	private byte[] mFileData;
	private String mSpeakContent = "";
	
	/**
	 * Last scroll target in pixels, kept so that SHOWHIGH scrolls only when the target line
	 * changes.
	 */
	private int mCurrentPosPrev;
	@SuppressLint("HandlerLeak")
	Handler mPlayHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SHOWHIGH:
				// curEnd is the character count up to the segment last found by
				// getCurReporterJson. It is set there on each timer tick and when seeking forward or back.
				int handEnd = curEnd;
				int contentHeight = mReporterContent.getHeight();
				int contentLineHeight = mReporterContent.getLineHeight();
				int contentLineCount = mReporterContent.getLineCount();
				int contentTotalContent = mSpeakContent.length();
				
				// Characters per row are estimated as text length divided by line count, and the
				// row holding curEnd gives a pixel position. The zero guards avoid division by
				// zero before layout. Example: 600 chars in 20 lines give 30 per row; curEnd 95
				// gives row 95/30 = 3, plus one is 4, and with a line height of 40 that is 160.
				contentLineCount = contentLineCount>0?contentLineCount:1;
				int contentRowCharCount = Math.round(contentTotalContent/contentLineCount);
				contentRowCharCount = contentRowCharCount>0?contentRowCharCount:1;
				int rowCurEnd = Math.round(handEnd/contentRowCharCount);
				rowCurEnd = rowCurEnd + 1;
				int posCurEnd = rowCurEnd*contentLineHeight;
				
				// Scrolling happens only when the text has more lines than fit the view. With
				// height 400 and line height 40, ten lines fit. A target of 160 is above 400, so
				// the view goes back to the top. A target of 640 gives viewPos 240 and scrolls so
				// that line sits at the bottom edge.
				double viewCount = Math.floor(contentHeight/contentLineHeight);
				if (contentLineCount > viewCount && mCurrentPosPrev != posCurEnd) {
					mCurrentPosPrev = posCurEnd;
					int viewPos = posCurEnd - contentHeight;
					// When the target equals the view height, the view moves down by one line
					// instead of staying at zero.
					if(viewPos == 0 ){
						mReporterContent.scrollTo(0, viewPos + contentLineHeight);
					}else if(viewPos > 0){
						mReporterContent.scrollTo(0, viewPos);
					}else if(posCurEnd < contentHeight){
						mReporterContent.scrollTo(0, 0);
					}
					Log.v("viewPos", "posCurEnd:" + posCurEnd + " viewPos:" + viewPos + " height:" +contentHeight);
				}
				break;
			case AudioPlayer.STATE_MSG_ID://播放状态的改变
				// mState drives the play button in onClick. When the player reports the prepare
				// state, the display resets to the full length, a full progress bar and a counter
				// of zero.
				mState = (Integer) msg.obj;
				if(mAudioPlayer.getPlayState() == PlayState.MPS_PREPARE){
					mAudioPlay.setImageResource(R.drawable.btn_audio_stop);
					
					String timeStr = String.format(mTimerFormat, 
							mPlayTotalTime/60,
							mPlayTotalTime%60); 
					mAudioPlayingTime.setText(timeStr);
					mAudioBar.setProgress(mPlayTotalTime);
					mPlayingTime = 0;
				}
				break;
			}
		}
	};
	
	//定时更新播放的时间
	private Runnable mUpdateTimer = new Runnable() {
		@Override
		public void run() {
			// Once the counter reaches the total, playback stops and both the counter and the
			// player offset return to zero, so the next play starts from the beginning.
			if(mPlayingTime < mPlayTotalTime){
				if(mAudioPlayer.getPlayState() == PlayState.MPS_PLAYING){					
					int playedLength = mAudioPlayer.getPlayOffset();
					// The offset is in bytes. At 16000 samples per second and two bytes per
					// sample, 32000 bytes make one second. For example, 100000 bytes give 100,
					// then 6, then 3 seconds by integer division.
					int playedTime = playedLength/1000/16/2;
					// The counter is pulled back if it has run ahead of what the player has
					// actually output, then advanced by one for this tick.
					if(mPlayingTime>playedTime){
						mPlayingTime = playedTime;	
					}
					
					++mPlayingTime;
					// updateTimerView reposts this runnable one second later, so the loop
					// continues only while the player reports the playing state.
					updateTimerView();
					// 滚动正文到当前朗读位置
					getCurReporterJson(mPlayingTime);
					Message msg = mPlayHandler.obtainMessage(SHOWHIGH);
					mPlayHandler.sendMessage(msg);
				}
			}else{
				stop();
				mPlayingTime = 0;
				mAudioPlayer.setPlayOffset(0);
			}
		}
	};
	/**
	 * Handles the share, modify and delete buttons; the activity's own onClick handles only the
	 * audio buttons.
	 */
	private View.OnClickListener editOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.record_delete:
					deleteReporter();
					break;
				case R.id.record_modify:
					modifyReporter();
					break;
				case R.id.record_share:
					shareReporter();
					break;
				}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reporterdetail);

		appContext = (AppContext) this.getApplication();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mVoicePath = "";
		mState = 0;
		mFileData = null;
		localReporter = new LocalReporter();
		mReporterList = new ArrayList<ReporterJson>();
		mTimerFormat = getResources().getString(R.string.timer_format);
		// The screen expects an id, a category id, a category title and a remote id, the same four
		// values that modifyReporter passes on to the edit screen.
		Bundle bundle = this.getIntent().getExtras();
		this.id = bundle.getInt("id");
		this.cateid = bundle.getInt("cateId");
		this.reporterid = bundle.getInt("reporterid");
		this.catetitle = bundle.getString("cateTitle");
		
		mHeadTitle = this.findViewById(R.id.ReporterDetail_Activity_title);
		mHeadTitle.setText("正文");
		
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示信息");
        progressDialog.setMessage("加载播放文件..");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
		mHeadBack = this.findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));
		
		mAudioBar = this.findViewById(R.id.iv_audio_progressbar);
		
		mAudioBack = this.findViewById(R.id.iv_audio_rwd);
		mAudioBack.setOnClickListener(this);
		
		mAudioPlay = this.findViewById(R.id.iv_audio_play);
		mAudioPlay.setOnClickListener(this);
		
		mAudioForward = this.findViewById(R.id.iv_audio_fwd);
		mAudioForward.setOnClickListener(this);
		
		mAudioPlayingTime = this.findViewById(R.id.tv_audio_palying_time);
		
		btnReporterShare = this.findViewById(R.id.record_share);
		btnReporterShare.setOnClickListener(editOnClickListener);
		
		btnReporterModify = this.findViewById(R.id.record_modify);
		btnReporterModify.setOnClickListener(editOnClickListener);

		btnReporterDelete = this.findViewById(R.id.record_delete);
		btnReporterDelete.setOnClickListener(editOnClickListener);
		
		mReporterContent = this.findViewById(R.id.txt_detail_content);
		mReporterContent.setMovementMethod(LinkMovementMethod.getInstance());
		
		layoutInflater = LayoutInflater.from(this);
		// initData must run after the views are found, since it writes the title and text into
		// them.
		initData();
		
		// The worker thread's message is handled on the main thread only after onCreate returns,
		// so the player exists by the time upHandler uses it.
		mAudioPlayer = new AudioPlayer(mPlayHandler);
	}
	
	private void initData(){
		reporterDao = new ReporterDao(this);
		// The database is opened only for this query and closed at the end of the method whether
		// or not a row was found.
		reporterDao.startReadableDatabase(false);
		localReporter = reporterDao.queryOne(id);
		// If no row is found, nothing is shown and no audio is read, so upHandler never fires and
		// the player never gets data.
		if (localReporter != null) {
			final String strReporterTitle = localReporter.getReporterTitle();
			mSpeakContent = localReporter.getReporterContent();
			String strReporterContentJson = localReporter.getReporterContentJson();
			// A missing or unparseable segment list leaves mReporterList empty. The seek buttons
			// then find no current segment and do nothing.
			if(!StringUtils.isEmpty(strReporterContentJson)){
				try {
					mReporterList = (ArrayList<ReporterJson>) JSONHelper.parseCollection(strReporterContentJson, ArrayList.class, ReporterJson.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			mHeadTitle.setText(strReporterTitle);
			mReporterContent.setText(mSpeakContent);
			
			final String voiceFile = localReporter.getReporterVoice();
			mVoicePath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/fenmetia/voice/";
			// The file is read off the main thread. An empty voice name sends a zero-length array,
			// which upHandler treats as no audio.
			new Thread() { 
				@Override 
				public void run(){ 
					Message msg = new Message(); 
					byte[] data_pack = new byte[0];
					if(!StringUtils.isEmpty(voiceFile)){
						data_pack = FileUtils.getPCMData(mVoicePath + voiceFile); 
					}
					
					msg.what = 1; 
					msg.obj = data_pack; 
					upHandler.sendMessage(msg); 
				} 
			}.start();
			
		}
		reporterDao.closeDatabase(false);
		
		// Item ids 0 and 1 here are the cases handled in onContextItemSelected.
		mReporterContent.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
			        ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, 0, 0, "复制到剪切板");
				menu.add(0, 1, 1, "导出为TXT");
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 0:
	    	 StringUtils.copyToClipboard(mSpeakContent, this);
	    	 showToast("已经复制到剪切板!");
	        break;
	    case 1:
	    	try {
		    		// Writes the whole text to a fixed file name under fenmetia/txt on external
		    		// storage, then opens it with an intent from AndroidFileUtil. Any exception
		    		// only shows a failure toast.
		    		if(FileUtils.checkSaveLocationExists() || FileUtils.checkExternalSDExists()){// 检测是否存在SD卡 
		    			File sampleDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/fenmetia/txt");  
		    			if(!sampleDir.exists()){  
		    				sampleDir.mkdirs();  
		    			}  
		    			String recordFilePath = sampleDir.getAbsolutePath()+"/recordbook.txt";
		    			FileUtils.write(recordFilePath,mSpeakContent);
		    			
		    			Intent intent = AndroidFileUtil.openFile(recordFilePath);  
	                    startActivity(intent);
		    		}else{
		    			showToast("手机中尚未安装SD卡");
		    			// Returning here skips the call to the superclass.
		    			return false;
		    		}
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error in outputContacts " + e.getMessage());
		    		showToast("导出失败!");
		    	}
	        break;
	    default:
	        break;
	    }
	    return super.onContextItemSelected(item);
	}
	
	/**
	 * Joins the content of each segment in list order; an empty list yields an empty string.
	 */
	private String getSpeakContent(){
		StringBuilder sb = new StringBuilder();
		for (ReporterJson reJson : mReporterList) {
			String content = reJson.getContent();
			sb.append(content);
		}
		return sb.toString();
	}
	
	protected void shareReporter() {
		Intent intent = new Intent(Intent.ACTION_SEND); 
        intent.setType("text/plain"); 
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享 “"+mHeadTitle.getText().toString()+"”"); 
        intent.putExtra(Intent.EXTRA_TEXT,  ""+mSpeakContent); 
        startActivity(Intent.createChooser(intent, getTitle()));
	}

	protected void deleteReporter() {
		showDialog("温馨提示", "删除后无法恢复,确定要删除吗?",
			
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The local row is removed first, whatever happens to the remote request.
					ReporterDao reporterDao = new ReporterDao(ReporterDetail_Activity.this);
					reporterDao.startWritableDatabase(false);
					reporterDao.delete(id);
					reporterDao.closeDatabase(false);
					
					// The network deletion runs on its own thread, and an AppException is only
					// printed. The screen finishes without waiting for it.
					if (reporterid > 0) {
						final Map<String, Object> params = new HashMap<String, Object>();
						params.put("action", "DelReporter");
						params.put("reporterid", String.valueOf(reporterid));

						new Thread() {
							@Override
							public void run() {
								try {
									((AppContext) getApplication())
											.DeleteReporterInfo(params);
								} catch (AppException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
					
					
					Intent intent = new Intent(
							ReporterDetail_Activity.this,
							Reporter_Activity.class);
					// The caller receives RESULT_OK with success set to true after every confirmed
					// delete.
					intent.putExtra("success", true);
					ReporterDetail_Activity.this.setResult(Activity.RESULT_OK,
							intent);
					finish();
				}
			});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_audio_rwd:
			AudioBack();
			break;
		case R.id.iv_audio_play:
			// The playing state toggles to pause and every other listed state starts play. A state
			// value outside these four does nothing.
			switch (mState) {
			case PlayState.MPS_UNINIT:
				play();
				break;
			case PlayState.MPS_PREPARE:
				play();
				break;
			case PlayState.MPS_PLAYING:
				pause();
				break;
			case PlayState.MPS_PAUSE:
				play();
				break;
			}
			break;
		case R.id.iv_audio_fwd:
			AudioForward();
			break;
		default:
			break;
		}
		
		// Called after every button, so a press that started playback also starts the
		// once-a-second timer.
		updateTimerView();
	}
	
	private void updateTimerView(){
		if(mAudioPlayer.getPlayState() == PlayState.MPS_PLAYING){
			String timeStr = String.format(mTimerFormat, 
					mPlayingTime/60,
					mPlayingTime%60); 
			mAudioPlayingTime.setText(timeStr);

			// Removing before posting keeps at most one tick pending, even when this runs from
			// both a button and the timer.
			mPlayHandler.removeCallbacks(mUpdateTimer);
			mPlayHandler.postDelayed(mUpdateTimer, 1000);
			mAudioBar.setProgress(mPlayingTime);
		}
	}

	private void AudioForward() {
		int playedLength = mAudioPlayer.getPlayOffset();
		int curPlayingTime = playedLength/1000/16/2;
		// The current segment comes from the player's byte offset, not from mPlayingTime. The next
		// one is picked by getIndex plus one, so that value must match its position in
		// mReporterList. On the last segment, or in a gap between segments, nothing happens.
		ReporterJson reporterJson = getCurReporterJson(curPlayingTime);
		if(reporterJson!=null){
			int index = reporterJson.getIndex();
			index = index + 1;
			if(index < mReporterList.size()){
				ReporterJson nextJson = mReporterList.get(index);
				// getBgMS is used as a second count: it becomes mPlayingTime and is multiplied by
				// 32000 bytes per second for the offset. For example, 7 gives 224000.
				int forwardBgMs = nextJson.getBgMS();
				
				mPlayingTime = forwardBgMs;
				String timeStr = String.format(mTimerFormat, 
						mPlayingTime/60,
						mPlayingTime%60); 
				mAudioPlayingTime.setText(timeStr);
				
				mAudioPlayer.setPlayOffset(forwardBgMs * 32000);
				play();
			}
		}
	}
	
	private void AudioBack() {
		int playedLength = mAudioPlayer.getPlayOffset();
		int curPlayingTime = playedLength/1000/16/2;
		ReporterJson reporterJson = getCurReporterJson(curPlayingTime);
		if(reporterJson!=null){
			int index = reporterJson.getIndex();
			index = index - 1;
			// On the first segment the index is clamped to zero, so that segment restarts.
			if(index < 0) index = 0;
			
			ReporterJson backJson = mReporterList.get(index);
			int backBgMs = backJson.getBgMS();
			
			mPlayingTime = backBgMs;
			String timeStr = String.format(mTimerFormat, 
					mPlayingTime/60,
					mPlayingTime%60); 
			mAudioPlayingTime.setText(timeStr);
			
			mAudioPlayer.setPlayOffset(backBgMs * 32000);
			play();
		}
	}
	
	/**
	 * Walks the list in order, adding each segment's length including the matching one, and stops
	 * at the first whose range [start, end) holds the given second. Example: lengths 10, 15 and 20
	 * with ranges 0-3, 3-7 and 7-12, at second 5, return the second segment and set curEnd to 25.
	 * With no match it returns null and curEnd becomes the total length.
	 */
	private ReporterJson getCurReporterJson(int curPlayingTime){
		int charCount = 0;
		ReporterJson reporterJson = null;
		for (ReporterJson reJson : mReporterList) {
			int bgMs = reJson.getBgMS();
			int edMs = reJson.getEdMS();
			String content = reJson.getContent();
			charCount = charCount + content.length();
			if(curPlayingTime>=bgMs && curPlayingTime < edMs){
				reporterJson = reJson;
				break;
			}
		}
		// Stored as a side effect for the SHOWHIGH scroll step.
		curEnd = charCount;
		return reporterJson;
	}
	
	@Override  
	protected void onDestroy() {
		super.onDestroy();

		stop();
		if (mAudioPlayer != null) {
			mAudioPlayer.release();
		}
		
		// Removing the pending tick keeps mUpdateTimer from running against the released player.
		mPlayHandler.removeCallbacks(mUpdateTimer);
		System.gc();
	}
	
	/**
	 * Created when the activity object is constructed, so it exists before the worker thread in
	 * initData posts to it.
	 */
	final Handler upHandler = new Handler() { 
		public void handleMessage(Message msg) { 
			if (msg.what == 1 && msg.obj != null) { 
				mFileData = (byte[])msg.obj; 
				int fileLength = 0;
				if(mFileData!=null){
					fileLength = mFileData.length;
				}
				// Zero bytes disable the play button and both seek buttons, but setup still
				// continues with a length of zero.
				if(fileLength<=0){
					mAudioPlay.setImageResource(R.drawable.btn_audio_disable);
					mAudioPlay.setEnabled(false);
					
					mAudioBack.setEnabled(false);
					mAudioForward.setEnabled(false);
				}
				// Same byte-to-second conversion as the timer: 32000 bytes per second, rounded
				// down.
				mPlayTotalTime = fileLength/1000/16/2;

				String timeStr = String.format(mTimerFormat, 
						mPlayTotalTime/60,
						mPlayTotalTime%60); 
				mAudioPlayingTime.setText(timeStr);
				
				initPlay();
			} 
		} 
	};

	protected void initPlay() {
		mAudioBar.setVisibility(View.VISIBLE);
		// The bar counts whole seconds, so it can be set directly from mPlayingTime.
		mAudioBar.setMax(mPlayTotalTime);
		mAudioBar.setProgress(0);
		
		mAudioPlayer.setAudioParam(getAudioParam());
		mAudioPlayer.setDataSource(mFileData);
		if(mFileData == null){
			showToastInThread("文件不存在！");
		}
	}

	public void play() {
		// prepare is called before every play, including a resume from pause and a play after a
		// seek.
		mAudioPlayer.prepare();
		mAudioPlayer.play();
		mAudioPlay.setImageResource(R.drawable.btn_audio_play);
	}
	
	public void pause() {
		mAudioPlayer.pause();
		mAudioPlay.setImageResource(R.drawable.btn_audio_stop);
	}
	
	public void stop(){
		mAudioPlayer.stop();
		mAudioPlay.setImageResource(R.drawable.btn_audio_stop);
		String timeStr = String.format(mTimerFormat, 
				mPlayTotalTime/60,
				mPlayTotalTime%60); 
		mAudioPlayingTime.setText(timeStr);
		mAudioBar.setProgress(mPlayTotalTime);
	}
	
	public AudioParam getAudioParam(){
		AudioParam audioParam = new AudioParam();
		// 16 kHz mono 16-bit PCM gives the 32000 bytes per second that every offset-to-time
		// conversion in this class assumes.
		audioParam.mFrequency = 16000;
		audioParam.mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		return audioParam;
	}
	
	protected void modifyReporter() {
		// Playback is paused before leaving for the edit screen; request code 1081 is matched in
		// onActivityResult.
		pause();
		Intent intent = new Intent(this, ReporterModify_Activity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putInt("cateId", cateid);
		bundle.putString("cateTitle", catetitle);
		bundle.putInt("reporterid", reporterid);
		bundle.putString("active", "detail");
		intent.putExtras(bundle);
		startActivityForResult(intent, 1081);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
		// Only the displayed text is replaced; the segment list and the loaded audio stay as they
		// were. The superclass is called only for RESULT_OK.
		if (resultCode == Activity.RESULT_OK){
			Boolean success = false;
			switch (requestCode) {
			case 1081:
				success = mIntent.getBooleanExtra("success", false);
				if (success) {
					mSpeakContent = mIntent.getStringExtra("content");
					mReporterContent.setText(mSpeakContent);
				}
				break;
			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, mIntent);
		}
	}
	
}
