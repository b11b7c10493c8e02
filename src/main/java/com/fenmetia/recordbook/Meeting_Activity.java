/*
 * Shows the user's meetings in a pull-to-refresh list that loads one page at a time and lets the
 * user open, join, create, edit or delete a meeting. Every list load runs `loadLvMeetingData` on a
 * worker thread, which posts a message to the handler from `getLvHandler`. That handler merges the
 * page through `handleLvData` and keeps a load state in the list view's tag. The scroll listener
 * reads this tag to decide when to fetch the next page. Join and delete call the server on their
 * own threads and answer through per-call handlers that run on the UI thread.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.adapter.ListViewMeetingAdapter;
import com.fenmetia.app.bean.Meeting;
import com.fenmetia.app.bean.MeetingList;
import com.fenmetia.app.widget.NewDataToast;
import com.fenmetia.app.widget.PullToRefreshListView;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Meeting_Activity extends BaseActivity {
	
	private static String TAG = "MeetingActivity";
	
	private ImageView mHeadBack;//返回
	private ImageButton mHeadMeeting_Search;//搜索
	private ImageButton mHeadPub_post;//新建
	private ProgressBar mHeadProgress;

	private AppContext appContext;// 全局Context
	private PullToRefreshListView lvMeeting;// 会议Listview
	private ListViewMeetingAdapter lvMeetingAdapter;// 会议列表适配器
	private List<Meeting> lvMeetingData = new ArrayList<Meeting>();// 会议列表数据
	private View lvMeeting_footer;// 底部视图
	private TextView lvMeeting_foot_more;// 加载更多
	private ProgressBar lvMeeting_foot_progress;// 加载图像
	/**
	 * Running count of rows the server has returned, reset by a full load and increased by each
	 * appended page. Divided by the page size, it gives the index of the next page.
	 */
	private int lvMeetingSumData;
	/**
	 * Shared by every list load: first page, pull-to-refresh, next page and reload after a delete.
	 */
	private Handler lvMeetingHandler;
	private String username;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting);
		appContext = (AppContext) getApplication();// 初始化全局变量
		// Compared with each meeting's owner in the context menu to decide whether edit and delete
		// are offered.
		username = appContext.getUserName();//当前登录用户名
		
		//返回
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));

		// 会议查询
		mHeadProgress = findViewById(R.id.main_head_progress);
		mHeadMeeting_Search = findViewById(R.id.meeting_head_search);
		mHeadMeeting_Search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				Intent intent = new Intent(Meeting_Activity.this, MeetingSearch_Activity.class);
				Meeting_Activity.this.startActivity(intent);
			}
		});
		// 会议新建
		mHeadPub_post = findViewById(R.id.meeting_head_pub_post);
		mHeadPub_post.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				Intent intent = new Intent(Meeting_Activity.this, MeetingModify_Activity.class);
                Bundle bundle = new Bundle();
                // Id 0 makes the modify screen create a new meeting, as the context menu's create
                // item does.
                bundle.putInt("meetingid",0);
                intent.putExtras(bundle);
				Meeting_Activity.this.startActivity(intent);
			}
		});
		// The list must be built first, because the handler captures the list, adapter and footer
		// views; in the other order it would capture nulls. No data is fetched here; `onResume`
		// does the first load.
		initMeetingListView();
		initMeetingListViewData();

	}
	

	// 初始化会议列表的Handler
	private void initMeetingListViewData() {
		lvMeetingHandler = this.getLvHandler(lvMeeting, lvMeetingAdapter,lvMeeting_foot_more, lvMeeting_foot_progress, 
				AppContext.PAGE_SIZE);
	}

	// 初始化会议动态列表
	private void initMeetingListView() {
		lvMeetingAdapter = new ListViewMeetingAdapter(this, lvMeetingData,
				R.layout.meeting_listitem);
		lvMeeting_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvMeeting_foot_progress = lvMeeting_footer
				.findViewById(R.id.listview_foot_progress);
		lvMeeting_foot_more = lvMeeting_footer
				.findViewById(R.id.listview_foot_more);
		lvMeeting = findViewById(R.id.frame_listview_meeting);
		lvMeeting.addFooterView(lvMeeting_footer);// 添加底部视图 必须在setAdapter前
		lvMeeting.setAdapter(lvMeetingAdapter);
	
		lvMeeting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lvMeeting_footer) {return;}
				Meeting mitem = null;
				// 判断是否是TextView
				if (view instanceof TextView) {
					mitem = (Meeting) view.getTag();
				} else {
					TextView tv = view.findViewById(R.id.meeting_listitem_title);
					mitem = (Meeting) tv.getTag();
				}
				if (mitem == null) {
					return;
				}
				// 打开新的一个会议信息界面
               UIHelper.showMeetingRedirect(view.getContext(), mitem);
			}
		});

		lvMeeting.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvMeeting.onScrollStateChanged(view, scrollState);
				// 数据为空--不用继续下面代码了
				if (lvMeetingData.isEmpty()) {			
					return;
				}

				boolean scrollEnd = false;
				try {
					// The list counts as scrolled to the end when the footer is the last visible
					// row. If the footer's position can't be found, the exception is read as not
					// at the end.
					if (view.getPositionForView(lvMeeting_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}

				// Tag states used across this class: 1 means more pages may exist, 2 means
				// loading, 3 means all loaded, 4 means empty. Setting 2 before the load starts
				// stops repeated scroll events from asking for the same page twice.
				int lvDataState = StringUtils
						.toInt(lvMeeting.getTag());// 获取标签，判断是否可以加载下一页
				if (scrollEnd && lvDataState == 1) {// 加载状态，滚动至最下，未加载完全
					lvMeeting.setTag(2);// 设置标签为正在加载
					lvMeeting_foot_more.setText(R.string.load_ing);
					// With a page size of 20 and 40 rows counted so far, the next index is 40 / 20
					// = 2.
					int pageIndex = lvMeetingSumData / AppContext.PAGE_SIZE;// 获得下一页
					loadLvMeetingData(pageIndex, lvMeetingHandler,
							3);// 加载
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvMeeting.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		//下拉刷新
		lvMeeting.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					// Pull-to-refresh reloads page 0 as action 2, which replaces the list and
					// counts new meetings.
					public void onRefresh() {
						loadLvMeetingData(0, lvMeetingHandler,
								2);
					}
				});
		//长按
		lvMeeting.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				// List positions are one past the data index because of the header. On the header
				// and the footer, status stays 0 and the owner stays "", so only details and create
				// are offered.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;  
				int status = 0;
				String ownerName = "";
				if (info.position > 0 && info.position <= lvMeetingData.size()) {
					status = lvMeetingData.get(info.position - 1).getStatus();
					ownerName = lvMeetingData.get(info.position - 1).getUserName();
				}
				if (status == 1) {
					menu.add(0, 0, 0, "加入");
				}
				menu.add(0, 1, 0, "详情");
				menu.add(0, 2, 0, "创建");
				// Only the owner gets edit and delete. Off a data row `ownerName` is "", so these
				// items appear there only if the user name is also "".
				if (username.equals(ownerName)) {
					menu.add(0, 3, 0,"修改");
					menu.add(0, 4, 0,"删除");
				}
			}	
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Declared final so the reply handler below can use them. The header and the footer
		// carry no meeting: id 0 and no title.
		boolean onRow = info.position > 0 && info.position <= lvMeetingData.size();
		final int meetingid = onRow ? lvMeetingData.get(info.position - 1).getId() : 0;
		final String meetingtitle = onRow ? lvMeetingData.get(info.position - 1).getTitle() : "";
		// The cases match the item ids added in `onCreateContextMenu`: 0 join, 1 details, 2
		// create, 3 edit, 4 delete.
		switch (item.getItemId()) {
		// 加入
		case 0:
		{
		    final Map<String, Object> param = new HashMap<String, Object>();
			param.put("action", "JoinMeeting");
			param.put("meetingid",String.valueOf(meetingid));
			param.put("user", appContext.getUserName());
			showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
			// Created on the UI thread, so `handleMessage` runs there and may show dialogs and
			// start activities. `what` 1 carries the server's JSON text and -1 carries the
			// AppException.
			final Handler joinHandler = new Handler() {
		         public void handleMessage(Message msg) {  	                
		        	 if (msg.what ==1 && msg.obj != null) {
		        	    String res = (String) msg.obj;
		                try {
		        		    JSONTokener jsonParser = new JSONTokener(res);
		        		    JSONObject check = new JSONObject(jsonParser);
		        		    String result = check.getString("result");
		        		    // The join screen opens only when the reply's "result" field is the
		        		    // string "true". A missing field or bad JSON lands in the catch and
		        		    // shows the failure dialog.
		        		    if (result.equals("true")) {
		        		    	Bundle bundles = new Bundle();
								bundles.putInt("meetingid", meetingid);
								bundles.putString("meetingtitle", meetingtitle);
			        			Intent intents = new Intent(Meeting_Activity.this, MeetingJoin_Activity.class);
								intents.putExtras(bundles);
				        		Meeting_Activity.this.startActivity(intents);
			        		 }else {
			        			showDialog("温馨提示", "操作失败!");     	        			 
			        		 }
		        			removeProgressDialog();
		        		 } catch (JSONException e) {
		        		    e.printStackTrace();
		        		    showDialog("温馨提示", "操作失败!");
		        		 }
		        	}else{
		        		if(msg.obj != null){
		        			((AppException)msg.obj).makeToast(Meeting_Activity.this);
		        		}
		        	}                       
		        	removeProgressDialog();
		        }
		    };
		     // The server call runs off the UI thread, and its outcome always comes back as one
		     // message to `joinHandler`.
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
		    }
		// 详情
		case 1:
		{	            
			Intent intent = new Intent(this,MeetingDetail_Activity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("meetingid", meetingid);
            intent.putExtras(bundle);
            startActivity(intent);
			break;
        }
		// 创建
		case 2:
		{	            
			Intent intent = new Intent(this,MeetingModify_Activity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("meetingid", 0);
            intent.putExtras(bundle);
            startActivity(intent);
			break;
		}
		// 修改
		case 3:
		{	            
			Intent intent = new Intent(this,MeetingModify_Activity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("meetingid", meetingid);
            intent.putExtras(bundle);
            startActivity(intent);
			break;
		}
	    // 删除
	    case 4:
		{		
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("action", "DelMeeting");
			params.put("meetingid",String.valueOf(meetingid));
			showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
			final Handler deleteHandler = new Handler() {
		         public void handleMessage(Message msg) {  	                
		        	 if (msg.what ==1 && msg.obj != null) {
		        	    String res = (String) msg.obj;
		                try {
		        		    JSONTokener jsonParser = new JSONTokener(res);
		        		    JSONObject check = new JSONObject(jsonParser);
		        		    String result = check.getString("result");
		        		    if (result.equals("true")) {
		        		    	    // After a delete succeeds, the first page is reloaded as a
		        		    	    // refresh, so the deleted row leaves the list.
		        		    	    loadLvMeetingData(0, lvMeetingHandler, 2);
			        		 }else {
			        			showDialog("温馨提示", "操作失败!");    	        			 
			        		 }
		        			removeProgressDialog();
		        		 } catch (JSONException e) {
		        		    e.printStackTrace();
		        		    showDialog("温馨提示", "操作失败!");
		        		 }
		        	}else{
		        		if(msg.obj != null){
		        			((AppException)msg.obj).makeToast(Meeting_Activity.this);
		        		}
		        	}                       
		        	removeProgressDialog();
		        }
		     };
		     new Thread() {
		        public void run() {
		        	 Message msg = new Message();
		             try {
		    			 String res = ((AppContext) getApplication()).DeleteMeetingInfo(params);
		    			 msg.what = 1;
		    			 msg.obj = res;
					 } catch (AppException e) {
						 e.printStackTrace();
						 msg.what = -1;
						 msg.obj = e;
					 }
					 deleteHandler.sendMessage(msg);
		         }
		     }.start();
			break;
		}
		default:
			break;
		}
		// The chosen action is started above; the value returned is always the superclass result.
		return super.onContextItemSelected(item);

	}
		

	// 线程加载会议列表数据
	private void loadLvMeetingData(final int pageIndex, final Handler handler,
			final int action) {
        // Actions 2 (refresh) and 3 (next page) ask `getMeetingList` to refresh, and any other
        // action code does not. The action goes back in `arg1`, so the handler knows how to merge
        // the page.
        new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2
						|| action == 3)
					isRefresh = true;
				try {
					MeetingList meeting = appContext.getMeetingList(pageIndex, isRefresh);
					// A success carries the count from `getPageSize` in `what`, which is zero or
					// more. The handler reserves -1 for an error, with the exception in `obj`.
					msg.what = meeting.getPageSize();
					msg.obj = meeting;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;// 告知handler当前action
				msg.arg2 = 8;// 数据类型
				handler.sendMessage(msg);//发送
			}
		}.start();
	}

	
	/**
	 * listview数据处理
	 * 
	 * @param lv
	 * @param adapter
	 * @param more
	 * @param progress
	 * @param pageSize
	 *            每页数量
	 */
	@SuppressLint("HandlerLeak")
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter, final TextView more, final ProgressBar progress,
			final int pageSize) {
		// Runs on the thread that called `getLvHandler`, here the UI thread from `onCreate`, so it
		// may update the adapter and views.
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg2, msg.arg1);
					// A count under the page size means the last page came back. For example, 12
					// rows with a page size of 20 sets state 3 and shows "load full". A full page
					// sets state 1, so scrolling to the end fetches again.
					if (msg.what < pageSize) {
						lv.setTag(3);// 完成
						adapter.notifyDataSetChanged();// 增加item数量
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					// An error resets the state to 1, so the next scroll to the end retries the
					// load.
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(Meeting_Activity.this);
				}
				// An empty adapter overrides the states set above with 4, which the scroll
				// listener never treats as loadable.
				if (adapter.getCount() == 0) {
					lv.setTag(4);// 空数据 什么都不处理
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(View.GONE);// 进度条不显示
				mHeadProgress.setVisibility(View.GONE);// 头标题进度条不显示
				mHeadPub_post.setVisibility(View.VISIBLE);// 新建按钮显示
				mHeadMeeting_Search.setVisibility(View.VISIBLE);// 查询按钮显示

				// Only actions 2 and 4 close the pull-to-refresh header and jump to the top. A
				// next-page load (3) keeps the scroll position.
				if (msg.arg1 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+ new Date().toLocaleString());
					lv.setSelection(0);
				} else if (msg.arg1 == 4) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	// 处理listview数据
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		// Actions 1, 2 and 4 replace the list with the page, and action 3 appends to it. `objtype`
		// is not read.
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;// 新加载数据-只有刷新动作才会使用到
			MeetingList nlist = (MeetingList) obj;
			// A full load restarts the running count at this page's size.
			lvMeetingSumData = what;
			if (actiontype == 2) {
				// 是否有最新数据
				if (lvMeetingData.size() > 0) {
					// Counts returned meetings whose id isn't already shown. For example, with ids
					// {5,6} shown and {6,7,8} returned, newdata is 2, so the toast reports 2.
					for (Meeting newMeeting : nlist.getMeetinglist()) {
						boolean found = false;
						for (Meeting shownMeeting : lvMeetingData) {
							if (newMeeting.getId() == shownMeeting.getId()) {
								found = true;
								break;
							}
						}
						if (!found)
							newdata++;
					}
				} else {
					// With nothing shown, every returned row counts as new.
					newdata = what;
				}
			}

			// The count above must come first, because the old rows are gone after the clear.
			lvMeetingData.clear();// 先清除原有数据
			lvMeetingData.addAll(nlist.getMeetinglist());

			// 处理listview数据
			if (actiontype == 2) {
				// 提示新消息
				if (newdata > 0) {
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();//如音铃状态
				}
			}
			break;
		case 3:
			MeetingList list = (MeetingList) obj;
			// Every returned row is added to the count, even one skipped as a duplicate below, so
			// the next page index keeps moving forward.
			lvMeetingSumData += what;
			if (lvMeetingData.size() > 0) {
				// Appends only ids not already shown. For example, with ids {1,2,3} shown and
				// {3,4} returned, only 4 is added.
				for (Meeting newMeeting : list.getMeetinglist()) {
					boolean found = false;
					for (Meeting shownMeeting : lvMeetingData) {
						if (newMeeting.getId() == shownMeeting.getId()) {
							found = true;
							break;
						}
					}
					if (!found)
						lvMeetingData.add(newMeeting);
				}
			} else {
				lvMeetingData.addAll(list.getMeetinglist());
			}
			break;
		}
	}
    
	public void Refresh(){
		loadLvMeetingData(0, lvMeetingHandler,
				2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
		// 子页面修改成功 返回刷新 标识
		if (resultCode == RESULT_OK) {
			boolean isRefresh = false;
			switch (requestCode) {
			case 1080:
				// Both request codes reload the first page when the returned intent carries
				// "success" as true.
				isRefresh = mIntent.getBooleanExtra("success", false);
				if (isRefresh) {
					loadLvMeetingData(0, lvMeetingHandler,2);
				}
				break;
			case 1081:
				isRefresh = mIntent.getBooleanExtra("success", false);
				if (isRefresh) {
					loadLvMeetingData(0, lvMeetingHandler,2);
				}
				break;
			default:
				break;
			}
		}
	}
   
	  @Override
	  protected void onResume() {
		
		   // Reloads the first page each time the screen comes to the front, including its first
		   // start after `onCreate`.
		   loadLvMeetingData(0, lvMeetingHandler,
					2);
		  
		  super.onResume();
		}
	  @Override
	  public void onPause(){
		super.onPause();
	 }

}
