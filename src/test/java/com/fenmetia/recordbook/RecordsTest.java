/*
 * Drives the record screens end to end under Robolectric against a local server that is started
 * fresh for each test. Each test signs in, seeds records through the app's own upload call, then
 * opens the list from the main screen and clicks through the publish, detail, modify and delete
 * screens. Every started activity is taken from the launching activity's shadow and built by hand
 * from that intent, so its extras carry over. Results go back through returnToList. Asynchronous
 * loads are awaited with TestSupport.waitUntil polling. The list and listCtl fields stay null
 * until openList runs.
 */
package com.fenmetia.recordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.gardario.pro.USCRecognizerListener;

import com.fenmetia.app.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.RecordbookServer;

/** 热记: list, publish, voice, view, edit, delete, from Main_Activity against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * Kept so a test can stop the server part way through and prove that a later read comes from
	 * the local copy.
	 */
	private RecordbookServer server;
	/**
	 * Held so returnToList can cycle the list through pause and resume after a child screen
	 * closes.
	 */
	private ActivityController<Record_Activity> listCtl;
	private Record_Activity list;

	/**
	 * Runs before every test, so each test starts with an empty server and a signed-in account,
	 * and the seeds and list loads belong to that account.
	 */
	@Before
	public void signIn() throws Exception {
		server = TestSupport.serve();
		TestSupport.signIn("13800000001", "123456");
	}

	@Test
	public void listShowsOwnRecordsOfTheCategoryNewestFirst() throws Exception {
		// The list should show only the two seeds below that are category 2 and belong to the
		// signed-in account; the category 1 record and the other account's record are left out.
		seed("13800000001", 2, "周一例会", "2013-05-01 09:00:00");
		seed("13800000001", 2, "周二例会", "2013-05-02 09:00:00");
		seed("13800000001", 1, "记者的稿子", "2013-05-03 09:00:00");
		seed("13800000002", 2, "李四的记录", "2013-05-03 09:00:00");
		openList();
		// The list loads asynchronously, so the test waits for the row count before it reads any
		// text.
		TestSupport.waitUntil(() -> rows().size() == 2);
		assertEquals("热记", text(list.getWindow().getDecorView(), R.id.record_activity_title));
		// Each row reads title|date, with the time cut from the date, and the newest record comes
		// first.
		assertEquals(Arrays.asList("周二例会|2013-05-02", "周一例会|2013-05-01"), rows());
	}

	@Test
	public void publishUploadsTypedTextAndTheListShowsIt() throws Exception {
		openList();
		// The list starts the publish screen, and that screen is built from the captured intent.
		Intent started = click(list, R.id.record_publish);
		RecordPub_Activity pub = Robolectric.buildActivity(RecordPub_Activity.class, started).setup().get();
		// mistake: publish with nothing typed
		View publish = pub.findViewById(R.id.record_publish);
		publish.performClick();
		assertEquals("记录内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(publish.isEnabled());
		// A refused publish must not reach the server, so category 2 on the server still has an
		// empty records array.
		assertTrue(TestSupport.app().getRecordList(2).contains("\"records\":[]"));

		((EditText) pub.findViewById(R.id.txt_content)).setText("周五交周报");
		publish.performClick();
		// The publish screen finishes only after the upload is answered, so the test waits for
		// that.
		TestSupport.waitUntil(pub::isFinishing);
		returnToList(pub, started);
		// A record created moments ago shows this label where the date would be.
		TestSupport.waitUntil(() -> rows().equals(Arrays.asList("周五交周报|刚刚")));
	}

	@Test
	public void voiceByUscAndByIflytek() throws Exception {
		openList();
		RecordPub_Activity pub = Robolectric.buildActivity(RecordPub_Activity.class, click(list, R.id.record_publish))
				.setup().get();
		EditText content = pub.findViewById(R.id.txt_content);
		content.setText("纪要：");
		View rec = pub.findViewById(R.id.recordButton), stop = pub.findViewById(R.id.stopButton);
		rec.performClick();
		// Runs the UI updates that the record click posted before the visibility checks.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, rec.getVisibility());
		assertEquals(View.VISIBLE, stop.getVisibility());
		assertEquals(View.VISIBLE, pub.findViewById(R.id.status_layout).getVisibility());
		// The recognizer and its listener are reached by reflection, so volume and results can be
		// fed as if speech had been heard.
		Object recognizer = ReflectionHelpers.getField(pub, "mRecognizer");
		USCRecognizerListener usc = ReflectionHelpers.getField(recognizer, "listener");
		usc.onUpdateVolume(40);
		assertEquals(40, ((ProgressBar) pub.findViewById(R.id.volume_progressbar)).getProgress());
		usc.onResult("明天开会", true);
		// The recognised words are appended to the text already typed.
		assertEquals("纪要：明天开会", content.getText().toString());
		stop.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, rec.getVisibility());
		assertEquals(View.GONE, stop.getVisibility());
		assertEquals("idle", ReflectionHelpers.getField(pub, "asrStatus").toString());

		// iFlytek path: install prompt, then the voice-input screen's result goes in at the cursor
		PreferenceManager.getDefaultSharedPreferences(pub).edit().putBoolean(AppContext.KEY_IFLY_VOICE, true).commit();
		// The preference is read when the screen is created, so a new publish screen is built
		// after it is set, and that screen shows the install prompt.
		pub = Robolectric.buildActivity(RecordPub_Activity.class, click(list, R.id.record_publish)).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Accepting the prompt opens the store page for the voice-input package.
		assertEquals("market://details?id=com.iflytek.speechcloud",
				shadowOf(pub).getNextStartedActivity().getDataString());
		// mistake: the voice-input app is not there yet
		pub.findViewById(R.id.recordButton).performClick();
		assertEquals("请先安装讯飞语音+(1.0.1011以上版本)", ShadowToast.getTextOfLatestToast());
		// Registers a resolver for the voice-input action so the next record click finds an app
		// and starts it instead of showing the toast.
		ResolveInfo voiceInput = new ResolveInfo();
		voiceInput.activityInfo = new ActivityInfo();
		voiceInput.activityInfo.packageName = "com.iflytek.speechcloud";
		voiceInput.activityInfo.name = "VoiceInput";
		shadowOf(pub.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.iflytek.speech.action.voiceinput"), voiceInput);
		content = pub.findViewById(R.id.txt_content);
		content.setText("下午会");
		// With the cursor after 下午, the result 三点 is inserted there, which gives 下午三点会 rather than
		// text appended at the end.
		content.setSelection(2);
		Intent voice = click(pub, R.id.recordButton);
		assertEquals("com.iflytek.speech.action.voiceinput", voice.getAction());
		assertEquals("asr_ptt=1,asr_audio_path=/sdcard/fenmetia/wavaudio.wav", voice.getStringExtra("params"));
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("三点")));
		// Hands the fake recognition result back to the publish screen as if the voice-input
		// screen had returned it.
		shadowOf(pub).receiveResult(voice, Activity.RESULT_OK, result);
		assertEquals("下午三点会", content.getText().toString());

		// the same prompt while editing a record: the download opens, the loading dialog closes, the text loads
		Intent edit = new Intent().putExtra("recordid", seed("13800000001", 2, "要改的", "2013-05-01 09:00:00"));
		RecordModify_Activity modify = Robolectric.buildActivity(RecordModify_Activity.class, edit).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=com.iflytek.speechcloud",
				shadowOf(modify).getNextStartedActivity().getDataString());
		// The loading dialog is read by reflection to prove it closed once the prompt was
		// accepted.
		assertFalse(((AlertDialog) ReflectionHelpers.getField(modify, "mLoadDialog")).isShowing());
		EditText edited = modify.findViewById(R.id.txt_content);
		TestSupport.waitUntil(() -> edited.getText().toString().equals("要改的"));
	}

	@Test
	public void viewShowsDateAndUnescapedContent() throws Exception {
		// The content is stored with HTML entities, and the detail view must show it unescaped, as
		// asserted below.
		seed("13800000001", 2, "A&amp;B &#20320;好", "2013-05-01 09:00:00");
		RecordDetail_Activity detail = openRow(0);
		// The date is filled in asynchronously, so the test waits for it to be non-empty.
		TestSupport.waitUntil(() -> !text(detail.getWindow().getDecorView(), R.id.txt_detail_date).isEmpty());
		assertEquals("正文", text(detail.getWindow().getDecorView(), R.id.RecordDetail_Activity_title));
		assertEquals("时间:2013-05-01", text(detail.getWindow().getDecorView(), R.id.txt_detail_date));
		assertEquals("A&B 你好", text(detail.getWindow().getDecorView(), R.id.txt_detail_content));
	}

	@Test
	public void editSavesAndReopeningShowsTheKeptCopy() throws Exception {
		seed("13800000001", 2, "原来的内容", "2013-05-01 09:00:00");
		RecordDetail_Activity detail = openRow(0);
		TestSupport.waitUntil(() -> detailText(detail).equals("原来的内容"));
		// openRow only peeks, so this call takes the intent the list used for the detail screen;
		// returnToList needs it later because the list started the detail screen, not the modify
		// screen.
		Intent started = shadowOf(list).getNextStartedActivity();
		Intent toModify = click(detail, R.id.record_modify);
		// The detail screen finishes itself when it opens the modify screen.
		assertTrue(detail.isFinishing());
		RecordModify_Activity modify = Robolectric.buildActivity(RecordModify_Activity.class, toModify).setup().get();
		EditText content = modify.findViewById(R.id.txt_content);
		TestSupport.waitUntil(() -> content.getText().toString().equals("原来的内容"));
		// mistake: save with the text wiped out
		content.setText(" ");
		View save = modify.findViewById(R.id.record_publish);
		save.performClick();
		assertEquals("记录内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(save.isEnabled());

		content.setText("改过的内容");
		save.performClick();
		TestSupport.waitUntil(modify::isFinishing);
		// The result is routed as the detail screen's, because that is the request the list is
		// waiting on.
		returnToList(detail, started);
		TestSupport.waitUntil(() -> rows().size() == 1 && rows().get(0).startsWith("改过的内容|"));
		server.stop(); // reopening reads the kept copy, not the server
		RecordDetail_Activity again = openRow(0);
		TestSupport.waitUntil(() -> detailText(again).equals("改过的内容"));
	}

	@Test
	public void deleteAfterConfirmRemovesTheRecordFromTheList() throws Exception {
		seed("13800000001", 2, "要删的记录", "2013-05-01 09:00:00");
		RecordDetail_Activity detail = openRow(0);
		// Takes the detail intent the list started so the list can be answered after the delete.
		Intent started = shadowOf(list).getNextStartedActivity();
		TestSupport.waitUntil(() -> detailText(detail).equals("要删的记录"));
		// mistake: tap delete, then think better of it
		detail.findViewById(R.id.record_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(detail.isFinishing());
		// A cancelled confirm leaves the record on the server.
		assertTrue(TestSupport.app().getRecordList(2).contains("要删的记录"));

		detail.findViewById(R.id.record_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(detail::isFinishing);
		returnToList(detail, started);
		TestSupport.waitUntil(() -> rows().isEmpty());
		assertFalse(TestSupport.app().getRecordList(2).contains("要删的记录"));
	}

	// Main_Activity's 热记 entry opens the list
	private void openList() throws Exception {
		// A new main screen is built on every call; setup takes it through create, start and
		// resume.
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		Intent started = click(main, R.id.layout_reji);
		// The controller is kept so returnToList can pause and resume the list later.
		listCtl = Robolectric.buildActivity(Record_Activity.class, started).setup();
		list = listCtl.get();
	}

	/**
	 * Opens the list only if no list is open yet, and then waits until the wanted row exists.
	 */
	private RecordDetail_Activity openRow(int position) throws Exception {
		if (list == null) {
			openList();
			TestSupport.waitUntil(() -> rows().size() > position);
		}
		ListView lv = list.findViewById(R.id.frame_listview_news);
		// The row view is inflated fresh for the click, and its id is passed as the position.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		// Peek leaves the intent queued so callers can still take it with getNextStartedActivity.
		Intent started = shadowOf(list).peekNextStartedActivity();
		// The detail screen must be told the record's category, which is 2.
		assertEquals(2, started.getIntExtra("cateId", 0));
		return Robolectric.buildActivity(RecordDetail_Activity.class, started).setup().get();
	}

	/** The screen the list opened has closed: the list gets its result and comes back to the front. */
	private void returnToList(Activity child, Intent started) {
		// Delivers the child's result code and intent to the list as the answer to the intent the
		// list started.
		shadowOf(list).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		listCtl.pause().resume();
	}

	private List<String> rows() {
		ListView lv = list.findViewById(R.id.frame_listview_news);
		List<String> rows = new ArrayList<String>();
		// Every row is inflated fresh with a null convert view, so the rows can be read without a
		// layout pass; an empty adapter gives an empty list.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(text(row, R.id.news_listitem_title) + "|" + text(row, R.id.news_listitem_date));
		}
		return rows;
	}

	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Takes and consumes the intent the click started; the result is null if the click started
		// nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String detailText(Activity detail) {
		return text(detail.getWindow().getDecorView(), R.id.txt_detail_content);
	}

	/**
	 * Uploads through the app's own call. recordid "0" makes a new record, the create and update
	 * times are the same, and the reply's id is the new server id.
	 */
	private static int seed(String user, int cateid, String content, String date) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "UploadRecord");
		params.put("recordid", "0");
		params.put("cateid", String.valueOf(cateid));
		params.put("recordContent", content);
		params.put("updateDateTime", date);
		params.put("createUserName", user);
		params.put("createDateTime", date);
		return new JSONObject(TestSupport.app().UploadRecord(params, new HashMap<>())).getInt("id");
	}
}
