package cn.gardario.pro;

import android.content.Context;

import cn.gardario.asr.b;
import cn.gardario.asr.q;
import cn.gardario.common.USCRecognizerStatus;

/**
 * 语音识别引擎。
 */
public final class USCRecognizer extends q{

	private USCRecognizerListener listener;
	private USCRecognizerStatus status = USCRecognizerStatus.idle;
	
	/**
	 * USCRecognizer的构造函数。
	 * @param context Android的上下文。 
	 * @param settingsUid 用户ID。
	 */
	public USCRecognizer(Context context, String settingsUid) {
		super(context, settingsUid);
	}

	@Override
	protected void a(){
		// Each callback here is skipped silently when no listener has been set.
		if (listener != null) {
			listener.onSpeechStart();
		}
	}
	
	@Override
	protected void a(int resultType) {
		// Status returns to idle before onEnd fires, so a listener that reads getStatus or
		// restarts from inside onEnd sees idle.
		status = USCRecognizerStatus.idle;
		if (listener != null) {
			listener.onEnd(b.d(resultType));
		}		
	}
	
	@Override
	protected void c(){
		super.c();
		
		// The base step runs first; only then does status become recognizing and the listener hear
		// onRecordingStop.
		status = USCRecognizerStatus.recognizing;
		if (listener != null) {
			listener.onRecordingStop(j_2);
		}
	}

	@Override
	protected void c(int uploadUserDataType){
		if (listener != null) {
			listener.onUploadUserData(b.d(uploadUserDataType));
		}			
	}

	/**
	 * 获取相应属性。
	 * @param key 属性常量。
	 * @return 返回相应的值。
	 */
	@Override
	public Object getOption(int key) {
		return super.getOption(key);
	}

	/**
	 * 获取当前的识别器状态
	 * @return 识别器当前状态
	 */
	public USCRecognizerStatus getStatus() {
		return status;
	}

	/**
	 * 设置是否使用前端VAD。
	 */	
	@Override
	public void setFrontVADEnabled(boolean useFrontVAD) {
		super.setFrontVADEnabled(useFrontVAD);
	}
	
	/**
	 * 设置识别相关事件的监听接口。
	 * @param listener 识别结果相关回调接口类。
	 */
	public void setListener(USCRecognizerListener listener) {
		// The listener goes to the base class as well as into this class's own field, which is
		// what these overrides report to.
		super.a(listener);
		this.listener = listener;
	}

	/**
	 * 设置相应属性
	 * @param key 属性常量。
	 * @param value 属性值。
	 */
	@Override
	public boolean setOption(int key, Object value) {
		return super.setOption(key, value);
	}


	/**
	 * 启动录音，开始识别过程。
	 */
	@Override
	public void start() {
		// Status is set before the base call, so callbacks raised during start already see
		// recording.
		status = USCRecognizerStatus.recording;
		super.start();
	}

	/**
	 * 停止录音，进入识别状态。
	 */	
	@Override
	public void stop() {
		status = USCRecognizerStatus.recognizing;
		super.stop();
	}
}
