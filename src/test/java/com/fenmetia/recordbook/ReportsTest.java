/*
 * Drives the reporter screens under Robolectric against a local server: dictation fed with fake
 * recognizer results, the paged list with multi-select delete, detail playback with a paced audio
 * track, edit, and delete. Local rows are written straight through ReporterDao. Server copies are
 * made through the app's upload and read back by reflection from the server's reports map. Holding
 * the server's monitor delays upload answers, which lets tests pin the order in which the list
 * sees a row and its server id. The field started always holds the last intent the list launched,
 * so results can be routed back; tick advances the Robolectric clock.
 */
package com.fenmetia.recordbook;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetia.app.adapter.ListViewLocalReporterAdapter;
import com.fenmetia.app.dao.ReporterDao;
import com.fenmetia.audio.track.AudioPlayer;
import com.fenmetia.model.LocalReporter;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.RecordbookServer;

/** 记者: dictate, list and select, view and play, edit, delete — from Main_Activity, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	private RecordbookServer server;
	private ActivityController<Reporter_Activity> listCtl;
	private Reporter_Activity list;
	/**
	 * Set by openRecorder and openDetail, and read back when a child's result is handed to the
	 * list.
	 */
	private Intent started;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.serve();
		TestSupport.signIn("13800000001", "123456");
	}

	@Test
	public void dictateSavesUploadsAndJoinsTheVoice() throws Exception {
		openList();
		// Mistake: stop without a word recognised — its toast, nothing saved.
		ActivityController<ReporterRecord_Activity> rec = openRecorder();
		click(rec.get(), R.id.recordButton);
		// At 3 s the stop button is still off and the message counts down to the 5 s minimum.
		tick(3000);
		assertFalse(rec.get().findViewById(R.id.stopButton).isEnabled());
		assertEquals("5秒后可停止!", text(rec.get(), R.id.tv_message));
		// Another 2 s reaches 5 s, so stop is allowed.
		tick(2000);
		click(rec.get(), R.id.stopButton);
		assertEquals("转写异常或没有说话，无法保存！", ShadowToast.getTextOfLatestToast());
		assertTrue(rec.get().isFinishing());
		// With nothing recognised the recorder cancels, so the list receives no result and has no
		// rows.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rec.get()).getResultCode());
		rec.pause().stop().destroy();
		listCtl.resume();
		assertEquals(0, rows());

		rec = openRecorder();
		click(rec.get(), R.id.recordButton);
		tick(2000);
		RecognizerListener heard = ReflectionHelpers.getField(rec.get(), "mRecognizerListener");
		// The first result covers 0–2 s and the second 2–4 s. The second result's leading full
		// stop ends segment 0, so segment 1 starts at 请大家, as asserted below.
		heard.onResult(new RecognizerResult(iat("今天下午三点", "在二楼会议室开会")), true);
		tick(2000);
		heard.onResult(new RecognizerResult(iat("。请大家带上", "本周的工作记录")), false);
		tick(2000);
		// Three 2 s ticks give 6 s of recording.
		assertEquals("00:06", text(rec.get(), R.id.text_recording_time));
		click(rec.get(), R.id.stopButton);
		ShadowActivity rs = shadowOf(rec.get());
		assertEquals(Activity.RESULT_OK, rs.getResultCode());
		rec.pause().stop().destroy();
		synchronized (server) { // the upload is answered after the list has shown the new row
			shadowOf(list).receiveResult(started, rs.getResultCode(), rs.getResultIntent());
			listCtl.resume();
			// Holding the lock keeps the upload unanswered, so the new row first appears with
			// server id 0.
			TestSupport.waitUntil(() -> rows() == 1);
		}
		tick(1000);
		// Once the lock is released, the test waits for the upload answer to store server id 1 in
		// the local row and in the list's data, and for the joined voice file to be as long as the
		// two segment files together.
		TestSupport.waitUntil(() -> rows() == 1 && list.findViewById(R.id.record_button).isEnabled()
				&& local(1).getReporterId() == 1 && voice(local(1)).length() == segments()
				&& ((List<LocalReporter>) ReflectionHelpers.getField(list, "lvReporterData")).get(0).getReporterId() == 1);

		LocalReporter r = local(1);
		assertEquals("今天下午三点在二楼会议室开会。请大家带上", r.getReporterTitle());
		assertEquals("今天下午三点在二楼会议室开会。请大家带上本周的工作记录", r.getReporterContent());
		JSONArray segs = new JSONArray(r.getReporterContentJson());
		assertEquals(2, segs.length());
		assertEquals("0 2 今天下午三点在二楼会议室开会。", segment(segs, 0));
		assertEquals("2 4 请大家带上本周的工作记录", segment(segs, 1));
		assertEquals(6, r.getReporterVoiceLength());
		// The check allows 32000 bytes per second, so 6 s needs at least 192000 bytes.
		assertTrue(voice(r).length() >= 6 * 32000);
		assertEquals(r.getReporterContent(), serverReport(1).get("recordContent"));
		// List rows are numbered by their local id, followed by 、.
		assertTrue(rowText(0).startsWith("1、今天下午三点"));

		// The voice file gone: play is off. Deleting the new row reaches the server too.
		assertTrue(voice(r).delete());
		ReporterDetail_Activity d = openDetail(0);
		TestSupport.waitUntil(() -> !d.findViewById(R.id.iv_audio_play).isEnabled());
		click(d, R.id.record_delete);
		confirm();
		// A delete from the detail screen also removes the server copy, once the request is
		// answered.
		TestSupport.waitUntil(() -> serverReport(1) == null);

		// Left by its back button past 5 s, a dictation that opens on a full stop is kept and handed back.
		rec = openRecorder();
		click(rec.get(), R.id.recordButton);
		tick(2000);
		heard = ReflectionHelpers.getField(rec.get(), "mRecognizerListener");
		// A result made only of a full stop and words, passed with false, still counts as a
		// dictation to keep.
		heard.onResult(new RecognizerResult(iat("。", "散会")), false);
		tick(3000);
		// Leaving through the back button after 5 s hands the text back with RESULT_OK instead of
		// dropping it.
		click(rec.get(), R.id.head_back);
		assertEquals(Activity.RESULT_OK, shadowOf(rec.get()).getResultCode());
		assertEquals("。散会", shadowOf(rec.get()).getResultIntent().getStringExtra("content"));
		rec.pause().stop().destroy();
		Handler h = ReflectionHelpers.getField(rec.get(), "mHandler");
		// After destroy, the VU-meter runnable must no longer be queued on the recorder's handler.
		assertFalse(h.hasCallbacks(ReflectionHelpers.<Runnable>getField(rec.get(), "mUpdateVUMeter")));
	}

	@Test
	public void aReadTakenBeforeTheUploadAnswerGivesWayToTheServerId() throws Exception {
		openList();
		ActivityController<ReporterRecord_Activity> rec = openRecorder();
		click(rec.get(), R.id.recordButton);
		tick(2000);
		RecognizerListener heard = ReflectionHelpers.getField(rec.get(), "mRecognizerListener");
		heard.onResult(new RecognizerResult(iat("明天上午九点开会")), true);
		tick(3000);
		click(rec.get(), R.id.stopButton);
		ShadowActivity rs = shadowOf(rec.get());
		rec.pause().stop().destroy();
		Handler h = ReflectionHelpers.getField(list, "lvReporterHandler");
		Message stale;
		// While the lock is held, the list reads its row with server id 0, and the test takes the
		// same read so it can replay it later as a stale message.
		synchronized (server) { // the upload waits while the list reads its row, server id still 0
			shadowOf(list).receiveResult(started, rs.getResultCode(), rs.getResultIntent());
			listCtl.resume();
			TestSupport.waitUntil(() -> rows() == 1);
			List<LocalReporter> read = TestSupport.app().getReporterList(0, 1, true);
			// Builds a list-load message that carries the stale read, shaped like the ones the
			// list's handler receives.
			stale = h.obtainMessage(read.size(), 2, 8, read);
		}
		// Polls for up to about 10 s (2000 × 5 ms) until the upload answer is posted to the main
		// looper, which then stops being idle.
		for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).runOneTask(); // the answer: id stored, list cleared, reload begun
		assertEquals(1, local(1).getReporterId());
		h.sendMessageAtFrontOfQueue(stale); // the older read arrives before the reload
		// Even though the stale read came first, the list must end up showing server id 1.
		TestSupport.waitUntil(() -> rows() == 1
				&& ((List<LocalReporter>) ReflectionHelpers.getField(list, "lvReporterData")).get(0).getReporterId() == 1);
	}

	@Test
	public void listPagesAndDeletesTheChosenOnes() throws Exception {
		// Only the 13th report is dated now; the others share an older date.
		for (int i = 1; i <= 13; i++)
			seed(1, "报告" + i, "内容" + i, null, 0, i == 13 ? now() : "2020-01-05 10:00:00");
		// A category 2 row must not appear in this list.
		seed(2, "热记一条", "不在记者里", null, 0, now());
		openList();
		// The first page holds 10 rows, newest first, so it runs from 报告13 down to 报告4.
		assertEquals(10, rows());
		assertTrue(rowText(0).startsWith("13、报告13\r\n【"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.tv_audio_flag).getVisibility());
		// Row text is the id and title, then CRLF, then the date in 【】 with the time cut off.
		assertEquals("4、报告4\r\n【2020-01-05】", rowText(9));
		assertEquals(View.GONE, row(9).findViewById(R.id.tv_audio_flag).getVisibility());

		click(list, R.id.main_head_menu);
		assertEquals(View.VISIBLE, list.findViewById(R.id.edit_layout).getVisibility());
		// Mistake: delete with nothing chosen.
		click(list, R.id.btn_delete);
		assertEquals("没有选中任何记录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(list, R.id.btn_selectall);
		assertFalse(checks().contains(false));
		click(list, R.id.btn_deselectall);
		assertFalse(checks().contains(true));
		// Checks the first two rows, 报告13 and 报告12. After the delete the page refills to 10, from
		// 报告11 down to 报告2.
		row(0).findViewById(R.id.item_cb).performClick();
		row(1).findViewById(R.id.item_cb).performClick();
		click(list, R.id.btn_delete);
		confirm();
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		TestSupport.waitUntil(() -> rows() == 10 && rowText(0).startsWith("11、报告11"));
		assertTrue(rowText(9).startsWith("2、报告2"));
		assertNull(local(13));
		assertNull(local(12));

		// Scrolled to the footer: the next page.
		ListView lv = listView();
		// The last adapter position is the footer. Scrolling there and then going idle (state 0)
		// loads the next page, which adds 报告1.
		layoutList(lv.getCount() - 1);
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
		TestSupport.waitUntil(() -> rows() == 11);
		assertTrue(rowText(10).startsWith("1、报告1"));
	}

	@Test
	public void viewPlaysPausesSeeksCopiesExportsShares() throws Exception {
		// 10 × 32000 bytes gives a 10 s voice, and the three segments split it at 3 s and 7 s.
		File pcm = ext("fenmetia/voice/view.pcm");
		pcm.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pcm)) {
			out.write(new byte[10 * 32000]);
		}
		String json = "[" + seg(0, 0, 3, "第一段。") + "," + seg(1, 3, 7, "第二段。") + "," + seg(2, 7, 10, "第三段。") + "]";
		seed(1, "有声的", "第一段。第二段。第三段。", json, 0, now());
		seed(1, "无声的", "没有录音文件", null, 0, now());
		openList();
		// Both rows are dated now and the silent one was inserted last, so it is row 0.
		ReporterDetail_Activity silent = openDetail(0);
		TestSupport.waitUntil(() -> !silent.findViewById(R.id.iv_audio_play).isEnabled());
		assertFalse(silent.findViewById(R.id.iv_audio_fwd).isEnabled());
		assertEquals("00:00", text(silent, R.id.tv_audio_palying_time));

		ReporterDetail_Activity d = openDetail(1);
		assertEquals("有声的", text(d, R.id.ReporterDetail_Activity_title));
		assertEquals("第一段。第二段。第三段。", text(d, R.id.txt_detail_content));
		// The total length appears once the voice file has been read.
		TestSupport.waitUntil(() -> "00:10".equals(text(d, R.id.tv_audio_palying_time)));
		AudioPlayer player = ReflectionHelpers.getField(d, "mAudioPlayer");
		paceAudio(player);
		click(d, R.id.iv_audio_play);
		assertEquals("00:00", text(d, R.id.tv_audio_palying_time));
		play(2);
		assertEquals("00:02", text(d, R.id.tv_audio_palying_time));
		click(d, R.id.iv_audio_play);
		tick(2000);
		// The player reports state 3 after pause, and the shown time stays at 00:02 while the
		// clock moves on.
		assertEquals(3, player.getPlayState());
		assertEquals("00:02", text(d, R.id.tv_audio_palying_time));
		// Forward jumps to the next segment's start at 3 s, and rewind goes back to 0.
		click(d, R.id.iv_audio_fwd);
		assertEquals("00:03", text(d, R.id.tv_audio_palying_time));
		assertEquals(2, player.getPlayState());
		click(d, R.id.iv_audio_rwd);
		assertEquals("00:00", text(d, R.id.tv_audio_palying_time));
		// Played on with no seek: one tick a second, and text taller than its view follows the voice.
		TextView content = d.findViewById(R.id.txt_detail_content);
		// A zero height makes the text taller than its view, so playback has to scroll it; at 7 s
		// it is two line heights down.
		content.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
		play(7);
		assertEquals("00:07", text(d, R.id.tv_audio_palying_time));
		assertEquals(2 * content.getLineHeight(), content.getScrollY());
		click(d, R.id.iv_audio_play);
		tick(10);

		// Context item 0 copies the text and item 1 exports it.
		d.onContextItemSelected(new RoboMenuItem(0));
		assertEquals("第一段。第二段。第三段。",
				((ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// Mistake: export with no SD card in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		d.onContextItemSelected(new RoboMenuItem(1));
		assertEquals("手机中尚未安装SD卡", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once storage is mounted again, the export writes the text file and starts a view of it.
		d.onContextItemSelected(new RoboMenuItem(1));
		File txt = ext("fenmetia/txt/recordbook.txt");
		assertEquals("第一段。第二段。第三段。", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(d).getNextStartedActivity().getAction());

		click(d, R.id.record_share);
		// Share starts a chooser that wraps the ACTION_SEND intent.
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("第一段。第二段。第三段。", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void editSavesLocallyAndUploads() throws Exception {
		// The server copy is made first so the local row can carry its server id.
		int sid = upload("原来的内容");
		File pcm = ext("fenmetia/voice/view.pcm");
		pcm.getParentFile().mkdirs();
		Files.write(pcm.toPath(), new byte[32000]);
		// An empty but non-null json still gets view.pcm as its voice, which is 32000 bytes or 1
		// s, with no segments to seek between.
		seed(1, "原来的", "原来的内容", "", sid, now());
		openList();
		ReporterDetail_Activity d = openDetail(0);
		click(d, R.id.record_modify);
		Intent toModify = shadowOf(d).getNextStartedActivity();
		ReporterModify_Activity m = Robolectric.buildActivity(ReporterModify_Activity.class, toModify).setup().get();
		EditText content = m.findViewById(R.id.txt_reportercontent);
		assertEquals("原来的内容", content.getText().toString());
		// A voice with no segments: seeking does nothing.
		TestSupport.waitUntil(() -> "00:01".equals(text(m, R.id.tv_audio_palying_time)));
		click(m, R.id.iv_audio_fwd);
		click(m, R.id.iv_audio_rwd);
		assertEquals("00:01", text(m, R.id.tv_audio_palying_time));
		// Mistake: save an empty text.
		content.setText("  ");
		click(m, R.id.reporter_save);
		// Text made only of spaces is refused like empty text.
		assertEquals(m.getString(R.string.error_recordcontext), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());

		content.setText("改过的内容");
		click(m, R.id.reporter_save);
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		// The local row is saved at once; the server update is awaited separately because it is
		// asynchronous.
		assertEquals("改过的内容", local(1).getReporterContent());
		TestSupport.waitUntil(() -> "改过的内容".equals(serverReport(sid).get("recordContent")));
		// The detail screen takes the modify screen's result, which updates both the shown text
		// and the text it shares.
		shadowOf(d).receiveResult(toModify, Activity.RESULT_OK, shadowOf(m).getResultIntent());
		assertEquals("改过的内容", text(d, R.id.txt_detail_content));
		click(d, R.id.record_share);
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("改过的内容", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deleteFromListMenuAndFromDetail() throws Exception {
		int first = upload("第一条"), second = upload("第二条");
		seed(1, "第一条", "第一条", null, first, now());
		seed(1, "第二条", "第二条", null, second, now());
		openList();
		// Position 1 counts the pull header at position 0, so it is the first data row, which is
		// the second seed (newest first). Item 3 deletes it locally and on the server.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(0), 1, 0);
		list.onContextItemSelected(new RoboMenuItem(3) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		TestSupport.waitUntil(() -> rows() == 1 && serverReport(second) == null);
		assertNull(local(2));

		ReporterDetail_Activity d = openDetail(0);
		click(d, R.id.record_delete);
		// Mistake: the confirm is cancelled — nothing goes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(d.isFinishing());
		assertNotNull(local(1));
		click(d, R.id.record_delete);
		confirm();
		// The detail screen finishes on confirm, but the server removal arrives later.
		assertTrue(d.isFinishing());
		TestSupport.waitUntil(() -> serverReport(first) == null);
		assertNull(local(1));
		shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		// With no rows left, the list shows its no-data layout.
		TestSupport.waitUntil(() -> list.findViewById(R.id.record_nodata_layout).getVisibility() == View.VISIBLE);
		assertEquals(0, rows());
	}

	private void openList() throws Exception {
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		main.findViewById(R.id.layout_jizhe).performClick();
		listCtl = Robolectric.buildActivity(Reporter_Activity.class, shadowOf(main).getNextStartedActivity()).setup();
		list = listCtl.get();
		assertEquals("记者", text(list, R.id.record_activity_title));
		// The first page has loaded once the header progress is hidden.
		TestSupport.waitUntil(() -> list.findViewById(R.id.main_head_progress).getVisibility() == View.GONE);
	}

	private ActivityController<ReporterRecord_Activity> openRecorder() {
		click(list, R.id.record_button);
		// Pauses the list as a real launch would, so the later resume runs its return path.
		listCtl.pause();
		started = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(ReporterRecord_Activity.class, started).setup();
	}

	private ReporterDetail_Activity openDetail(int row) {
		row(row).findViewById(R.id.tv_audio_info).performClick();
		started = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(ReporterDetail_Activity.class, started).setup().get();
	}

	/**
	 * Runs whatever the click posted, so state can be checked straight after.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Moves the Robolectric clock on by ms and runs the tasks that fall due, in order.
	 */
	private static void tick(long ms) {
		ShadowLooper.idleMainLooper(ms, MILLISECONDS);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ListView listView() {
		return list.findViewById(R.id.frame_listview_reporter);
	}

	private int rows() {
		// Counts only the wrapped adapter, leaving out the header and footer.
		return ((HeaderViewListAdapter) listView().getAdapter()).getWrappedAdapter().getCount();
	}

	/** Scrolls the list to a position (0 is the pull header) and lays it out. */
	private void layoutList(int position) {
		// Measures and lays out at a fixed 480×800, so the list creates child views for the rows
		// around the position.
		ListView lv = listView();
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
	}

	private View row(int i) {
		layoutList(i + 1);
		// Adds one for the header, then subtracts the first visible position to get the child
		// index.
		return listView().getChildAt(i + 1 - listView().getFirstVisiblePosition());
	}

	private static String segment(JSONArray segs, int i) throws Exception {
		JSONObject o = segs.getJSONObject(i);
		assertEquals(i, o.getInt("index"));
		// Also checks that each segment's index matches its place in the array.
		return o.getInt("bgMS") + " " + o.getInt("edMS") + " " + o.getString("content");
	}

	private String rowText(int i) {
		return ((TextView) row(i).findViewById(R.id.tv_audio_info)).getText().toString();
	}

	private List<Boolean> checks() {
		return ((ListViewLocalReporterAdapter) ((HeaderViewListAdapter) listView().getAdapter()).getWrappedAdapter())
				.getChecked();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String iat(String... words) {
		StringBuilder sb = new StringBuilder("{\"ws\":[");
		for (String w : words)
			sb.append(sb.length() > 7 ? "," : "").append("{\"cw\":[{\"w\":\"").append(w).append("\"}]}");
		return sb.append("]}").toString();
	}

	private static String seg(int index, int bg, int ed, String content) {
		return "{\"index\":" + index + ",\"bgMS\":" + bg + ",\"edMS\":" + ed + ",\"content\":\"" + content + "\"}";
	}

	private static File ext(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** The dictation's two .pcm segments. */
	private static long segments() {
		// These are the two segment files a two-result dictation leaves in the temp folder.
		return ext("fenmetia/voice/temp/record001.pcm").length() + ext("fenmetia/voice/temp/record002.pcm").length();
	}

	private static File voice(LocalReporter r) {
		return ext("fenmetia/voice/" + r.getReporterVoice());
	}

	/**
	 * Rows without json get an empty voice name; any other row points at view.pcm. Returns the
	 * local row id from the insert.
	 */
	private static int seed(int cate, String title, String content, String json, int sid, String date) {
		LocalReporter r = new LocalReporter();
		r.setReporterType(cate);
		r.setReporterTitle(title);
		r.setReporterContent(content);
		r.setReporterContentJson(json);
		r.setReporterVoice(json == null ? "" : "view.pcm");
		r.setReporterId(sid);
		r.setCreateDateTime(date);
		ReporterDao dao = new ReporterDao(TestSupport.app());
		dao.startWritableDatabase(false);
		int id = (int) dao.insert(r);
		dao.closeDatabase(false);
		return id;
	}

	/**
	 * Returns null once the row has been deleted, which the delete checks rely on.
	 */
	private static LocalReporter local(int id) {
		ReporterDao dao = new ReporterDao(TestSupport.app());
		dao.startReadableDatabase(false);
		LocalReporter r = dao.queryOne(id);
		dao.closeDatabase(false);
		return r;
	}

	/** A server copy, sent through the app's own upload. */
	private static int upload(String content) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("action", "UploadReporter");
		p.put("cateid", "1");
		p.put("recordContent", content);
		p.put("createUserName", "13800000001");
		return new JSONObject(TestSupport.app().UploadRecord(p, new HashMap<String, File>())).getInt("id");
	}

	private Map<String, String> serverReport(int id) {
		synchronized (server) {
			Map<Integer, Map<String, String>> all = ReflectionHelpers.getField(server, "reports");
			// Copies under the server's lock, so the caller gets a snapshot; an absent id gives
			// null.
			return all.get(id) == null ? null : new HashMap<String, String>(all.get(id));
		}
	}

	/**
	 * The thread whose writes are being paced; a write from a new thread restarts the pacing from
	 * now.
	 */
	private Thread pacer;
	/**
	 * The Robolectric time at which the pacer thread's next write may start.
	 */
	private volatile long due;

	/** AudioTrack writes take (Robolectric clock) time as on a device, each play thread paced from its start. */
	private void paceAudio(final AudioPlayer player) {
		// Each write counts data.length / 32 ms, which is 32000 bytes per second, so a 32000-byte
		// write moves due on by 1000 ms.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			long start = Thread.currentThread() == pacer ? due : SystemClock.uptimeMillis();
			pacer = Thread.currentThread();
			due = start + data.length / 32;
			// Holds the write until the clock reaches its start, for as long as the player reports
			// state 2.
			while (SystemClock.uptimeMillis() < start && player.getPlayState() == 2)
				LockSupport.parkNanos(1000000);
		});
	}

	/** Plays on for n seconds in 100 ms steps, the player thread keeping up with the clock. */
	private void play(int n) throws Exception {
		for (int i = 0; i < n * 10; i++) {
			// Waits until the player thread has a write due past now, so each 100 ms tick finds it
			// keeping up; n × 10 steps make n seconds.
			TestSupport.waitUntil(() -> due > SystemClock.uptimeMillis());
			tick(100);
		}
	}
}
