package com.fenmetia.recordbook;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenmetia.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensLoginWithItsFields() {
		Login_Activity activity = Robolectric.buildActivity(Login_Activity.class).setup().get();
		assertTrue(activity.getApplication() instanceof AppContext);
		assertNotNull((EditText) activity.findViewById(R.id.login_account));
		assertNotNull((EditText) activity.findViewById(R.id.login_password));
		assertNotNull(activity.findViewById(R.id.login_btn_login));
	}
}
