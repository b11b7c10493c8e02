/*
 * Shows one meeting's details and its record list. Every server call runs on a worker thread, and
 * the result comes back through a Handler created on the main thread, so views are only touched in
 * handleMessage. onCreate reads meetingid from the extras, wires the buttons and starts the
 * meeting-info fetch; that fetch fills the header, sets the status, and hides the owner-only
 * controls. initData then loads the first page of records into mDataArrays, the list the adapter
 * shows. meetingtitle is written by the info fetch and read by both join paths, so joining before
 * the fetch succeeds sends an empty title.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.adapter.ChatMsgViewAdapter;
import com.fenmetia.app.bean.MeetRecord;
import com.fenmetia.app.bean.MeetRecordList;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 密记-会议详细界面
 * <p/>
 * 显示会议详细信息和密记明细
 *
 */
public class MeetingDetail_Activity extends BaseActivity {

    protected static final String TAG = "MeetingDetail_Activity";
    /**
     * Built once when the class loads, from the external storage root. initData makes the record
     * cache directory under it.
     */
    private final static String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fenmetia/meetrecord/";
    private ListView mListView;
    private ChatMsgViewAdapter mAdapter;
    /**
     * The same list instance is handed to the adapter, so handleLvData changes what the ListView
     * shows once notifyDataSetChanged is called.
     */
    private List<MeetRecord> mDataArrays = new ArrayList<MeetRecord>();
    /**
     * Directory passed to ChatMsgViewAdapter; initData creates it on disk if absent.
     */
    private File cache;
    private String username; // 用户名
    private TextView mHeadTitle;
    private ImageView mHeadBack;
    private TextView mMeetingTitle;
    private TextView mMeetingMember;
    private TextView mMeetingDate;
    /**
     * Set from the launching extras in onCreate and sent as a string in the join and delete
     * requests and in both fetches.
     */
    public int meetingid = 0;// 秘密会议ID
    private ImageButton btnMeetingJoin;
    private ImageButton btnMeeting_modify;
    private ImageButton btnMeeting_Delete;
    private TextView mMeetingStatus;
    public int meetingstatus = 0; // 秘密会议状态
    /**
     * Empty until the meeting-info handler stores the unescaped title; the join handlers forward
     * it to MeetingJoin_Activity.
     */
    public String meetingtitle = ""; // 秘密会议标题
    public String meetingkey = "";
    public String meetingmember = "";
    private LinearLayout mTitleLayout; //上半部分
    private LinearLayout mAdditionalLayout; //下半部分

