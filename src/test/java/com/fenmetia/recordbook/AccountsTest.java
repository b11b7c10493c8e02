/*
 * Drives the account screens under Robolectric against the test server started before each test:
 * sign in, password recovery, profile edit and password change. Each test first gives a refused
 * input, shown as a toast or inline error with no dialog since nothing was sent, and then a valid
 * one. It waits for the background call by polling for the answer dialog or for the screen to
 * finish, then checks what carries over to the next screen or to AppContext.
 */
package com.fenmetia.recordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, recover password, edit profile, change password: each driven through its screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.serve();
	}

	@Test
	public void signInOpensMainWithTrueName() throws Exception {
		// setup takes the activity through create, start and resume, so its views are ready to
		// use.
		Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
		type(login, R.id.login_account, "13800000001");
		login.findViewById(R.id.login_btn_login).performClick();
		assertToast(login, R.string.msg_login_pwd_null);
		assertNull("nothing sent", ShadowDialog.getLatestDialog());

		type(login, R.id.login_password, "000000");
		login.findViewById(R.id.login_btn_login).performClick();
		// A wrong password brings an alert with the server's message, not a toast.
		TestSupport.waitUntil(AccountsTest::answered);
		assertEquals("账号或密码错误",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		type(login, R.id.login_password, "123456");
		login.findViewById(R.id.login_btn_login).performClick();
		// A good sign-in finishes the login screen and starts Main_Activity, which is then built
		// from that intent to read its title.
		TestSupport.waitUntil(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Main_Activity.class.getName(), next.getComponent().getClassName());
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class, next).setup().get();
		assertEquals("张三", text(main, R.id.main_head_title));
	}

	@Test
	public void recoverPasswordFillsLogin() throws Exception {
		Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
		// Ten digits is one short of a mobile number, so FindPass_Activity shows its error inline
		// and sends nothing.
		type(login, R.id.login_account, "1380000000");
		login.findViewById(R.id.login_find_pwd).performClick();
		Intent ask = shadowOf(login).getNextStartedActivity();
		FindPass_Activity find = Robolectric.buildActivity(FindPass_Activity.class, ask).setup().get();
		assertEquals("1380000000", text(find, R.id.usermobile));
		find.findViewById(R.id.modifyBtn).performClick();
		assertEquals(find.getString(R.string.error_mobile_expr), text(find, R.id.findpass));
		assertNull("nothing sent", ShadowDialog.getLatestDialog());

		type(find, R.id.usermobile, "13800000002");
		find.findViewById(R.id.modifyBtn).performClick();
		TestSupport.waitUntil(AccountsTest::answered);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您当前的密码为654321", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog finishes the screen with the account and recovered password as its
		// result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(find::isFinishing);

		// receiveResult hands that result to the login screen, which fills both fields from it.
		shadowOf(login).receiveResult(ask, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
		assertEquals("13800000002", text(login, R.id.login_account));
		assertEquals("654321", text(login, R.id.login_password));
	}

	@Test
	public void editProfileSavesAndRetitlesMain() throws Exception {
		TestSupport.signIn("13800000001", "123456");
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		main.findViewById(R.id.user_center_layout_myinfo).performClick();
		Intent ask = shadowOf(main).getNextStartedActivity();
		ModifyInfo_Activity info = Robolectric.buildActivity(ModifyInfo_Activity.class, ask).setup().get();
		assertEquals("13800000001", text(info, R.id.userName));
		type(info, R.id.userTrueName, "张小三");
		type(info, R.id.userMobile, "13900000009");
		type(info, R.id.userEmail, "zhang@");
		info.findViewById(R.id.modifyBtn).performClick();
		// The email has no domain, so the whole form is refused before any request.
		assertToast(info, R.string.error_email);
		assertNull("nothing sent", ShadowDialog.getLatestDialog());

		type(info, R.id.userEmail, "xiaosan@example.com");
		info.findViewById(R.id.modifyBtn).performClick();
		TestSupport.waitUntil(info::isFinishing);
		assertEquals("张小三", TestSupport.app().getTrueName());
		assertEquals("13900000009", TestSupport.app().getMobile());
		assertEquals("xiaosan@example.com", TestSupport.app().getEmail());
		// A fresh loginVerify shows the server kept the new name, not only AppContext's local
		// copy.
		assertEquals("张小三", TestSupport.app().loginVerify("13800000001", "123456").getName());

		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		assertEquals("张小三", text(main, R.id.main_head_title));
	}

	@Test
	public void changePasswordThenSignInWithIt() throws Exception {
		TestSupport.signIn("13800000003", "111111");
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		main.findViewById(R.id.user_center_layout_modifypass).performClick();
		ModifyPass_Activity pass = Robolectric.buildActivity(ModifyPass_Activity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		type(pass, R.id.userPwd, "abc12!");
		// The field filters out the "!", and a toast with error_pwd_expr appears without any tap.
		assertEquals("abc12", text(pass, R.id.userPwd));
		assertToast(pass, R.string.error_pwd_expr);

		type(pass, R.id.userPwd, "abc123");
		type(pass, R.id.userRePwd, "abc123");
		pass.findViewById(R.id.modifyBtn).performClick();
		TestSupport.waitUntil(pass::isFinishing);
		// Signing in with the new password shows the server stored it.
		assertTrue(TestSupport.app().loginVerify("13800000003", "abc123").getResult().OK());
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Compares with the latest toast of the whole run, so a toast left from an earlier step would
	 * also match.
	 */
	private static void assertToast(Activity a, int resId) {
		assertEquals(a.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	/** The server's answer dialog is up (not the progress dialog shown while asking). */
	private static boolean answered() {
		// ProgressDialog is a kind of AlertDialog, so the latest alert dialog may be the progress
		// one; it is excluded.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && !(d instanceof android.app.ProgressDialog);
	}
}
