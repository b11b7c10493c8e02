package com.fenmetia.recordbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.bean.User;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.RecordbookServer;

/**
 * Test helper: starts the backend replacement on a free port, points the app's server_url at it,
 * signs in through AppContext, and waits for server answers on the main looper.
 */
public final class TestSupport {

	private static RecordbookServer server;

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
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(AppContext.KEY_SERVER_URL, server.url()).commit();
		return server;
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
