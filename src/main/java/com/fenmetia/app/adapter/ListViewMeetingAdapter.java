/*
 * Binds Meeting objects to list rows, inflating the row layout only when no view is offered for
 * reuse. The row's widgets are kept in a ListItemView stored as the view's tag, so recycled rows
 * skip findViewById. Each row shows the title, a status label, a relative publish time, and a flag
 * that is visible only for meetings published today.
 */
package com.fenmetia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetia.app.bean.Meeting;
import com.fenmetia.common.StringUtils;
import com.fenmetia.recordbook.R;

import java.util.List;

/**
 * listview 外部数据源
 */
public class ListViewMeetingAdapter extends BaseAdapter {
	private Context context;// 运行上下文
	private List<Meeting> listItems;// 数据集合
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源

	static class ListItemView {// 自定义控件集合
		public TextView title;
		public TextView status;
		public TextView key;
		public TextView date;
		public ImageView flag;
	}

	/**
	 * 实例化Adapter
	 */
	public ListViewMeetingAdapter(Context context, List<Meeting> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * ListView Item设置
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView = null;

		// A null convertView means no row is available to reuse, so the layout is inflated and its
		// widgets are looked up once.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.title = convertView
					.findViewById(R.id.meeting_listitem_title);
			listItemView.status = convertView
					.findViewById(R.id.meeting_listitem_status);
			listItemView.date = convertView
					.findViewById(R.id.meeting_listitem_date);
			listItemView.flag = convertView
					.findViewById(R.id.meeting_listitem_flag);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		Meeting meeting = listItems.get(position);
		listItemView.title.setText(meeting.getTitle());
		listItemView.title.setTag(meeting);
		// Status 1 shows "进行中" in blue, and any other value shows "结束" in red. Both branches set
		// the text and the color because a reused row still carries the previous meeting's values.
		if (meeting.getStatus() == 1) {
			listItemView.status.setText("进行中");
			listItemView.status.setTextColor(convertView.getResources()
					.getColor(R.color.blue));
		} else {
			listItemView.status.setText("结束");
			listItemView.status.setTextColor(convertView.getResources()
					.getColor(R.color.red));
		}
		listItemView.date.setText(StringUtils.friendly_time(meeting.getPubDate()));
		// The else branch sets the flag to GONE rather than leaving it as it is, so a reused row
		// from a meeting published today does not keep showing it.
		if (StringUtils.isToday(meeting.getPubDate()))
			listItemView.flag.setVisibility(View.VISIBLE);
		else
			listItemView.flag.setVisibility(View.GONE);
		return convertView;
	}

}
