package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 某一分类（cateId）下当前用户的记录列表，数据来自服务器
 */
public class Record_Activity extends BaseActivity {

	private AppContext appContext;
	private ImageView mHeadBack;
	private TextView mRecordTitle;
	private ImageButton mRecord_publish;
	private ListView lvRecord;
	private SimpleAdapter lvRecordAdapter;
	private List<Map<String, Object>> lvRecordData = new ArrayList<Map<String, Object>>();
	private Handler mHandler;
	public int cateid = 0;
	public String catetitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		appContext = (AppContext) getApplication();

		Bundle bundle = getIntent().getExtras();
		cateid = bundle.getInt("cateId");
		catetitle = bundle.getString("cateTitle");
		catetitle = !StringUtils.isEmpty(catetitle) ? catetitle : getString(R.string.mainPageReJi);

		mRecordTitle = findViewById(R.id.record_activity_title);
		mRecordTitle.setText(catetitle);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));

		//新建记录
		mRecord_publish = findViewById(R.id.record_publish);
		mRecord_publish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Record_Activity.this, RecordPub_Activity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("cateId", cateid);
				bundle.putString("cateTitle", catetitle);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1080);
			}
		});

		lvRecord = findViewById(R.id.frame_listview_news);
		lvRecordAdapter = new SimpleAdapter(this, lvRecordData, R.layout.news_listitem,
				new String[] { "content", "date" },
				new int[] { R.id.news_listitem_title, R.id.news_listitem_date });
		lvRecord.setAdapter(lvRecordAdapter);
		//打开记录详情
		lvRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Record_Activity.this, RecordDetail_Activity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("recordid", (Integer) lvRecordData.get(position).get("id"));
				bundle.putInt("cateId", cateid);
				bundle.putString("cateTitle", catetitle);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1081);
			}
		});
	}

	// 线程加载记录列表
	@SuppressLint("HandlerLeak")
	private void loadRecordData() {
		showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1 && msg.obj != null) {
					try {
						JSONObject joResult = new JSONObject(new JSONTokener((String) msg.obj));
						if (joResult.getString("result").equals("true")) {
							JSONArray records = joResult.getJSONArray("records");
							lvRecordData.clear();
							for (int i = 0; i < records.length(); i++) {
								JSONObject record = records.getJSONObject(i);
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("id", record.getInt("id"));
								item.put("content", record.getString("content"));
								item.put("date", StringUtils.friendly_time(record.getString("date")));
								lvRecordData.add(item);
							}
							lvRecordAdapter.notifyDataSetChanged();
						} else {
							showDialog("温馨提示", "加载失败!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (msg.obj != null) {
					((AppException) msg.obj).makeToast(Record_Activity.this);
				}
				removeProgressDialog();
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					String res = ((AppContext) getApplication()).getRecordList(cateid);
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

	@Override
	protected void onResume() {
		// 每次回到本界面都重新加载：新建、修改、删除之后都在这里刷新（详情页转去修改时会先关闭自己，不返回结果）
		loadRecordData();
		super.onResume();
	}
}
