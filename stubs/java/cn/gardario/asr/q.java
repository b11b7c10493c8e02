/*
 * Plain stand-in for the USC speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package cn.gardario.asr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.os.Handler;

import cn.gardario.pro.USCRecognizerListener;

/**
 * USCRecognizer 的基类。start 回调 onRecognizerStart 后进入 a()；stop 先 c() 再 a(0) 结束。
 * 回调在 start/stop 返回之后才在主线程到达（界面的 updateUI 先于 onRecognizerStart / onEnd 运行）。
 */
public class q {

	/** 本次录音的数据，交给 onRecordingStop。 */
	protected List<byte[]> j_2 = new ArrayList<byte[]>();
	private USCRecognizerListener listener;
	private Map<Integer, Object> options = new HashMap<Integer, Object>();
	private final Handler handler;

	public q(Context context, String appKey) {
		handler = new Handler(context.getMainLooper());
	}

	/** 开始说话。 */
	protected void a() {
	}

	/** 识别结束，resultType 为 0 表示成功。 */
	protected void a(int resultType) {
	}

	/** 录音停止。 */
	protected void c() {
	}

	/** 用户数据上传结束。 */
	protected void c(int uploadUserDataType) {
	}

	protected void a(USCRecognizerListener listener) {
		this.listener = listener;
	}

	public void start() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onRecognizerStart();
				}
				a();
			}
		});
	}

	public void stop() {
		handler.post(new Runnable() {
			public void run() {
				c();
				a(0);
			}
		});
	}

	public Object getOption(int key) {
		return options.get(key);
	}

	public boolean setOption(int key, Object value) {
		options.put(key, value);
		return true;
	}

	public void setFrontVADEnabled(boolean useFrontVAD) {
	}

	public void setBandwidth(int bandwidth) {
	}

	public void setEngine(String engine) {
	}

	public void setLanguage(String language) {
	}

	public void setVADTimeout(int maxRecordTime, int vadTimeout) {
	}
}
