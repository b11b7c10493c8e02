/*
 * Runs the meeting detail and chat screens against the local RecordbookServer. Data is seeded
 * through AppContext.UpdateMeeting the way the screens post it, and different accounts sign in to
 * see what each may do. Helpers build activities with a meetingid extra, wait for the background
 * loads to fill views, and read adapter rows; chat renders a message as side, user and content.
 * Failure paths go through TestSupport.failing with an unreachable address, then the same action
 * is repeated to succeed. Voice input is checked against a fake voice-input activity registered in
 * the package manager.
 */
package com.fenmetia.recordbook;

import static com.fenmetia.recordbook.TestSupport.app;
import static com.fenmetia.recordbook.TestSupport.failing;
import static com.fenmetia.recordbook.TestSupport.nowhere;
import static com.fenmetia.recordbook.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetia.app.bean.MeetRecord;
import com.iflytek.speech.SpeechUtility;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.RecordbookServer;

/** Meeting details, delete, join, chat and voice input, driven against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MeetChatTest {

	/**
	 * Mobile numbers of three seeded accounts; each test signs in with one of them and its
	 * password.
	 */
	private static final String ZHANG = "13800000001", LI = "13800000002", WANG = "13800000003";

	/**
	 * kv must hold key and value pairs in turn; every call goes through UpdateMeeting, whatever
	 * action it names.
	 */
	private static String post(String... kv) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return app().UpdateMeeting(p);
	}

	/** 张三's new meeting, the way MeetingModify_Activity sends it. */
	private static int meeting(String title, boolean inProgress) throws Exception {
		// meetingid 0 creates a meeting, and the id from the JSON answer is returned; status is
		// sent as the text "true" or "false".
		return new JSONObject(post("action", "UpdateMeeting", "meetingid", "0", "title", title, "key", "123456",
				"status", String.valueOf(inProgress), "createUserName", ZHANG, "createDateTime",
				"2024-03-05 09:30:00")).getInt("id");
	}

	private static void say(int meetingid, String user, String text) throws Exception {
		post("action", "SendMeetRecord", "meetingid", String.valueOf(meetingid), "title", text, "user", user);
	}

	private static <T extends Activity> T open(Class<T> cls, int meetingid) {
		// meetingid goes in as an int extra, and setup runs the activity to resumed.
		return Robolectric.buildActivity(cls, new Intent(app(), cls).putExtra("meetingid", meetingid)).setup().get();
	}

	private static MeetingDetail_Activity detail(int meetingid, String title) throws Exception {
		MeetingDetail_Activity a = open(MeetingDetail_Activity.class, meetingid);
		// The title view is filled by a background load, so this polls until it matches before
		// returning.
		waitUntil(() -> text(a, R.id.detail_meeting_title).equals(title));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.listview);
		// Builds a fresh row view from the adapter instead of reading on-screen children, so it
		// works before layout.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static int count(Activity a) {
		return ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount();
	}

	/** "user: content", and the row's side (Gravity.LEFT for others, RIGHT for one's own). */
	private static String chat(View row) {
		// Masking keeps only the horizontal part of the row's gravity, which tells own messages
		// from others'.
		int side = ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
		return (side == Gravity.LEFT ? "L " : side == Gravity.RIGHT ? "R " : "? ")
				+ ((TextView) row.findViewById(R.id.tv_username)).getText() + ": "
				+ ((TextView) row.findViewById(R.id.tv_chatcontent)).getText();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void detailShowsMeetingMembersButtonsAndRecords() throws Exception {
		TestSupport.serve();
		TestSupport.signIn(ZHANG, "123456");
		int id = meeting("季度总结会", true);
		post("action", "JoinMeeting", "meetingid", String.valueOf(id), "user", LI);
		say(id, LI, "大家好");
		say(id, ZHANG, "开始吧");

		MeetingDetail_Activity a = detail(id, "季度总结会");
		assertEquals("浏览会议", text(a, R.id.MeetingDetail_Activity_title));
		// The stored date-time is shown after the label as a date only.
		assertEquals("会议时间：2024-03-05", text(a, R.id.txt_detail_date));
		// The member list shows the account that joined; the creator is not listed.
		assertEquals(LI, text(a, R.id.detail_meeting_member));
		TextView status = (TextView) a.findViewById(R.id.detail_meeting_status);
		assertEquals("进行中", status.getText().toString());
		assertEquals(a.getResources().getColor(R.color.blue), status.getCurrentTextColor());
		for (int b : new int[] { R.id.meeting_join, R.id.meeting_modify, R.id.record_delete })
			assertEquals(View.VISIBLE, visibility(a, b));
		// Records load separately from the meeting, hence a second wait; row 0 is the older
		// message.
		waitUntil(() -> count(a) == 2);
		assertEquals("L " + LI + ": 大家好", chat(row(a, 0)));
		assertEquals("R " + ZHANG + ": 开始吧", chat(row(a, 1)));

		// 王五 is not the owner: no modify or delete for him
		TestSupport.signIn(WANG, "111111");
		MeetingDetail_Activity other = detail(id, "季度总结会");
		assertEquals(View.INVISIBLE, visibility(other, R.id.meeting_modify));
		assertEquals(View.INVISIBLE, visibility(other, R.id.record_delete));
		assertEquals(View.VISIBLE, visibility(other, R.id.meeting_join));
	}

	@Test
	public void ownerDeletesMeetingFromDetail() throws Exception {
		RecordbookServer server = TestSupport.serve();
		TestSupport.signIn(LI, "654321");
		// meeting always names the first account as creator, whoever is signed in.
		int id = meeting("临时会议", true);

		// 李四 did not create it: the delete button is hidden from him
		assertEquals(View.INVISIBLE, visibility(detail(id, "临时会议"), R.id.record_delete));

		TestSupport.signIn(ZHANG, "123456");
		// delete tapped, with no network, while the page still loads: the page fills in, the screen stays
		MeetingDetail_Activity early;
		// Clearing the cache makes the detail page go to the server.
		app().clearAppCache();
		// The open and the tap both happen while the server's monitor is held; the 200 ms sleep
		// lets the load start before the tap.
		synchronized (server) {
			early = open(MeetingDetail_Activity.class, id);
			Thread.sleep(200);
			failing(nowhere(), early, () -> early.findViewById(R.id.record_delete).performClick());
		}
		waitUntil(() -> text(early, R.id.detail_meeting_title).equals("临时会议"));
		assertFalse(early.isFinishing());
		MeetingDetail_Activity a = detail(id, "临时会议");
		a.findViewById(R.id.record_delete).performClick();
		waitUntil(a::isFinishing);
		// A successful delete finishes with RESULT_OK and a success extra, and afterwards the
		// server answers result "false" for that id.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("success", false));
		assertEquals("false", new JSONObject(app().GetMeetingInfo(id, true)).getString("result"));
	}

	@Test
	public void joinFromDetailButtonAndStatusText() throws Exception {
		TestSupport.serve();
		TestSupport.signIn(LI, "654321");
		int ended = meeting("已结束的会", false);
		int id = meeting("周例会", true);

		// an ended meeting: no join button, and its status text does nothing
		MeetingDetail_Activity old = detail(ended, "已结束的会");
		// A false status shows the ended text and hides the join button.
		assertEquals("结束", text(old, R.id.detail_meeting_status));
		assertEquals(View.INVISIBLE, visibility(old, R.id.meeting_join));
		old.findViewById(R.id.detail_meeting_status).performClick();
		assertNull(shadowOf(old).getNextStartedActivity());

		MeetingDetail_Activity a = detail(id, "周例会");
		// The first join attempt is made with no network; each tap after it opens
		// MeetingJoin_Activity.
		failing(nowhere(), a, () -> a.findViewById(R.id.meeting_join).performClick());
		// On a running meeting, both the join button and the status text open the join screen with
		// its id and title.
		for (int view : new int[] { R.id.meeting_join, R.id.detail_meeting_status }) {
			a.findViewById(view).performClick();
			Intent[] started = new Intent[1];
			waitUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
			assertEquals(MeetingJoin_Activity.class.getName(), started[0].getComponent().getClassName());
			assertEquals(id, started[0].getIntExtra("meetingid", 0));
			assertEquals("周例会", started[0].getStringExtra("meetingtitle"));
		}
		// Reopening the detail lists the joining account as a member, so the taps recorded the
		// join on the server.
		assertEquals(LI, text(detail(id, "周例会"), R.id.detail_meeting_member));
	}

	@Test
	public void chatSendsOwnMessageAndPollsOthers() throws Exception {
		TestSupport.serve();
		TestSupport.signIn(ZHANG, "123456");
		int id = meeting("项目讨论", true);
		ActivityController<MeetingJoin_Activity> c = Robolectric.buildActivity(MeetingJoin_Activity.class,
				new Intent(app(), MeetingJoin_Activity.class).putExtra("meetingid", id)).setup();
		MeetingJoin_Activity a = c.get();
		// The header progress turns GONE once the first record load is done, so sending starts on
		// a settled screen.
		waitUntil(() -> visibility(a, R.id.main_head_progress) == View.GONE);

		EditText edit = (EditText) a.findViewById(R.id.et_sendmessage);
		edit.setText("第一项议程");
		a.findViewById(R.id.btn_send).performClick();
		// a second tap within a second is refused and keeps the text
		edit.setText("再说一遍");
		a.findViewById(R.id.btn_send).performClick();
		assertEquals("点那么快干什么!!!", ShadowToast.getTextOfLatestToast());
		assertEquals("再说一遍", edit.getText().toString());
		// Only the first send reaches the server, and it shows as one own row.
		waitUntil(() -> count(a) == 1);
		assertEquals("R " + ZHANG + ": 第一项议程", chat(row(a, 0)));

		say(id, LI, "收到");
		// Another account's message arrives with no tap, through the screen's polling.
		waitUntil(() -> count(a) == 2);
		assertEquals("L " + LI + ": 收到", chat(row(a, 1)));

		// once the screen is gone, the poll under way ends and no other follows
		c.pause().stop().destroy();
		// Looks for live threads of the activity's inner classes whose outer instance, read
		// through the synthetic this$0 field, is this activity.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName()
				.startsWith(MeetingJoin_Activity.class.getName() + "$") && ReflectionHelpers.getField(t, "this$0") == a));
	}

	@Test
	public void recordKeepsItsTitleApartFromItsRelative() throws Exception {
		// The relative element has a title of its own, which parsing must keep out of the record's
		// title.
		String xml = "<fenmetia><MeetRecord><id>7</id><title>会议纪要</title><relative><title>附件</title>"
				+ "<url>http://localhost/a</url></relative></MeetRecord></fenmetia>";
		MeetRecord r = MeetRecord.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("会议纪要", r.getTitle());
		assertEquals("附件", r.getRelatives().get(0).title);
		assertEquals("http://localhost/a", r.getRelatives().get(0).url);
	}

	@Test
	public void voiceInputLandsAtCursorAndInstallPromptOpensDownload() throws Exception {
		TestSupport.serve();
		TestSupport.signIn(ZHANG, "123456");
		MeetingJoin_Activity a = open(MeetingJoin_Activity.class, meeting("语音会", true));

		// When opened with no speech component installed, the screen asks to install one.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到您尚未安装语音组件，是否现在安装？", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's posted work start the download view intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(SpeechUtility.getUtility(a).getComponentUrl(), download.getDataString());

		// no voice-input app yet
		a.findViewById(R.id.recording_btn).performClick();
		assertEquals("请先安装讯飞语音+(1.0.1011以上版本)", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// An activity with this action and the default category lets intent resolution find a
		// voice-input app.
		ComponentName voice = new ComponentName("com.iflytek.speechcloud", "com.iflytek.speechcloud.VoiceInput");
		IntentFilter filter = new IntentFilter("com.iflytek.speech.action.voiceinput");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(voice);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(voice, filter);

		EditText edit = (EditText) a.findViewById(R.id.et_sendmessage);
		edit.setText("会议开始");
		// With the cursor after two characters, the recognized text is inserted there, not
		// appended: "会议" + "准时" + "开始".
		edit.setSelection(2);
		a.findViewById(R.id.recording_btn).performClick();
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.iflytek.speech.action.voiceinput", asked.intent.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("准时")));
		// Delivered as if the voice app returned RESULT_OK with one recognized phrase.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, result);
		assertEquals("会议准时开始", edit.getText().toString());
	}
}
