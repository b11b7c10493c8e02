package com.fenmetia.recordbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.bean.User;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.RecordbookServer;

/**
 * Test helper: starts the backend replacement on a free port, points the app's server_url at it,
 * signs in through AppContext, and waits for server answers on the main looper.
 */
public final class TestSupport {

	private static RecordbookServer server;
	private static HttpServer junk;

	private TestSupport() {
	}

	public static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/** A fresh backend for this test; server_url points at it. */
	public static RecordbookServer serve() throws Exception {
		if (server != null)
			server.stop();
		server = RecordbookServer.start(0);
		pointAt(server.url());
		return server;
	}

	public static void pointAt(String url) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(AppContext.KEY_SERVER_URL, url).commit();
	}

	/** A server_url where nothing listens: calls fail as with no network. */
	public static String nowhere() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://localhost:" + s.getLocalPort() + "/api";
		}
	}

	/** A server_url that answers every call with plain text, neither JSON nor XML. */
	public static String junk() throws IOException {
		if (junk != null)
			return "http://localhost:" + junk.getAddress().getPort() + "/api";
		junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		junk.createContext("/api", ex -> {
			byte[] b = "服务器忙".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		junk.start();
		return junk();
	}

	/** Takes the step with server_url at url, where it fails; the screen's progress dialog must go. */
	public static void failing(String url, Activity a, Runnable step) throws Exception {
		pointAt(url);
		step.run();
		waitUntil(() -> {
			Dialog d = ReflectionHelpers.getField(a, "mProgressDialog");
			return d == null || !d.isShowing();
		});
		pointAt(server.url());
	}

	/** Signs in as one of stubs/server/users.txt's accounts, the way Login_Activity does. */
	public static User signIn(String account, String pwd) throws Exception {
		User user = app().loginVerify(account, pwd);
		if (!user.getResult().OK())
			fail("sign-in refused: " + user.getResult().getErrorMessage());
		app().saveLoginInfo(user);
		return user;
	}

	/** Lets background threads and the main looper run until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(5);
		}
		fail("condition not met in time");
	}
}
