/*
 * Shows a paged, pull-to-refresh list of the recordings stored for one category and lets the user
 * open, create, modify or delete them. Background threads read pages through
 * AppContext.getReporterList and post a Message whose what is the row count (or -1 on error) and
 * whose arg1 is the action code; getLvHandler's handler passes it to handleLvData, which merges
 * the rows into lvReporterData, the list behind the adapter. The list view's tag holds the load
 * state: 1 more may follow, 2 loading, 3 last page reached, 4 empty. When a new recording is
 * saved, uploadFile sends its fields to the server while a one-second poll waits for the finish
 * file, then finishSample joins the .pcm segments into one file.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.adapter.ListViewLocalReporterAdapter;
import com.fenmetia.app.dao.ReporterDao;
import com.fenmetia.app.widget.NewDataToast;
import com.fenmetia.app.widget.PullToRefreshListView;
import com.fenmetia.common.FileUtils;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;
import com.fenmetia.model.FileInfo;
import com.fenmetia.model.LocalReporter;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Reporter_Activity extends BaseActivity {
	private static String TAG = "ReporterActivity";
	private AppContext appContext;
	private PullToRefreshListView lvReporter;
	private ImageButton btnRecord;
	private ImageView btnHeaderMenu,mHeadBack;
	private LinearLayout mRecordlayout,mEditLayout;
	private Button btnSelectAll,btnDeSelectAll,btnConfirmDelete;
	private ProgressBar lvReporter_foot_progress,mHeadProgress;
	private TextView lvReporter_foot_more,mRecordTitle;
	private ListViewLocalReporterAdapter lvReporterAdapter;
	/**
	 * Rows on screen, handed to the adapter at construction; reload paths clear it first so the
	 * refresh merge in handleLvData starts from an empty list.
	 */
	private List<LocalReporter> lvReporterData = new ArrayList<LocalReporter>();
	private LinearLayout mNoDataLayout;
	private String mVoicePath;
	private View lvReporter_footer ;
	private Handler lvReporterHandler;
	/**
	 * Rows loaded so far: reset to the first page's count on refresh and increased on each
	 * load-more; divided by PAGE_SIZE to pick the next page.
	 */
	private int lvReporterSumData;
	public int cateid=0;
	public String catetitle="";
	private final Handler mHandler = new Handler();
	/**
	 * True while edit mode is on, that is, check boxes shown and the edit bar in place of the
	 * record bar.
	 */
	private boolean isClicked = false;
	/**
	 * mTimeOut counts one-second polls in mWaitSave; at maxTimeOut the merge runs even if the
	 * finish file has not appeared.
	 */
	private int mTimeOut = 0,maxTimeOut = 15;
	private File sampleDir;
	private String truename;
	private String username;
	private String newPath,mfinishFile;
	/**
	 * Scratch lists for deletion: listItemID gets the _id of each checked row, mlistCheck one
	 * false per unchecked row, and mChecked is the adapter's check list, indexed like
	 * lvReporterData.
	 */
	private List<Integer> listItemID =  new ArrayList<Integer>();
	private List<Boolean> mlistCheck =  new ArrayList<Boolean>();
	private List<Boolean> mChecked =  new ArrayList<Boolean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reporter);
		appContext = (AppContext)getApplication();	
		username = appContext.getUserName();
		truename = appContext.getTrueName();
		// Recordings live under fenmetia/voice/ on external storage, created if absent; segments go
		// in its temp/ subfolder.
		mVoicePath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/fenmetia/voice/";
		if (!FileUtils.checkFilePathExists(mVoicePath)) {
			FileUtils.createDirectory(mVoicePath);
		}
		Bundle bundle =  this.getIntent().getExtras();
		// This category id selects which rows getReporterList returns; uploadFile later replaces
		// it with the "cateid" value returned by the recording screen.
		cateid = bundle.getInt("cateId");
		catetitle = bundle.getString("cateTitle");
		catetitle = !StringUtils.isEmpty(catetitle)?catetitle:getString(R.string.mainPageReJi);
		mRecordTitle = this.findViewById(R.id.record_activity_title);
		mRecordTitle.setText(catetitle);
		mHeadBack= findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));
		mHeadProgress = findViewById(R.id.main_head_progress);
		mRecordlayout = this.findViewById(R.id.record_layout);
		mEditLayout = this.findViewById(R.id.edit_layout);
		btnHeaderMenu = this.findViewById(R.id.main_head_menu);
		btnHeaderMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The header menu button toggles edit mode: check boxes and the edit bar on, or
				// off with the record bar restored.
				if(isClicked)
				{
					lvReporterAdapter.setDisplayCheckBox(false);
					lvReporterAdapter.notifyDataSetChanged();
					mRecordlayout.setVisibility(View.VISIBLE);
					mEditLayout.setVisibility(View.INVISIBLE);
					isClicked = false;
				}else{
					lvReporterAdapter.setDisplayCheckBox(true);
					lvReporterAdapter.notifyDataSetChanged();
					mRecordlayout.setVisibility(View.INVISIBLE);
					mEditLayout.setVisibility(View.VISIBLE);
					isClicked = true;
				}

			}
		});
		btnSelectAll = this.findViewById(R.id.btn_selectall);
		btnDeSelectAll = this.findViewById(R.id.btn_deselectall);
		btnConfirmDelete = this.findViewById(R.id.btn_delete);
		// Order matters: the adapter and footer views must exist before initReporterListViewData
		// builds the handler from them, and that handler must be set before onResume's first load.
		initView();
		initReporterListView();
		initReporterListViewData();
		//全选
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mChecked = lvReporterAdapter.getChecked();
				// Marks every row by index; the adapter's list must hold at least one entry per
				// row.
				for(int i = 0;i < lvReporterData.size();i++){
					mChecked.set(i,true);
				}
				lvReporterAdapter.setChecked(mChecked);
				lvReporterAdapter.notifyDataSetChanged();
			}
		});
		//反选
		btnDeSelectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mChecked = lvReporterAdapter.getChecked();
				for(int i = 0;i < lvReporterData.size();i++){
					// Inverts each row's check, so checked rows become unchecked and the rest
					// checked.
					if(mChecked.get(i)){
						mChecked.set(i, false);
					}else{
						mChecked.set(i, true);
					}
				}
				lvReporterAdapter.setChecked(mChecked);
				lvReporterAdapter.notifyDataSetChanged();
			}
		});
		//删除
		btnConfirmDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				listItemID.clear();
				mlistCheck = new ArrayList<Boolean>();
				mChecked = lvReporterAdapter.getChecked();
				// Splits rows by check state: checked ones give ids to delete, unchecked ones a
				// false entry, so the list handed to the adapter has one entry per remaining row.
				for(int i = 0;i < mChecked.size();i++){
					if(mChecked.get(i)){
						listItemID.add(lvReporterData.get(i).get_id());
					}else{
						mlistCheck.add(false);
					}
				}
				// With nothing checked only a notice is shown; otherwise deletion waits for the
				// dialog's confirm button.
				if (listItemID.size() == 0){
					showDialog("温馨提示", "没有选中任何记录",true);
				}else{
					showDialog("温馨提示", "删除后无法恢复!\r\n确定要删除所选的项目吗?",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							int id;
							ReporterDao reporterDao = new ReporterDao(Reporter_Activity.this);
							reporterDao.startWritableDatabase(false);
							// All checked rows are deleted within one writable-database session,
							// opened before the loop and closed after it.
							for(int i = 0;i < listItemID.size(); i++){
								id = listItemID.get(i);
								reporterDao.delete(id);
							}						
							reporterDao.closeDatabase(false);
							lvReporterAdapter.setChecked(mlistCheck);
							showToast("删除成功!");
							// Clearing first makes the refresh in handleLvData take its empty-list
							// branch and rebuild rows and checks from the fresh page.
							lvReporterData.clear();
							loadLvReporterData(0, lvReporterHandler, 2);
						}
					});
				}
			}
		});		
	}
	private void initView() {
		//新建录音按钮
		btnRecord = findViewById(R.id.record_button);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("cateId", cateid);
				bundle.putString("cateTitle", catetitle);				
				// reporterid 0 opens the recording screen for a new recording; request code 1080
				// sends its result to the upload path in onActivityResult.
				bundle.putInt("reporterid", 0);
				Intent intent = new Intent(Reporter_Activity.this, ReporterRecord_Activity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1080);
			}
		});  
	}
	private void initReporterListViewData(){		
		lvReporterHandler = this.getLvHandler(lvReporter, lvReporterAdapter, lvReporter_foot_more, lvReporter_foot_progress, AppContext.PAGE_SIZE);
	}
	
	private void initReporterListView(){
		lvReporterAdapter = new ListViewLocalReporterAdapter(this, lvReporterData, R.layout.audio_play_layout);
		lvReporter_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvReporter_foot_progress = lvReporter_footer.findViewById(R.id.listview_foot_progress);
		lvReporter_foot_more = lvReporter_footer.findViewById(R.id.listview_foot_more);
		lvReporter = findViewById(R.id.frame_listview_reporter);
		// The footer holds the "load more" text and progress bar updated by the list handler; the
		// scroll listener also uses it to detect the end of the list.
		lvReporter.addFooterView(lvReporter_footer);//添加底部栏
		lvReporter.setAdapter(lvReporterAdapter);
		mNoDataLayout =this.findViewById(R.id.record_nodata_layout);
		lvReporter.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvReporter.onScrollStateChanged(view, scrollState);

				// With no rows there is nothing to page past, so only the pull-to-refresh
				// behaviour above runs.
				if(lvReporterData.isEmpty()) return;

				boolean scrollEnd = false;
				try {
					// The end is reached when the footer is the last visible item; any exception
					// from the position lookup counts as not at the end.
					if(view.getPositionForView(lvReporter_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				int lvDataState = StringUtils.toInt(lvReporter.getTag());
				// Paging starts only in state 1; setting state 2 first stops further scroll events
				// from starting a second load while this one runs.
				if(scrollEnd && lvDataState == 1)
				{
					lvReporter.setTag(2);
					lvReporter_foot_more.setText(R.string.load_ing);
					// With PAGE_SIZE 20 and 40 rows loaded, pageIndex is 40 / 20 = 2, the third
					// page; action 3 makes handleLvData append.
					int pageIndex = lvReporterSumData / AppContext.PAGE_SIZE;
					loadLvReporterData(pageIndex, lvReporterHandler, 3);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvReporter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		lvReporter.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {			
			public void onRefresh() {
				loadLvReporterData(0, lvReporterHandler, 2);
			}
		});
		//注册上下文菜单（即长按菜单）
		this.lvReporter.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {	
			public void onCreateContextMenu(ContextMenu menu, View view,ContextMenu.ContextMenuInfo menuInfo) 
			{	
				// The footer row gets no menu, so item selection is only reached for data rows.
				if(view != lvReporter_footer){					
					// Item ids 0 to 3 are the case labels in onContextItemSelected: details,
					// create, modify, delete.
					menu.add(0, 0, 0, "详情");
					menu.add(0, 1, 0, "创建");
					menu.add(0, 2, 0, "修改");
					menu.add(0, 3, 0, "删除");
				}				
			}
		});
	}
	//长按菜单响应函数
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  
		// The data index is the menu position minus one; both the local _id and the server-side
		// reporter id are read from that row.
		int _ID = lvReporterData.get(info.position-1).get_id();
		final int reporterid =  lvReporterData.get(info.position-1).getReporterId();
		switch (item.getItemId()) {
		case 0:			
			Intent intent = new Intent(this, ReporterDetail_Activity.class);	
			Bundle bundle = new Bundle();
			bundle.putInt("id", _ID);
			bundle.putInt("cateId", cateid);
			bundle.putString("cateTitle", catetitle);
			bundle.putInt("reporterid", reporterid);
			intent.putExtras(bundle);
			startActivityForResult(intent,1082);
			break;
		// Create opens the recording screen with reporterid 0, as the record button does, but also
		// passes this row's id.
		case 1:
			Bundle bundle1 = new Bundle();
			bundle1.putInt("id", _ID);
			bundle1.putInt("cateId", cateid);
			bundle1.putString("cateTitle", catetitle);
			bundle1.putInt("reporterid", 0);
			Intent intent1 = new Intent(this, ReporterRecord_Activity.class);
			intent1.putExtras(bundle1);
			startActivityForResult(intent1, 1080);
			break;
		case 2:
			Intent intent2 = new Intent(this, ReporterModify_Activity.class);	
			Bundle bundle2 = new Bundle();
			bundle2.putInt("id", _ID);
			bundle2.putInt("cateId", cateid);
			bundle2.putString("cateTitle", catetitle);
			bundle2.putInt("reporterid", reporterid);
			intent2.putExtras(bundle2);
			startActivityForResult(intent2,1081);
			break;
		// Deletes the local row at once; the server copy is removed on a background thread only
		// when the row has a server id above zero, and a failure there is only printed.
		case 3:
			ReporterDao reporterDao = new ReporterDao(this);
			reporterDao.startWritableDatabase(false);
			reporterDao.delete(_ID);						
			reporterDao.closeDatabase(false);
			if(reporterid > 0){
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("action", "DelReporter");
				params.put("reporterid", String.valueOf(reporterid));
				new Thread(){
					public void run() {
						try {
							((AppContext) getApplication()).DeleteReporterInfo(params);
						} catch (AppException e) {
							e.printStackTrace();
						}
					}
				}.start();
			} 
			lvReporterData.clear();
			loadLvReporterData(0, lvReporterHandler, 2);
			break;			
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	//加载线程
	private void loadLvReporterData(final int pageIndex,final Handler handler, final int action){	
		new Thread(){public void run() {
			 //load data
			 Message msg = new Message();
             boolean isRefresh = false;
		     // Refresh (2) and load-more (3) both pass isRefresh true to getReporterList.
		     if(action == 2 || action == 3)
		    	 isRefresh = true;
		     try {
	             List<LocalReporter> list =  appContext.getReporterList(pageIndex,cateid,isRefresh);
	             // what carries the row count or -1 for failure; arg1 the action code, read by the
	             // handler; arg2 (8) reaches handleLvData as objtype.
	             msg.what = list.size();
	             msg.obj = list;
             } catch (AppException e) {
            	 e.printStackTrace();
                 msg.what = -1;
                 msg.obj = e;
             }    
             msg.arg1 = action;
             msg.arg2 = 8;
             // The handler was created on the main thread in onCreate, so handleMessage, and with
             // it every list change, runs there.
             handler.sendMessage(msg);
		}}.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize){
		return new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what >= 0){
					handleLvData(msg.what, msg.obj, msg.arg2,msg.arg1);
					// A short page (count below pageSize) sets state 3 and hides the footer text;
					// a full page sets state 1 so scrolling to the end fetches the next.
					if(msg.what < pageSize){
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setVisibility(View.GONE);
					}else if(msg.what == pageSize){  
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setVisibility(View.VISIBLE);
						more.setText(R.string.load_more);
					}
				}else if(msg.what == -1){
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(Reporter_Activity.this);
				}
				// Checked after every message: an empty adapter sets state 4 and swaps the list
				// for the no-data layout.
				if(adapter.getCount()==0){
					lv.setTag(4);
					more.setText(R.string.load_empty);
					mNoDataLayout.setVisibility(View.VISIBLE);
					lvReporter.setVisibility(View.GONE);
				}else{
					mNoDataLayout.setVisibility(View.GONE);
					lvReporter.setVisibility(View.VISIBLE);
				}
				progress.setVisibility(ProgressBar.GONE);
				mHeadProgress.setVisibility(ProgressBar.GONE);
				// A refresh (2) ends with an "updated" timestamp and scrolls to the top; action 4
				// ends without text; load-more (3) leaves the header alone.
				if(msg.arg1==2){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					lv.setSelection(0);
				}else if(msg.arg1==4){
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	//数据处理
	private void handleLvData(int what, Object obj, int objtype, int actiontype) 
	{

		// Actions 1, 2 and 4 share one branch but only 2 merges rows; 3 appends a further page.
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;
			List<LocalReporter> nlist = (List<LocalReporter>)obj;
			lvReporterSumData = what;
			mChecked = new ArrayList<Boolean>();
			// On refresh, a row whose _id is already shown takes the freshly read values, so a later
			// read's server id wins; new ones go to the top.
			// The check list is rebuilt all false, one entry per row, so earlier selections are
			// dropped.
			if(actiontype == 2){
				if(lvReporterData.size() > 0){					
					for(LocalReporter newItem : nlist){
						boolean found = false;
						for(LocalReporter shownItem : lvReporterData){
							if(newItem.get_id() == shownItem.get_id()){
								found = true;
								// The shown row is replaced in place at its own index, so its
								// position in the list stays the same.
								lvReporterData.set(lvReporterData.indexOf(shownItem), newItem);
								break;
							}
						}
						if(!found){
							newdata++;
							// Each unseen row goes to index 0, so two new rows A then B end up as
							// B, A above the older ones.
							lvReporterData.add(0,newItem);
						}
						for(int i = 0;i < lvReporterData.size();i++){
							mChecked.add(false);
						}
						lvReporterAdapter.setChecked(mChecked);
					}
				}
				else{
					lvReporterData.addAll(nlist);
					// one check per row: a reload after a delete may bring rows of the next page
					for(int i = 0;i < lvReporterData.size();i++)
						mChecked.add(false);
					lvReporterAdapter.setChecked(mChecked);
				}
			}	
			
			// The new-rows toast shows only on refresh, counting rows not already on screen; after
			// a clear every row is added in the else branch and none count.
			if(actiontype == 2 && newdata > 0)
				NewDataToast.makeText(this, getString(R.string.new_data_toast_message,newdata), appContext.isAppSound()).show();
			break;
		case 3:
			List<LocalReporter> list = (List<LocalReporter>)obj;
			// Adds this page's count so the next page index moves on.
			lvReporterSumData+= what;			
			mChecked = new ArrayList<Boolean>();
			if(lvReporterData.size() > 0){				
				for(LocalReporter newItem : list){	
					boolean found = false;
					for(LocalReporter shownItem : lvReporterData){
						if(newItem.get_id() == shownItem.get_id()){
							found = true;
							break;
						}
					}
					// Rows already shown, matched by _id, are skipped; new ones are appended at
					// the end.
					if(!found)	lvReporterData.add(newItem);
					for(int i = 0;i < lvReporterData.size();i++){
						mChecked.add(false);
					}
					lvReporterAdapter.setChecked(mChecked);
				}
			}
			else{
				lvReporterData.addAll(list);
			}
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
		// Any result other than RESULT_OK, such as a cancelled screen, is ignored.
		if (resultCode == RESULT_OK) {
			Boolean success = false;
			switch (requestCode) {
			case 1080:
				Bundle bundle = mIntent.getExtras();
				success = bundle.getBoolean("success");
				if (success) {
					showToast("等待保存中..");
					// The record button stays disabled until finishSample's handler re-enables it
					// after the merge.
					btnRecord.setEnabled(false);
					uploadFile(bundle);
				}
				break;
			case 1081:
				// Modify (1081) and details (1082) both reload from page 0 when the screen reports
				// success.
				if (mIntent.getBooleanExtra("success",false)) {
					lvReporterData.clear();
					loadLvReporterData(0, lvReporterHandler, 2);
				}
				break;
			case 1082:
				if (mIntent.getBooleanExtra("success",false)) {
					lvReporterData.clear();
					loadLvReporterData(0, lvReporterHandler, 2);
				}
				break;
			}

		}
	}
	
	@Override
	protected void onResume(){
		// Runs on every resume, including the first after onCreate, so the list is reloaded
		// whenever the user comes back.
		loadLvReporterData(0, lvReporterHandler, 2);
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@SuppressLint("SimpleDateFormat")
	private void uploadFile(Bundle bundle){
		String json = bundle.getString("json");
		String content = bundle.getString("content");
		String title = bundle.getString("title");
		// newPath is where finishSample's merged file is renamed to, and mfinishFile the file
		// whose appearance ends the poll.
		newPath = bundle.getString("newpath");
		int mID = bundle.getInt("mID");
		String newFileName = bundle.getString("newFileName");
		mfinishFile = bundle.getString("finishFile");
		boolean timeout = bundle.getBoolean("timeout");
		cateid = bundle.getInt("cateid");
		// Segment files are read from the temp/ folder under the voice directory.
		sampleDir = new File(mVoicePath + "temp/");
		// One timestamp, in yyyy-MM-dd HH:mm:ss form, fills both the create and update times.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		String currentDate = formatter.format(curDate);// 当前日期
		final Map<String, File> files = new HashMap<String, File>();
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "UploadReporter");
		params.put("cateid", String.valueOf(cateid));
		params.put("filename", newFileName);
		params.put("recordTitle", title);
		params.put("recordContent",content);
		params.put("recordContentJson", json);
		params.put("updateDateTime", currentDate);
		params.put("createUserName", username);
		params.put("createTrueName", truename);
		params.put("createDateTime", currentDate);
		// Created here on the main thread; gets what 1 with the response text, or -1 with the
		// AppException.
		final Handler upHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1 && msg.obj != null){
					String res = (String)msg.obj;
					JSONTokener tokener = new JSONTokener(res);
					try {
						JSONObject joResult = new JSONObject(tokener);							
						// The server reports success as the string "true"; the returned id is then
						// stored on the local row mID, and the list reloads so its rows carry it.
						if(joResult.getString("result").equals("true")){
							int reporterID = joResult.getInt("id");
							ReporterDao reporterDao = new ReporterDao(Reporter_Activity.this);
							reporterDao.startWritableDatabase(false);
							// Bind order follows the placeholders: the server id for Reporter_ID,
							// then the local row id mID for [_ID].
							String[] bindArgs = new String[] { String.valueOf(reporterID),String.valueOf(mID) };
							reporterDao.execSql("UPDATE [FENMETIA_Reporter] SET Reporter_ID=? WHERE [_ID]=?", bindArgs);
							reporterDao.closeDatabase(false);
							appContext.SetReporterInfo(reporterID,res);
							lvReporterData.clear();
							loadLvReporterData(0, lvReporterHandler, 2);
						}else{
							showDialog("温馨提示", "操作失败!");
						}
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				}else{
					if(msg.obj != null){
						((AppException)msg.obj).makeToast(Reporter_Activity.this);
					}
				}
			}
		};
		new Thread(){public void run() {
		    Message msg = new Message();
            try {
        		String str = ((AppContext) getApplication()).UploadRecord(params,files);
                msg.what = 1;
                msg.obj = str;
            } catch (AppException e) {
                e.printStackTrace();
                msg.what = -1;
                msg.obj = e;
            }
            upHandler.sendMessage(msg);
		}}.start();
		// The poll starts from zero and runs alongside the upload thread; the two finish
		// independently.
		mTimeOut = 0;
		waitSaveSample();
		if(timeout){
			// Shown when the recording screen set its timeout flag.
			showDialog("温馨提示", "如需长时间录音,请与我们联系:000-00000000",true);
		}

	}
	private void waitSaveSample(){
		// Network state is checked on every tick; once it reads offline, the merge runs at once
		// with no more waiting.
		if(appContext.isNetworkConnected()){
			mHeadProgress.setVisibility(ProgressBar.VISIBLE);
			mHandler.postDelayed(mWaitSave,1000);
		}else{
			finishSample();
		}
	}
	//每秒检查录音结束文件是否生成，超时后直接合并
	private Runnable mWaitSave = new Runnable() {
		public void run(){
			// Each tick before the cap merges if the finish file exists, else schedules another
			// tick; with maxTimeOut 15, ticks 0 to 14 check and tick 15 merges regardless.
			if (mTimeOut < maxTimeOut){
				File mFile = new File(mfinishFile);
				if(mFile.exists()){
					finishSample();
				}else{
					waitSaveSample();
				}
			}else{
				finishSample();
			}
			mTimeOut++;
		}
	};	
	private void finishSample() {
		final Handler upHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The handler runs on the main thread; it hides the header progress and re-enables
				// the record button, and it shows a failure toast only when what is not 1.
				if(msg.what != 1){
					showToast("保存失败!");
				}
				mHeadProgress.setVisibility(ProgressBar.GONE);
				btnRecord.setEnabled(true);
			}
		};
		new Thread(){public void run(){
			ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
			// The temp folder is created if absent, so an empty folder yields an empty segment
			// list.
			if (!sampleDir.exists()){
				sampleDir.mkdirs();
			}
			if (sampleDir.isDirectory()){
				File[] files = sampleDir.listFiles(fileFilter);
				for (int i = 0; i < files.length; i++){
					File file = files[i];
					FileInfo fileInfo = new FileInfo();
					fileInfo.name = file.getName();
					fileInfo.path = file.getPath();
					fileInfo.lastModified = file.lastModified();
					fileList.add(fileInfo);
				}
				// Segments are joined in order of modification time, oldest first. Files with equal
				// times are taken in name order (record001, record002, ...).
				Collections.sort(fileList, new FileComparator());
			}
			// The merged file is written as fenmetia.pcm in the voice directory, the parent of
			// temp/, and is then renamed to newPath.
			String fileName = sampleDir.getParent() + "/fenmetia.pcm";
			// The sorted segments are joined into a single file at fileName.
			FileUtils.unitePCMFile(fileList, fileName);
			File mFile = new File(fileName);
			File newfile = new File(newPath);
			// The rename to the recording's final path happens only when the merge produced a
			// file.
			if (mFile.exists()) {
				mFile.renameTo(newfile);
			}
			Message msg = new Message();
			// what is set to 1 once the thread reaches this point.
			msg.what = 1;
			upHandler.sendMessage(msg);
		}}.start();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	public class FileComparator implements Comparator<FileInfo>
	{    
		/**
		 * Ascending by modification time, ties broken by name: times 100 and 200 return -1, equal
		 * times compare the names.
		 */
		public int compare(FileInfo file1, FileInfo file2)
		{
			if (file1.lastModified == file2.lastModified) {
				return file1.name.compareTo(file2.name);
			}
			return file1.lastModified < file2.lastModified ? -1 : 1;
		}
	}
	public FileFilter fileFilter = new FileFilter(){
		public boolean accept(File file) {
			// The suffix test ignores case, so both x.pcm and x.PCM count as segments.
			return file.getName().toLowerCase().endsWith(".pcm");
		}		
	};

}