    /**
     * Receives record pages from loadLvData; built by getLvHandler in initData.
     */
    private Handler lvHandler;
    private AppContext appContext;
    /**
     * Receives the meeting-info response. It must be assigned before the fetch thread starts,
     * because that thread reads this field to send its message.
     */
    private Handler mHandler;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetingdetail);

        appContext = (AppContext) getApplication();
        username = appContext.getUserName();

        // 获得通过bundle传递的会议号
        final Bundle bundle = getIntent().getExtras();
        // Bundle.getInt yields 0 when "meetingid" is missing, so such a launch requests meeting 0.
        meetingid = bundle.getInt("meetingid");

        // 设置头布局标题
        mHeadTitle = findViewById(R.id.MeetingDetail_Activity_title);
        mHeadTitle.setText("浏览会议");
        // 返回按钮
        mHeadBack = findViewById(R.id.head_back);
        mHeadBack.setOnClickListener(UIHelper.finish(MeetingDetail_Activity.this));
        // 设置上半部分布局点击事件
        mTitleLayout = findViewById(R.id.title_layout);
        mAdditionalLayout = findViewById(R.id.additional_layout);
        mTitleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping the upper block toggles the lower block between GONE and VISIBLE. An
                // INVISIBLE state counts as not GONE and becomes GONE.
                if (mAdditionalLayout.getVisibility() == View.GONE) {
                    mAdditionalLayout.setVisibility(View.VISIBLE);
                } else {
                    mAdditionalLayout.setVisibility(View.GONE);
                }
            }
        });
        // 加入会议按钮
        btnMeetingJoin = findViewById(R.id.meeting_join);
        btnMeetingJoin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request body for the join call: action name, the meeting id as a string, and the
                // current user's name.
                final Map<String, Object> param = new HashMap<String, Object>();
                param.put("action", "JoinMeeting");
                param.put("meetingid", String.valueOf(meetingid));
                param.put("user", appContext.getUserName());

                showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
                // Created inside onClick on the main thread, so handleMessage runs there and may
                // start activities and show dialogs.
                final Handler joinHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        // what 1 with a String means the server answered. Any other message whose
                        // obj is set carries the AppException and is shown as a toast.
                        if (msg.what == 1 && msg.obj != null) {
                            String res = (String) msg.obj;
                            try {
                                JSONTokener jsonParser = new JSONTokener(res);
                                JSONObject joResult = new JSONObject(jsonParser);
                                String strResult = joResult
                                        .getString("result");
                                // Only the exact string "true" in "result" counts as success. Any
                                // other value shows the failure dialog, and a missing "result" key
                                // lands in the JSONException branch.
                                if (strResult.equals("true")) {
                                    Bundle bundles = new Bundle();
                                    bundles.putInt("meetingid", meetingid);
                                    bundles.putString("meetingtitle", meetingtitle);
                                    Intent intents = new Intent(MeetingDetail_Activity.this, MeetingJoin_Activity.class);
                                    intents.putExtras(bundles);
                                    startActivity(intents);

                                } else {
                                    showDialog("温馨提示", "操作失败!");
                                }
                                removeProgressDialog();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showDialog("温馨提示", "操作失败!");
                            }
                        } else if (msg.obj != null) {
                            ((AppException) msg.obj).makeToast(MeetingDetail_Activity.this);
                        }
                        // Runs for every message, including parse failures and exceptions, so the
                        // progress dialog shown before the request always closes.
                        removeProgressDialog();
                    }
                };
                // Network work stays off the main thread. The thread reports what 1 with the
                // response, or what -1 with the exception.
                new Thread() {
                    public void run() {
                        Message msg = new Message();
                        try {
                            String res = ((AppContext) getApplication()).OperationMeetingInfo(param);
                            msg.what = 1;
                            msg.obj = res;
                        } catch (AppException e) {
                            msg.what = -1;
                            e.printStackTrace();
                            msg.obj = e;
                        }
                        joinHandler.sendMessage(msg);
                    }
                }.start();
            }
        });
        // 会议编辑按钮
        btnMeeting_modify = findViewById(R.id.meeting_modify);
        btnMeeting_modify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeetingDetail_Activity.this, MeetingModify_Activity.class);
                // The editor receives the same extras this screen was launched with, including
                // meetingid.
                intent.putExtras(bundle);
                startActivityForResult(intent, 1081);
                // This screen is closed as soon as the editor is started.
                MeetingDetail_Activity.this.finish();
            }
        });
        // 会议删除按钮
        btnMeeting_Delete = findViewById(R.id.record_delete);
        btnMeeting_Delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the join request, the delete request carries no user name, only the
                // action and the meeting id.
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("action", "DelMeeting");
                params.put("meetingid", String.valueOf(meetingid));

                showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
                // A handler of its own, so a page load still under way answers to the field's
                // handler and not to this one.
                final Handler deleteHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.what == 1 && msg.obj != null) {
                            String res = (String) msg.obj;
                            try {
                                JSONTokener jsonParser = new JSONTokener(res);
                                JSONObject joResult = new JSONObject(jsonParser);
                                String strResult = joResult
                                        .getString("result");
                                // On success, RESULT_OK and an extra "success"=true go back to the
                                // caller, the app cache is cleared, and this screen closes.
                                if (strResult.equals("true")) {
                                    Intent intent = new Intent(
                                            MeetingDetail_Activity.this,
                                            Meeting_Activity.class);
                                    intent.putExtra("success", true);
                                    setResult(RESULT_OK, intent);
                                    appContext.clearAppCache();
                                    finish();
                                } else {
                                    showDialog("温馨提示", "操作失败!");
                                }
                                removeProgressDialog();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showDialog("温馨提示", "操作失败!");
                            }
                        } else if (msg.obj != null) {
                            ((AppException) msg.obj).makeToast(MeetingDetail_Activity.this);
                        }
                        removeProgressDialog();
                    }
                };
                // Same worker pattern as the join call: what 1 with the response, what -1 with the
                // AppException.
                new Thread() {
                    public void run() {
                        Message msg = new Message();
                        try {
                            String res = ((AppContext) getApplication()).DeleteMeetingInfo(params);
                            msg.what = 1;
                            msg.obj = res;
                        } catch (AppException e) {
                            msg.what = -1;
                            e.printStackTrace();
                            msg.obj = e;
                        }
                        deleteHandler.sendMessage(msg);
                    }
                }.start();
            }
        });
        // 显示会议标题
        mMeetingTitle = findViewById(R.id.detail_meeting_title);
        // 显示会议成员
        mMeetingMember = findViewById(R.id.detail_meeting_member);
        // 会议日期
        mMeetingDate = findViewById(R.id.txt_detail_date);
        // 会议进行状态
        mMeetingStatus = findViewById(R.id.detail_meeting_status);

        //显示密记信息
        mListView = findViewById(R.id.listview);

        // The dialog is closed by removeProgress after two seconds, or by the handler once a
        // "true" or other result is parsed.
        showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Reached when GetMeetingInfo returned. The AppException branch below shows a
                // toast but leaves the dialog to removeProgress.
                if (msg.what == 1 && msg.obj != null) {
                    String res = (String) msg.obj;
                    try {
                        //显示会议信息
                        JSONTokener jsonParser = new JSONTokener(res);
                        JSONObject joResult = new JSONObject(jsonParser);
                        String strResult = joResult.getString("result");
                        if (strResult.equals("true")) {
                            // Each getString and getInt throws JSONException when its key is
                            // absent. So "date", "title", "key", "member", "username" and "status"
                            // must all be present, or nothing is filled in.
                            String strMeetingDate = joResult
                                    .getString("date");
                            // Only the title goes through unescape. For example, a title of
                            // "a&quot;b" is shown as a"b.
                            String strMeetingTitle = unescape(joResult
                                    .getString("title"));
                            joResult.getString("key");
                            String strMeetingMember = joResult
                                    .getString("member");
                            String strMeetingUserName = joResult
                                    .getString("username");
                            int intMeetingStatus = joResult
                                    .getInt("status");
                            // 填充会议基本信息内容显示
                            meetingtitle = strMeetingTitle;
                            // The raw date string goes to StringUtils.friendly_time, and its
                            // result is shown after the label.
                            mMeetingDate.setText("会议时间："
                                    + StringUtils
                                    .friendly_time(strMeetingDate));
                            mMeetingTitle.setText(strMeetingTitle);
                            mMeetingMember.setText(strMeetingMember);

                            // 根据会议状态显示不同标示
                            if (intMeetingStatus == 1) {
                                // Status 1 means in progress: the join button shows, and the
                                // status text gets blue styling and a join listener. Any other
                                // value, such as 0 or 2, is treated as ended.
                                btnMeetingJoin.setVisibility(View.VISIBLE);

                                mMeetingStatus.setText("进行中");
                                mMeetingStatus.setTextColor(getResources()
                                        .getColor(R.color.blue));
                                // The status label becomes a second join trigger. It sends the
                                // same JoinMeeting request as the join button and opens the same
                                // join screen.
                                mMeetingStatus
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // 操作进入会议
                                                final Map<String, Object> param = new HashMap<String, Object>();
                                                param.put("action",
                                                        "JoinMeeting");
                                                param.put("meetingid",
                                                        String.valueOf(meetingid));
                                                param.put("user",
                                                        appContext
                                                                .getUserName());

                                                showProgressDialog(getString(R.string.pull_to_refresh_refreshing_label));
                                                // Created in a click callback on the main thread,
                                                // like the other handlers, so its UI work runs
                                                // there.
                                                final Handler joinHandler = new Handler() {
                                                    public void handleMessage(
                                                            Message msg) {
                                                        if (msg.what == 1 && msg.obj != null) {
                                                            String res = (String) msg.obj;
                                                            try {
                                                                JSONTokener jsonParser = new JSONTokener(
                                                                        res);
                                                                JSONObject joResult = new JSONObject(jsonParser);
                                                                String strResult = joResult
                                                                        .getString("result");
                                                                if (strResult
                                                                        .equals("true")) {
                                                                    Bundle bundles = new Bundle();
                                                                    bundles.putInt("meetingid",
                                                                            meetingid);
                                                                    bundles.putString("meetingtitle",
                                                                            meetingtitle);
                                                                    Intent intents = new Intent(MeetingDetail_Activity.this, MeetingJoin_Activity.class);
                                                                    intents.putExtras(bundles);
                                                                    startActivity(intents);

                                                                } else {
                                                                    showDialog(
                                                                            "温馨提示",
                                                                            "操作失败!");
                                                                }
                                                                removeProgressDialog();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                showDialog("温馨提示", "操作失败!");
                                                            }
                                                        } else if (msg.obj != null) {
                                                            ((AppException) msg.obj)
                                                                    .makeToast(MeetingDetail_Activity.this);
                                                        }
                                                        removeProgressDialog();
                                                    }
                                                };
                                                new Thread() {
                                                    public void run() {
                                                        Message msg = new Message();
                                                        try {
                                                            String res = ((AppContext) getApplication())
                                                                    .OperationMeetingInfo(param);
                                                            msg.what = 1;
                                                            msg.obj = res;
                                                        } catch (AppException e) {
                                                            msg.what = -1;
                                                            e.printStackTrace();
                                                            msg.obj = e;
                                                        }
                                                        joinHandler.sendMessage(msg);
                                                    }
                                                }.start();
                                            }
                                        });
                            } else {
                                // INVISIBLE keeps the button's space in the layout while hiding
                                // it.
                                btnMeetingJoin.setVisibility(View.INVISIBLE);

                                mMeetingStatus.setText("结束");
                                mMeetingStatus.setTextColor(getResources()
                                        .getColor(R.color.red));
                            }
                            //会议管理者操作权限
                            if (!(username.equals(strMeetingUserName))) {
                                btnMeeting_Delete
                                        .setVisibility(View.INVISIBLE);
                                btnMeeting_modify
                                        .setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // A "result" other than "true" shows the failure dialog, and the
                            // header views keep their layout text.
                            showDialog("温馨提示", "操作失败!");
                        }
                        removeProgressDialog();
                    } catch (JSONException e) {
                        // A malformed response is only logged here. The dialog stays until
                        // removeProgress fires.
                        e.printStackTrace();
                    }
                } else if (msg.obj != null) {
                    ((AppException) msg.obj).makeToast(MeetingDetail_Activity.this);
                }
            }
        };
        // Fetches the meeting header. The record list below is fetched on its own thread, so the
        // two requests can finish in either order.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    String res = ((AppContext) getApplication())
                            .GetMeetingInfo(meetingid, false);
                    msg.what = 1;
                    msg.obj = res;
                } catch (AppException e) {
                    msg.what = -1;
                    e.printStackTrace();
                    msg.obj = e;
                }
                mHandler.sendMessage(msg);
            }
        }.start();

        // Closes the progress dialog two seconds after start, whether or not the fetch has
        // finished. This covers the JSON-error and exception paths that never close it.
        mHandler.postDelayed(removeProgress, 2000);

        // Started right after the header fetch, so record loading does not wait for the meeting
        // info.
        initData();
    }

    /**
     * Prepares the cache directory, builds the adapter over mDataArrays, and starts the first
     * record load only while the list is still empty.
     */
    public void initData() {
        cache = new File(FILE_SAVEPATH, "cache");
        if (!cache.exists()) {
            cache.mkdirs();
        }

        mAdapter = new ChatMsgViewAdapter(this, mDataArrays, cache);
        // Page size 10 is passed in; the handler returned does not read it.
        lvHandler = this.getLvHandler(mListView, mAdapter, 10);
        if (mDataArrays.isEmpty()) {
            // Page 0 with action 1, so handleLvData takes the plain append branch.
            loadLvData(0, lvHandler, 1);
        }
        mListView.setAdapter(mAdapter);
    }

    /**
     * The returned handler is built on the calling (main) thread. It routes record pages to
     * handleLvData and refreshes the adapter after each one.
     */
    private Handler getLvHandler(final ListView lv, final BaseAdapter adapter,
                                 final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                // A non-negative what is the page size from loadLvData, so even an empty page,
                // where what is 0, updates the list. -1 carries an AppException.
                if (msg.what >= 0) {
                    // arg2 becomes objtype and arg1 becomes actiontype. The argument order here is
                    // swapped relative to the Message fields.
                    handleLvData(msg.what, msg.obj, msg.arg2, msg.arg1);
                    adapter.notifyDataSetChanged();
                } else if (msg.what == -1) {
                    ((AppException) msg.obj).makeToast(MeetingDetail_Activity.this);
                }
            }
        };
    }

    /**
     * Loads one page of records for this meeting on a worker thread and posts the result to
     * handler, tagged with action.
     */
    private void loadLvData(final int pageIndex, final Handler handler, final int action) {
        new Thread() {
            public void run() {
                Message msg = new Message();
                // Always true, so every load passes the refresh flag to getMeetRecordList.
                boolean isRefresh = true;

                try {
                    MeetRecordList list = appContext.getMeetRecordList(pageIndex, meetingid, isRefresh);
                    // The success code is the list's page size rather than a fixed 1, which is why
                    // getLvHandler tests what >= 0.
                    msg.what = list.getPageSize();
                    msg.obj = list;
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                // action travels in arg1 and selects the merge branch in handleLvData. arg2 is
                // always 1.
                msg.arg1 = action;
                msg.arg2 = 1;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Merges a fetched MeetRecordList into mDataArrays on the main thread. Records are matched by
     * id with ==. obj must be a MeetRecordList for actions 1 to 4; other actions change nothing.
     */
    private void handleLvData(int what, Object obj, int objtype, int actiontype) {
        int newdata = 0;
        // Example with listed ids {1,2} and fetched ids {2,3}: actions 1, 2 and 4 give {1,2,2,3}
        // with newdata 1, while action 3 gives {1,2,3}.
        switch (actiontype) {
            case 1:
            case 2:
            case 4:
                MeetRecordList nlist = (MeetRecordList) obj;
                // When the list is empty, the scan is skipped and newdata stays 0.
                if (mDataArrays.size() > 0) {
                    for (MeetRecord newRecord : nlist.getMeetRecordlist()) {
                        boolean found = false;
                        for (MeetRecord listedRecord : mDataArrays) {
                            if (newRecord.getId() == listedRecord.getId()) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            newdata++;
                        }
                    }
                }
                // Appends the whole fetched page, whatever the id scan above counted.
                mDataArrays.addAll(nlist.getMeetRecordlist());
                break;
            // Adds only records whose id is not already listed, so repeated loads of the same page
            // do not duplicate rows.
            case 3:
                MeetRecordList list = (MeetRecordList) obj;
                if (mDataArrays.size() > 0) {
                    for (MeetRecord newRecord : list.getMeetRecordlist()) {
                        boolean found = false;
                        for (MeetRecord listedRecord : mDataArrays) {
                            if (newRecord.getId() == listedRecord.getId()) {
                                found = true;
                                break;
                            }
                        }
                        // The check runs against mDataArrays as it grows, so two records with the
                        // same id in one page are added only once.
                        if (!found) {
                            mDataArrays.add(newRecord);
                        }
                    }
                } else {
                    // With nothing listed there is nothing to compare against, so the page is
                    // appended as is.
                    mDataArrays.addAll(list.getMeetRecordlist());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created when the activity object is constructed, so it already exists when onCreate posts it
     * on mHandler.
     */
    private Runnable removeProgress = new Runnable() {

        @Override
        public void run() {
            removeProgressDialog();
        }

    };


    /**
     * Decodes decimal numeric references such as "&#65;" into single chars, then three named
     * entities. Example: "a&#65;&quot;b" becomes "aA\"b". s must not be null. Each code is cast to
     * char, so only its low 16 bits survive.
     */
    public static String unescape(String s) {
        // The loop ends because each successful decode shortens the string. For example, "&#5;"
        // (four chars) becomes one char, and each failure moves the search past its ';'.
        int n = s.indexOf("&#");
        while (n >= 0) {
            // The code runs from n+2 up to the next ';'. If no ';' follows, decoding stops
            // entirely, and any later "&#" text stays raw.
            int m = s.indexOf(";", n + 2);
            if (m < 0) {
                break;
            }

            try {
                // Integer.parseInt rejects an empty code, a non-digit code or one beyond int
                // range, which all land in the catch. "&#65601;" gives 65601-65536=65, that is
                // "A".
                s = s.substring(0, n) + (char) Integer.parseInt(s.substring(n + 2, m)) + s.substring(m + 1);
            } catch (Exception e) {
                // Not a decimal reference: it stays as it is and the search goes on after it.
                n = s.indexOf("&#", m);
                // Skips the restart below, so a failed reference is not retried from the start of
                // the string.
                continue;
            }
            // The search restarts from the start of the already decoded string, so decoded text is
            // scanned again: "&#38;#65;" first becomes "&#65;" and then "A".
            n = s.indexOf("&#");
        }

        // 替换常用转义字符
        s = s.replace("&quot;", "\"");
        // Runs after all numeric decoding, so a decoded "&#38;" followed by "gt;" also ends up as
        // ">".
        s = s.replace("&gt;", ">");
        // "&amp;" is replaced last, so "&amp;gt;" becomes the literal text "&gt;" rather than ">".
        s = s.replace("&amp;", "&");

        return s;
    }
}
