/*
 * Binds a list of LocalReporter records to list rows, reusing each row view through a ListItemView
 * holder stored in its tag. Each row shows the record's id and title, then a relative creation
 * time, and marks records created today; tapping the text opens ReporterDetail_Activity for that
 * record. mChecked holds one checkbox state per position. setDisplayCheckBox(true) resets mChecked
 * to all false and makes rows show checkboxes instead of the sound icon, and getChecked hands the
 * flags back to callers acting on the selection.
 */
package com.fenmetia.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetia.common.StringUtils;
import com.fenmetia.model.LocalReporter;
import com.fenmetia.recordbook.R;
import com.fenmetia.recordbook.ReporterDetail_Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * listview 本地数据源
 */
public class ListViewLocalReporterAdapter extends BaseAdapter {
	private List<LocalReporter> listItems;// 数据集合
	private LayoutInflater listContainer;// 视图容器
	private boolean mDisplayCheckBox = false;//是否显示checkbox
	/**
	 * Indexed by row position. While checkboxes are shown it needs an entry for every position,
	 * because getView then reads mChecked.get(position).
	 */
	public List<Boolean> mChecked;//list中每一项的checkbox是否被选中
	private int itemViewResource;// 自定义项视图源

	public static class ListItemView {// 自定义控件集合
		public TextView mAudio_Sound_Info;
		public ImageView mAudio_Sound;
		public ImageView flag;

		public CheckBox checkBox;
	}

	/**
	 * 实例化Adapter
	 */
	public ListViewLocalReporterAdapter(Context context,
			List<LocalReporter> data, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.mChecked= new ArrayList<Boolean>();
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * 是否显示 CheckBox
	 * @param displayCheckBox
	 */
	public void setDisplayCheckBox(boolean displayCheckBox) {
	    if (displayCheckBox) {
	    	// Rebuilds the flags as all false, sized to the current item count, so 4 items give
	    	// [false, false, false, false]; turning the display off keeps the old flags.
	    	mChecked = new ArrayList<Boolean>();
		    for (int i = 0; i < listItems.size(); i++) {
		    	mChecked.add(false);
			}
		}
	    mDisplayCheckBox = displayCheckBox;
	}
	/**
	 * 记住选中的项
	 * @param checked
	 */
	public void setChecked(List<Boolean> checked) {
	    mChecked = checked;
	}
	
	/**
	 * 返回选中的项
	 */
	public List<Boolean> getChecked() {
	    return mChecked;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// 自定义视图
		ListItemView listItemView = null;

		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.mAudio_Sound_Info = convertView.findViewById(R.id.tv_audio_info);
			listItemView.mAudio_Sound = convertView.findViewById(R.id.tv_audio_sound);
			listItemView.flag = convertView.findViewById(R.id.tv_audio_flag);
			listItemView.checkBox = convertView.findViewById(R.id.item_cb);
			

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		 final LocalReporter localReporter = listItems.get(position);
		// setText replaces any text left from a recycled row before the date line is appended
		// below, so for id 3 and title "A" the row starts as "3、A".
		listItemView.mAudio_Sound_Info.setText(localReporter.get_id() + "、"+ localReporter.getReporterTitle());
		listItemView.mAudio_Sound_Info.setTag(localReporter);
		// A new listener is attached on every bind, so the captured record matches this position
		// even when the row view is reused. The context must be an Activity, since it is cast to
		// start the detail screen for a result with request code 1082.
		listItemView.mAudio_Sound_Info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开详情页
				Intent intent = new Intent(context,ReporterDetail_Activity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", localReporter.get_id());
				bundle.putInt("reporterid", localReporter.getReporterId());
				bundle.putInt("cateId", localReporter.getReporterType());
				intent.putExtras(bundle);
				((Activity) context).startActivityForResult(intent, 1082);
			}
		});
		listItemView.checkBox.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View view) {
			   CheckBox checkBox=(CheckBox)view;
			   // The size check skips positions that have no flag, such as items added to the list
			   // without calling setDisplayCheckBox again.
			   if (mChecked.size()> position) {
		        	mChecked.set(position, checkBox.isChecked());
		        }
		   }
		});
		String pubDate = localReporter.getCreateDateTime();

		listItemView.mAudio_Sound_Info.append("\r\n"+ "【" + StringUtils.friendly_time(pubDate) + "】");
		if (StringUtils.isToday(pubDate))
			listItemView.flag.setVisibility(View.VISIBLE);
		else
			listItemView.flag.setVisibility(View.GONE);
	
		if (mDisplayCheckBox) {
		    listItemView.mAudio_Sound.setVisibility(View.INVISIBLE);
		    listItemView.checkBox.setVisibility(View.VISIBLE);
		} else {
		    listItemView.mAudio_Sound.setVisibility(View.VISIBLE);  
		    listItemView.checkBox.setVisibility(View.INVISIBLE);
		}
		if (mDisplayCheckBox) {
		        // Restores this position's state on a possibly reused checkbox. setChecked does
		        // not fire the click listener, so this step does not write back into mChecked.
		        listItemView.checkBox.setChecked(mChecked.get(position));
		}
		return convertView;
	}
	private Context context;

}
