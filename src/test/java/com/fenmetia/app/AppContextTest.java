/*
 * Drives AppContext's login and record calls against local HTTP servers, the way the screens call
 * them. The tests check three things: that failures become typed AppExceptions with matching
 * toasts, that a refused sign-in keeps the server's message, and that the per-record cache answers
 * until a forced read or clearAppCache. failedLogin points the server URL preference at a given
 * address and expects loginVerify to throw.
 */
package com.fenmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.fenmetia.app.bean.User;
import com.fenmetia.recordbook.R;
import com.fenmetia.recordbook.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app side's error paths and cache, through AppContext as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

	/**
	 * The URL is stored under KEY_SERVER_URL with commit, so the next loginVerify reads it
	 * synchronously. The caught exception shows its toast so the caller can check ShadowToast, and
	 * a missing exception fails the test.
	 */
	private static AppException failedLogin(String url) {
		AppContext app = TestSupport.app();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppContext.KEY_SERVER_URL, url).commit();
		try {
			app.loginVerify("13800000001", "123456");
		} catch (AppException e) {
			e.makeToast(app);
			return e;
		}
		fail("no AppException from " + url);
		return null;
	}

	@Test
	public void refusedSignInKeepsServerMessage() throws Exception {
		TestSupport.serve();
		User user = TestSupport.app().loginVerify("13800000001", "12345");
		assertFalse(user.getResult().OK());
		assertEquals("账号或密码错误", user.getResult().getErrorMessage());
	}

	@Test
	public void serverFailuresGiveAppExceptionsWithTheirToasts() throws Exception {
		AppContext app = TestSupport.app();
		int closed;
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there, so the connection is refused and gives TYPE_NETWORK.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(AppException.TYPE_NETWORK, failedLogin("http://127.0.0.1:" + closed + "/api").getType());
		assertEquals(app.getString(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());

		HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		junk.createContext("/api", ex -> {
			// The body is XML-like but unbalanced (result and errorCode never close), so the call
			// fails with TYPE_XML rather than a network error.
			byte[] b = "<fenmetia><result><errorCode>1</fenmetia>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		junk.start();
		try {
			String base = "http://127.0.0.1:" + junk.getAddress().getPort();
			// The server only has a context at /api, so /none answers 404, and getCode carries
			// that status.
			assertEquals(404, failedLogin(base + "/none").getCode());
			assertEquals(app.getString(R.string.http_status_code_error, 404), ShadowToast.getTextOfLatestToast());
			assertEquals(AppException.TYPE_XML, failedLogin(base + "/api").getType());
			assertEquals(app.getString(R.string.xml_parser_failed), ShadowToast.getTextOfLatestToast());
		} finally {
			junk.stop(0);
		}
	}

	/**
	 * recordid 0 creates a record and returns its id; an existing id changes that record's
	 * content, which the cache test relies on.
	 */
	private static int upload(int recordid, String content) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("action", "UploadRecord");
		p.put("recordid", recordid);
		p.put("cateid", 2);
		p.put("recordContent", content);
		p.put("updateDateTime", "2024-05-01 10:00:00");
		p.put("createUserName", "13800000001");
		return new JSONObject(TestSupport.app().UploadRecord(p, null)).getInt("id");
	}

	@Test
	public void keptCopyAnswersUntilRefreshOrClearAppCache() throws Exception {
		TestSupport.serve();
		AppContext app = TestSupport.app();
		int id = upload(0, "服务器原文");
		// Writes a local copy directly, so a non-forced GetRecordInfo answers from it instead of
		// from the server.
		app.SetRecordInfo(id, "{\"result\":\"true\",\"content\":\"本机副本\"}");
		assertTrue(app.GetRecordInfo(id, false).contains("本机副本"));
		app.clearAppCache();
		assertTrue(app.GetRecordInfo(id, false).contains("服务器原文"));
		// The server's content changes, but the non-forced read still returns the copy cached by
		// the previous read; only passing true fetches the edit.
		upload(id, "改后");
		assertTrue(app.GetRecordInfo(id, false).contains("服务器原文"));
		assertTrue(app.GetRecordInfo(id, true).contains("改后"));
	}
}
