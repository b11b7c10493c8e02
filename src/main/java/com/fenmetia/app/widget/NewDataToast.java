/*
 * Shows a toast with its own layout, pinned to the top and spanning the screen width, and can play
 * a short sound each time it appears. makeText builds the view and sets its text. The overridden
 * show displays it and starts the sound when the instance was created with isSound true.
 */
package com.fenmetia.app.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmetia.recordbook.R;

/**
 * 新数据提示Toast，可带提示音
 */
public class NewDataToast extends Toast {

	private Context mContext;
	private boolean mIsSound;

	public NewDataToast(Context context, boolean isSound) {
		super(context);
		mContext = context;
		mIsSound = isSound;
	}

	public static NewDataToast makeText(Context context, CharSequence text, boolean isSound) {
		NewDataToast result = new NewDataToast(context, isSound);
		View v = LayoutInflater.from(context).inflate(R.layout.new_data_toast, null);
		TextView tv = v.findViewById(R.id.new_data_toast_message);
		tv.setText(text);
		result.setView(v);
		result.setDuration(Toast.LENGTH_SHORT);
		// FILL_HORIZONTAL stretches the toast across the width. The zero offsets keep it flush
		// with the top.
		result.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		return result;
	}

	@Override
	public void show() {
		super.show();
		if (mIsSound) {
			// A new player is made on every show and released when playback completes. If create
			// returns null, the toast shows silently.
			MediaPlayer player = MediaPlayer.create(mContext, R.raw.newdatatoast);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		}
	}
}
