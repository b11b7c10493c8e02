/*
 * Searches meetings by key and lets the user act on the results. The text watcher enables the
 * search button only once the key reaches 6 characters, and a click sends a "SearchMeeting"
 * request from a worker thread. A main-thread Handler then refills lvMeetingData and shows either
 * the list or an empty-state footer. Tapping a row opens the meeting through UIHelper, while a
 * long-press menu offers join (status 1 only), details and create. onContextItemSelected maps the
 * menu back to lvMeetingData with a one-row offset for the list header. A successful join opens
 * MeetingJoin_Activity.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.adapter.ListViewMeetingAdapter;
import com.fenmetia.app.bean.Meeting;
import com.fenmetia.app.bean.MeetingList;
import com.fenmetia.app.widget.PullToRefreshListView;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MeetingSearch_Activity extends BaseActivity {
	private static String TAG = "MeetingSearchActivity";
	
	private LinearLayout lvMeeting_foot_layout;
	private TextView lvMeeting_foot_text;
	private ListViewMeetingAdapter lvMeetingAdapter;
	/**
	 * The adapter, the search handler and both context-menu callbacks all use this list. List
	 * positions run one higher than its indices because position 0 is a header row.
	 */
	private List<Meeting> lvMeetingData = new ArrayList<Meeting>();
	private ProgressBar  mHeadProgress;
	private ImageView    mHeadBack;
	private PullToRefreshListView lvMeeting;
	private AppContext appContext;
	private EditText mMeeting_Key;
	private Button btnMeetingSearch;
	private InputMethodManager imm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meetingsearch);
		
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏软键盘
		
		mHeadBack = this.findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));
		mHeadProgress = this.findViewById(R.id.main_head_progress);
		
		//加载界面数据
        lvMeeting_foot_layout = this.findViewById(R.id.meeting_loading_layout);
        lvMeeting_foot_text   = this.findViewById(R.id.meeting_loading_text);
        // The adapter wraps this same list object, so clearing and refilling lvMeetingData in the
        // search handler changes what the adapter shows.
        lvMeetingAdapter = new ListViewMeetingAdapter(this, lvMeetingData,R.layout.meeting_listitem);
        lvMeeting = this.findViewById(R.id.frame_listview_meetingsearch);
		
		
        mMeeting_Key = this.findViewById(R.id.meeting_key);
        mMeeting_Key.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {             
            }
 
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {         
            }
 
            @Override
            public void afterTextChanged(Editable s) {
             	String sMeeting_Key = mMeeting_Key.getText().toString();
             	// The enabled state and text colour follow the key length only: "12345" disables
             	// the button and greys it out, and "123456" enables it with black text.
             	if(sMeeting_Key.length() < 6){
             		btnMeetingSearch.setEnabled(false);
             		btnMeetingSearch.setTextColor(MeetingSearch_Activity.this.getResources().getColor(R.color.gray));
    			}
             	else{
             		btnMeetingSearch.setEnabled(true);
             		btnMeetingSearch.setTextColor(MeetingSearch_Activity.this.getResources().getColor(R.color.black));
             	}
            }
        }); 
        
        
		btnMeetingSearch = this.findViewById(R.id.meeting_search);
		btnMeetingSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click repeats the empty and length checks itself rather than relying on the
				// button's enabled state.
				String sMeeting_Key = mMeeting_Key.getText().toString();
				if (StringUtils.isEmpty(sMeeting_Key)) {
					UIHelper.ToastMessage(v.getContext(),getString(R.string.msg_meeting_key_null));
				} else {
					if(sMeeting_Key.length() < 6){
						UIHelper.ToastMessage(v.getContext(),getString(R.string.msg_meeting_key_length));
					}
					else{
						MeetingSearch(sMeeting_Key);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
			
			// This method belongs to the anonymous click listener, so only the search button's
			// click can reach it.
			@SuppressLint("HandlerLeak")
			private void MeetingSearch(String key) {
				showProgressDialog("搜索中...");
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("action", "SearchMeeting");
				params.put("key", key);
				params.put("user", appContext.getUserName());
				// Created on the main thread, so handleMessage can update the list, footer and
				// progress views directly.
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						// The old results are cleared on every reply, even a failed one, so a
						// failed search falls through to the empty-state footer.
						lvMeetingData.clear();// 先清除原有数据
						// what holds the page size on success and -1 on AppException, so a page
						// size of 0 still counts as a success.
						if (msg.what >= 0) {
							lvMeeting.setVisibility(View.VISIBLE);
							MeetingList list = (MeetingList) msg.obj;
							lvMeetingData.addAll(list.getMeetinglist());
							lvMeeting.setAdapter(lvMeetingAdapter);
						}
						// The empty-state decision reads the adapter's count after the refill;
						// with no rows the list is hidden and the footer shows the load_empty
						// text.
						if (lvMeetingAdapter.getCount() == 0) {
							lvMeeting.setTag(4);
							lvMeeting.setVisibility(View.GONE);
							lvMeeting_foot_layout.setVisibility(View.VISIBLE);
							lvMeeting_foot_text.setText(R.string.load_empty);
						} else {
							lvMeeting_foot_layout.setVisibility(View.GONE);
						}
						mHeadProgress.setVisibility(ProgressBar.GONE);
						removeProgressDialog();
					}
				};
				// 查询档单数据
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							MeetingList list = appContext.getMeetingList(params);
							// Putting the page size in what lets the handler treat any
							// non-negative value as success without a separate flag.
							msg.what = list.getPageSize();
							msg.obj = list;
							
						} catch (AppException e) {
							e.printStackTrace();
							msg.what = -1;
							msg.obj = e;
						}
						handler.sendMessage(msg);
					}
				}.start();
				}
			});
        
        
		//注册点击事件监听
		lvMeeting.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				// Position 0 is the header row and has no meeting behind it.
				if (position == 0) return;
				Meeting meeting = null;
				//判断是否是TextView
				if(view instanceof TextView){
					meeting = (Meeting)view.getTag();
				}else{
					TextView tv = view.findViewById(R.id.meeting_listitem_title);
					meeting = (Meeting)tv.getTag();
				}
				if(meeting == null) return;
				//跳转到会议详情
				UIHelper.showMeetingRedirect(view.getContext(),meeting);
			}
			
		});
		
	    //注册上下文菜单
	    lvMeeting.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

	    	@Override
	    	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) 
	    	{
	    		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	    		// Only meetings with status 1 offer the join option; the header (position 0) has none.
	    		int status = info.position > 0 ? lvMeetingData.get(info.position - 1).getStatus() : 0;
	    		if(status ==1)
	    			menu.add(0, 0, 0, "加入");
	    		menu.add(0, 1, 0, "详情");
	    		menu.add(0, 2, 0, "创建");
	    	}
	    	
	    });
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// A press on the header (position 0) yields id 0 and an empty title; position 3 reads
		// lvMeetingData index 2.
		final int meetingid = info.position > 0 ? lvMeetingData.get(info.position - 1).getId() : 0;
		final String meetingtitle = info.position > 0 ? lvMeetingData.get(info.position - 1).getTitle() : "";
	     switch (item.getItemId()) {
	        case 0:
	        	// Join request: it sends the selected meeting id as a string together with the
	        	// current user name.
	        	final Map<String, Object> param = new HashMap<String, Object>();
	    		param.put("action", "JoinMeeting");
	    		param.put("meetingid", String.valueOf(meetingid));
	    		param.put("user", this.appContext.getUserName());
				//显示提示
				showProgressDialog(this.getString(R.string.pull_to_refresh_refreshing_label));
				final Handler joinHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1 && msg.obj != null) {
							String res = (String) msg.obj;
							try {
								JSONTokener jsonParser = new JSONTokener(res);
								JSONObject joResult = new JSONObject(jsonParser);
								// Only a "true" result opens the join screen, passing the id and
								// title that were captured as finals before the thread started.
								if (joResult.getString("result").equals("true")) {
									Bundle bundles = new Bundle();
									bundles.putInt("meetingid", meetingid);
									bundles.putString("meetingtitle", meetingtitle);
									Intent intents = new Intent(MeetingSearch_Activity.this, MeetingJoin_Activity.class);
									intents.putExtras(bundles);
									MeetingSearch_Activity.this.startActivity(intents);
								} else {
									showDialog("温馨提示", "操作失败!");
								}
								removeProgressDialog();
							} catch (JSONException e) {
								e.printStackTrace();
								// A reply that cannot be parsed shows the same failure dialog as a
								// "false" result.
								showDialog("温馨提示", "操作失败!");
							}
						} else if (msg.obj != null) {
							((AppException) msg.obj).makeToast(MeetingSearch_Activity.this);
						}
						removeProgressDialog();
					}
				};
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							String res = ((AppContext) getApplication()).OperationMeetingInfo(param);
							msg.what = 1;
							msg.obj = res;
						} catch (AppException e) {
							e.printStackTrace();
							msg.what = -1;
							msg.obj = e;
						}
						joinHandler.sendMessage(msg);
					}
				}.start();
				break;
			case 1:
				// Details opens with the selected meeting's id, which is 0 when the header row was
				// pressed.
				Intent meetingDetail = new Intent(this, MeetingDetail_Activity.class);
				Bundle meetingBundle = new Bundle();
				meetingBundle.putInt("meetingid", meetingid);
				meetingDetail.putExtras(meetingBundle);
				startActivity(meetingDetail);
				break;
			case 2:
				Intent meetingModify = new Intent(this, MeetingModify_Activity.class);
				Bundle meetingModifyBundle = new Bundle();
				// Create always passes 0, which MeetingModify_Activity takes as create mode
				// regardless of the pressed row.
				meetingModifyBundle.putInt("meetingid", 0);
				meetingModify.putExtras(meetingModifyBundle);
				startActivity(meetingModify);
				break;
	    } 
	    // Every case falls through to the superclass, so its return value, not a fixed true, is
	    // what this method reports.
	    return super.onContextItemSelected(item);
	    } 
}
