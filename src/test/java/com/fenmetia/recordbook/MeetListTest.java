/*
 * Drives the meeting list screen and the edit, search, detail and join screens it opens, against
 * the test server, with the first account signed in before each test. Meetings are seeded through
 * AppContext.UpdateMeeting with chosen dates. The list is read through its ListView, where
 * position 0 is the pull-to-refresh header and the last position is the footer. Long presses open
 * a context AlertDialog whose items are chosen by title, and pulls are synthesized touch
 * sequences. Failure paths go through TestSupport.failing with an unreachable or junk-answering
 * address before the same action succeeds.
 */
package com.fenmetia.recordbook;

import static com.fenmetia.recordbook.TestSupport.app;
import static com.fenmetia.recordbook.TestSupport.failing;
import static com.fenmetia.recordbook.TestSupport.junk;
import static com.fenmetia.recordbook.TestSupport.nowhere;
import static com.fenmetia.recordbook.TestSupport.signIn;
import static com.fenmetia.recordbook.TestSupport.waitUntil;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

/** Meeting list: list, create/edit, delete, search, join from the menus. */
@RunWith(RobolectricTestRunner.class)
public class MeetListTest {

	/**
	 * The current time in the format the meetings are seeded with, so the list shows them as just
	 * created.
	 */
	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.serve();
		signIn("13800000001", "123456");
	}

	@Test
	public void listPagesAtTheFooterAndPullReloadsWithNewDataToast() throws Exception {
		// One old ended meeting and ten running ones: with the header and footer, the first page
		// is 12 adapter entries, ten of them data rows.
		seed("旧会议", "old001", false, "2020-01-02 09:00:00");
		for (int i = 1; i <= 10; i++)
			seed("会议" + i, "key00" + i, true, now());
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		main.findViewById(R.id.layout_huiyi).performClick();
		Meeting_Activity a = Robolectric.buildActivity(Meeting_Activity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = list(a);
		waitUntil(() -> lv.getAdapter().getCount() == 12);
		View row = row(lv, 0);
		// Newest first, so the last one seeded leads; a running meeting has a blue status, the
		// "刚刚" relative date and a visible flag.
		assertEquals("会议10", text(row, R.id.meeting_listitem_title));
		assertEquals("进行中", text(row, R.id.meeting_listitem_status));
		assertEquals(a.getResources().getColor(R.color.blue), status(row).getCurrentTextColor());
		assertEquals("刚刚", text(row, R.id.meeting_listitem_date));
		assertEquals(View.VISIBLE, row.findViewById(R.id.meeting_listitem_flag).getVisibility());
		assertEquals("更多", text(a, R.id.listview_foot_more));

		// scrolled to the footer: the second page comes
		lv.setSelection(lv.getCount() - 1);
		// Idles the main looper so the new selection is laid out before the scroll-idle callback
		// reads the visible range.
		frame();
		// A scroll-idle with the footer in view loads the next page, which holds the one old
		// meeting; the footer then says all is loaded.
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> lv.getAdapter().getCount() == 13);
		assertEquals("已加载全部", text(a, R.id.listview_foot_more));
		View old = row(lv, 10);
		assertEquals("旧会议", text(old, R.id.meeting_listitem_title));
		assertEquals("结束", text(old, R.id.meeting_listitem_status));
		assertEquals(a.getResources().getColor(R.color.red), status(old).getCurrentTextColor());
		// An old date shows as the plain date, and an ended meeting is red with no flag.
		assertEquals("2020-01-02", text(old, R.id.meeting_listitem_date));
		assertEquals(View.GONE, old.findViewById(R.id.meeting_listitem_flag).getVisibility());

		seed("新会议", "new001", true, now());
		lv.setSelection(0);
		frame();
		// mistake: a pull shorter than the header does not reload
		pull(lv, 60);
		assertEquals("下拉可以刷新", text(a, R.id.head_tipsTextView));
		assertEquals(13, lv.getAdapter().getCount());
		pull(lv, 400);
		waitUntil(() -> "新会议".equals(text(row(lv, 0), R.id.meeting_listitem_title)));
		// A reload brings back only the first page (header, ten rows, footer), dropping the old
		// meeting that was on page two.
		assertEquals(12, lv.getAdapter().getCount());
		// The custom toast counts rows that are new since the last load; here there is one.
		assertEquals("1条新数据", ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.new_data_toast_message)).getText().toString());
		assertTrue(text(a, R.id.head_lastUpdatedTextView).startsWith("最近更新："));
	}

	@Test
	public void newButtonAndMenuOpenTheEditScreenWhichChecksTitleAndKey() throws Exception {
		ActivityController<Meeting_Activity> c = Robolectric.buildActivity(Meeting_Activity.class).setup();
		Meeting_Activity a = c.get();
		// With no meetings yet, the footer shows the empty text.
		waitUntil(() -> "暂无数据".equals(text(a, R.id.listview_foot_more)));
		a.findViewById(R.id.meeting_head_pub_post).performClick();
		// The new button passes meetingid 0, which modify checks.
		MeetingModify_Activity m = modify(a, 0);
		assertEquals("发布会议", text(m, R.id.MeetingModify_Activity_title));
		// A new meeting's title is prefilled with the current date and time to the minute.
		assertTrue(text(m, R.id.meeting_title).matches("会议 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// mistakes: each refused with its toast, nothing sent
		String[][] wrong = { { "", "abcdef", "会议主题不能为空" }, { "周会", "", "会议口令不能为空" },
				{ "周会", "abc12", "会议口令不能少于6位" } };
		for (String[] w : wrong) {
			edit(m, R.id.meeting_title, w[0]);
			edit(m, R.id.meeting_key, w[1]);
			m.findViewById(R.id.meeting_publish).performClick();
			assertEquals(w[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused forms reached the server.
		assertEquals(0, app().getMeetingList(0, true).getMeetingCount());
		edit(m, R.id.meeting_key, "abc123");
		// no network, then an answer that is not JSON: the form comes back each time
		for (String url : new String[] { nowhere(), junk() })
			failing(url, m, () -> m.findViewById(R.id.meeting_publish).performClick());
		// After both failures, the publish button is enabled again.
		assertTrue(m.findViewById(R.id.meeting_publish).isEnabled());
		m.findViewById(R.id.meeting_publish).performClick();
		waitUntil(m::isFinishing);

		// Pausing and resuming the list makes it reload and show the new meeting.
		c.pause().resume();
		ListView lv = list(a);
		// Header, one row and footer.
		waitUntil(() -> lv.getAdapter().getCount() == 3);
		// the header, the row and the footer all offer 创建
		for (int i = -1; i <= 1; i++) {
			// row adds one to the index, so -1 hits the header, 0 the row and 1 the footer.
			choose(longPress(lv, i), "创建");
			modify(a, 0);
		}
		AlertDialog menu = longPress(lv, 0);
		assertTrue(items(menu).contains("修改"));
		choose(menu, "修改");
		// The edit screen must get the id of the first listed meeting.
		MeetingModify_Activity e = modify(a, app().getMeetingList(0, true).getMeetinglist().get(0).getId());
		assertEquals("编辑会议", text(e, R.id.MeetingModify_Activity_title));
		// The key arrives with a background load, so the other fields are checked once it shows.
		waitUntil(() -> "abc123".equals(text(e, R.id.meeting_key)));
		assertEquals("周会", text(e, R.id.meeting_title));
		assertTrue(((ToggleButton) e.findViewById(R.id.meeting_status)).isChecked());
		edit(e, R.id.meeting_title, "周例会");
		((ToggleButton) e.findViewById(R.id.meeting_status)).setChecked(false);
		e.findViewById(R.id.meeting_publish).performClick();
		waitUntil(e::isFinishing);

		c.pause().resume();
		waitUntil(() -> "周例会".equals(text(row(lv, 0), R.id.meeting_listitem_title)));
		assertEquals("结束", text(row(lv, 0), R.id.meeting_listitem_status));
		choose(longPress(lv, 0), "详情");
		MeetingDetail_Activity d = Robolectric.buildActivity(MeetingDetail_Activity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		waitUntil(() -> "周例会".equals(text(d, R.id.detail_meeting_title)));
		assertEquals("结束", text(d, R.id.detail_meeting_status));
	}

	@Test
	public void ownerDeletesFromTheListMenu() throws Exception {
		// A meeting owned by the second account, which the first account then joins, so it appears
		// in the first account's list.
		signIn("13800000002", "654321");
		int other = seed("李四的会", "lisi01", true, now());
		join(other, "13800000001");
		signIn("13800000001", "123456");
		seed("张三的会", "zhang1", true, now());
		Meeting_Activity a = Robolectric.buildActivity(Meeting_Activity.class).setup().get();
		ListView lv = list(a);
		waitUntil(() -> lv.getAdapter().getCount() == 4);
		// mistake: another's meeting offers no 删除
		assertEquals("李四的会", text(row(lv, 1), R.id.meeting_listitem_title));
		assertFalse(items(longPress(lv, 1)).contains("删除"));
		// With no network the delete fails and the row stays.
		failing(nowhere(), a, () -> choose(longPress(lv, 0), "删除"));
		assertEquals(4, lv.getAdapter().getCount());
		choose(longPress(lv, 0), "删除");
		waitUntil(() -> lv.getAdapter().getCount() == 3);
		// The own meeting was at row 0; after its deletion the joined one moves up.
		assertEquals("李四的会", text(row(lv, 0), R.id.meeting_listitem_title));
	}

	@Test
	public void searchFindsMeetingsByKey() throws Exception {
		seed("评审会", "abc123", true, now());
		Meeting_Activity a = Robolectric.buildActivity(Meeting_Activity.class).setup().get();
		a.findViewById(R.id.meeting_head_search).performClick();
		MeetingSearch_Activity s = search(a);
		View button = s.findViewById(R.id.meeting_search);
		// mistake: a key under 6 characters leaves the button off
		edit(s, R.id.meeting_key, "abc12");
		assertFalse(button.isEnabled());
		edit(s, R.id.meeting_key, "zzz999");
		assertTrue(button.isEnabled());
		button.performClick();
		// An unknown key shows the loading layout with the empty text instead of a list.
		waitUntil(() -> s.findViewById(R.id.meeting_loading_layout).getVisibility() == View.VISIBLE);
		assertEquals("暂无数据", text(s, R.id.meeting_loading_text));
		edit(s, R.id.meeting_key, "abc123");
		button.performClick();
		ListView lv = (ListView) s.findViewById(R.id.frame_listview_meetingsearch);
		// The search list has no adapter until the first results arrive, hence the null check; one
		// match gives two adapter entries.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals("评审会", text(row(lv, 0), R.id.meeting_listitem_title));
		assertEquals(View.GONE, s.findViewById(R.id.meeting_loading_layout).getVisibility());
	}

	@Test
	public void joinFromTheListMenuAndTheSearchMenu() throws Exception {
		seed("进行会", "run001", true, now());
		seed("已结束", "end001", false, now());
		Meeting_Activity a = Robolectric.buildActivity(Meeting_Activity.class).setup().get();
		ListView lv = list(a);
		waitUntil(() -> lv.getAdapter().getCount() == 4);
		// mistake: an ended meeting offers no 加入
		assertFalse(items(longPress(lv, 0)).contains("加入"));
		// Row 1 is the running meeting: it was seeded first, so it lists below the ended one.
		failing(nowhere(), a, () -> choose(longPress(lv, 1), "加入"));
		choose(longPress(lv, 1), "加入");
		joined(a, "进行会");

		signIn("13800000002", "654321");
		a.findViewById(R.id.meeting_head_search).performClick();
		MeetingSearch_Activity s = search(a);
		edit(s, R.id.meeting_key, "run001");
		s.findViewById(R.id.meeting_search).performClick();
		ListView slv = (ListView) s.findViewById(R.id.frame_listview_meetingsearch);
		waitUntil(() -> slv.getAdapter() != null && slv.getAdapter().getCount() == 2);
		// Two failures, no network and then an unparsable answer; the second one's dialog text is
		// checked below.
		for (String url : new String[] { nowhere(), junk() })
			failing(url, s, () -> choose(longPress(slv, 0), "加入"));
		assertEquals("操作失败!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		choose(longPress(slv, 0), "加入");
		joined(s, "进行会");
		// Joining through search adds the meeting to the second account's list.
		assertEquals("进行会", app().getMeetingList(0, true).getMeetinglist().get(0).getTitle());
	}

	// The app's own call makes a meeting as the signed-in user, with the given date.
	private static int seed(String title, String key, boolean on, String date) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("action", "UpdateMeeting");
		p.put("meetingid", "0");
		p.put("title", title);
		p.put("key", key);
		// status goes in as a Boolean here, where MeetChatTest sends it as text.
		p.put("status", on);
		p.put("createUserName", app().getUserName());
		p.put("createDateTime", date);
		return new JSONObject(app().UpdateMeeting(p)).getInt("id");
	}

	/**
	 * Joins through OperationMeetingInfo, with meetingid as text.
	 */
	private static void join(int id, String user) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("action", "JoinMeeting");
		p.put("meetingid", String.valueOf(id));
		p.put("user", user);
		app().OperationMeetingInfo(p);
	}

	private static void joined(Activity from, String title) throws Exception {
		// The join screen starts after a background call, hence the wait; peek leaves the intent
		// queued for the get below.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(MeetingJoin_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals(title, i.getStringExtra("meetingtitle"));
		assertTrue(i.getIntExtra("meetingid", 0) > 0);
	}

	private static MeetingModify_Activity modify(Activity from, int id) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(MeetingModify_Activity.class.getName(), i.getComponent().getClassName());
		// -1 is the default, so a missing extra cannot pass for id 0.
		assertEquals(id, i.getIntExtra("meetingid", -1));
		return Robolectric.buildActivity(MeetingModify_Activity.class, i).setup().get();
	}

	private static MeetingSearch_Activity search(Activity from) {
		return Robolectric.buildActivity(MeetingSearch_Activity.class, shadowOf(from).getNextStartedActivity())
				.setup().get();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.frame_listview_meeting);
	}

	private static void frame() {
		// Runs the main-looper tasks due within 50 ms, enough for layout and posted work.
		ShadowLooper.idleMainLooper(50, MILLISECONDS);
	}

	/** The row view of data index i (the header is list position 0). */
	private static View row(ListView lv, int i) {
		frame();
		// getChildAt counts from the first visible position, so data index i maps to child i + 1
		// minus it: first visible 0 and i 0 give child 1.
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	private static AlertDialog longPress(ListView lv, int i) {
		row(lv, i).performLongClick();
		// The context menu is the newest alert dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<String>();
		Adapter ad = menu.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			titles.add(ad.getItem(i).toString());
		return titles;
	}

	private static void choose(AlertDialog menu, String title) {
		// Clicks the entry whose position matches title among the menu's items.
		shadowOf(menu).clickOnItem(items(menu).indexOf(title));
	}

	/** Drags the list down by dy px, a finger's way (small steps), and lets go. */
	private static void pull(ListView lv, int dy) {
		// Down at y 10, then a move every 10 px up to 10 + dy with rising event times, then up at
		// the end; dy 60 gives seven moves.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 10; y <= 10 + dy; y += 10) {
			lv.dispatchTouchEvent(MotionEvent.obtain(0, 2 * y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 2 * dy + 40, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
	}

	private static void edit(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static TextView status(View row) {
		return (TextView) row.findViewById(R.id.meeting_listitem_status);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
