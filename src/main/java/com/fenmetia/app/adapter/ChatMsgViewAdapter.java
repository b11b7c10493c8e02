/*
 * Feeds a list of meeting records to a ListView as chat bubbles, choosing the left or right layout
 * from each record's getMsgType flag. Rows keep a ViewHolder per inflated view, and the two view
 * types make the recycler hand back only views with the matching layout. Each avatar URL maps to a
 * file in the cache directory named after the URL's hash. A missing file is fetched once on a
 * background thread; when it lands, the adapter refreshes on the main thread so visible rows
 * rebind and read the file.
 */
package com.fenmetia.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetia.app.bean.MeetRecord;
import com.fenmetia.common.StringUtils;
import com.fenmetia.recordbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 会议记录聊天列表：别人的记录在左，自己的在右；头像下载一次存入cache目录
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private static final int TYPE_COM = 0;// 别人的
	private static final int TYPE_MINE = 1;// 自己的

	private List<MeetRecord> data;
	private LayoutInflater mInflater;
	private File cache;
	/**
	 * Filled only from showUserHead. An entry stays after a failed download, so that URL is not
	 * tried again by this adapter.
	 */
	private Set<String> loading = new HashSet<String>();// 已开始下载的头像地址
	/**
	 * Bound to the main looper so notifyDataSetChanged runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView ivUserHead;
	}

	public ChatMsgViewAdapter(Context context, List<MeetRecord> data, File cache) {
		this.data = data;
		this.cache = cache;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A true flag means another user's record, shown on the left.
		return data.get(position).getMsgType() ? TYPE_COM : TYPE_MINE;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values from getItemViewType (0 and 1). The recycler
		// relies on this to keep left and right layouts apart.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeetRecord entity = data.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// The layout comes from the same flag as getItemViewType, so a view created here is
			// always recycled into rows of the same type.
			convertView = mInflater.inflate(entity.getMsgType() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, null);
			holder = new ViewHolder();
			holder.tvSendTime = convertView.findViewById(R.id.tv_sendtime);
			holder.tvUserName = convertView.findViewById(R.id.tv_username);
			holder.tvContent = convertView.findViewById(R.id.tv_chatcontent);
			holder.ivUserHead = convertView.findViewById(R.id.tv_userhead);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvSendTime.setText(entity.getPubDate());
		holder.tvUserName.setText(entity.getUserName());
		holder.tvContent.setText(entity.getTitle());
		showUserHead(holder.ivUserHead, entity.getUserHead());
		return convertView;
	}

	private void showUserHead(ImageView view, final String url) {
		// The placeholder is set first so a recycled view never keeps the previous row's avatar
		// while this one loads.
		view.setImageResource(R.drawable.widget_dface_loading);
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// The file name is the hex of the URL's hashCode, so the same URL always resolves to the
		// same file in this directory.
		final File file = new File(cache, Integer.toHexString(url.hashCode()));
		if (file.exists()) {
			// Decoded on the UI thread straight from the finished file.
			view.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else if (loading.add(url)) {
			new Thread() {
				public void run() {
					if (download(url, file)) {
						// The worker thread cannot touch the adapter's views, so the refresh is
						// posted to the main thread.
						mHandler.post(new Runnable() {
							public void run() {
								notifyDataSetChanged();
							}
						});
					}
				}
			}.start();
		}
	}

	// 下载到临时文件，完成后改名，避免显示半个文件
	private static boolean download(String url, File file) {
		// Writing to a side file means file.exists in showUserHead is true only once the whole
		// image is in place.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
			// A failed rename returns false, and no refresh is triggered.
			return tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			// Removes the partial side file so a later attempt starts clean.
			tmp.delete();
			return false;
		}
	}
}
