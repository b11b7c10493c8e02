/*
 * Lets the signed-in user set a new password in two fields. As the user types, each field is
 * filtered to digits and letters, and the two fields are compared to enable or disable the submit
 * button. On click, the lengths and equality are checked again, and a parameter map is sent
 * through AppContext.ModifyPassWord on a background thread. The outcome comes back as a Message to
 * a Handler built on the UI thread. That Handler shows success and closes the screen, or shows a
 * dialog or the exception's toast, and then removes the progress dialog opened before the thread
 * started.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.bean.Result;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class ModifyPass_Activity extends BaseActivity
{
	private AppContext appContext;
	private Handler mHandler;
	private ImageView mHeadBack;
	/**
	 * Read once from AppContext in onCreate and sent as the "user" parameter, so a later change of
	 * the name in AppContext is not seen by this screen.
	 */
	private String strUserName = "";
	private TextView mModifyPass = null;
	private ImageButton mClearPwd, mClearRePwd;
	private EditText userPwd = null;
	private EditText userRePwd = null;
	private String mStr_pwd = null;
	private String mStr_repwd = null;
	private Button modifyBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypass);

		appContext = (AppContext) getApplication();
		strUserName = appContext.getUserName();

		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(ModifyPass_Activity.this));

		mModifyPass = findViewById(R.id.modifypass);
		mClearPwd = findViewById(R.id.clearPwd);
		mClearRePwd = findViewById(R.id.clearRePwd);
		userPwd = findViewById(R.id.userPwd);
		userRePwd = findViewById(R.id.userRePwd);
		modifyBtn = findViewById(R.id.modifyBtn);
		userPwd.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Reads the whole field, trimmed, rather than only the changed span, so spaces at
				// either end never trip the digits-and-letters check.
				String str = userPwd.getText().toString().trim();
				if (str.length() > 0)
				{
					mClearPwd.setVisibility(View.VISIBLE);
					// Keep only the digits/letters just typed if the password is no longer digits/letters only
					if (!StringUtils.isNumberLetter(str))
					{
						// Of the characters just typed or pasted, only the digits and letters stay,
						// wherever the cursor stands: "!" typed into "ab|c" leaves "abc". setText
						// fires this watcher again, which re-checks the shorter text.
						str = (s.subSequence(0, start) + s.subSequence(start, start + count).toString().replaceAll("[^A-Za-z0-9]", "")
								+ s.subSequence(start + count, s.length())).trim();
						userPwd.setText(str);
						str = userPwd.getText().toString().trim();
						// Puts the cursor at the end of the filtered text, because setText moves
						// it; for "abc" the cursor goes to index 3.
						userPwd.setSelection(str.length());
						showToast(R.string.error_pwd_expr);
					}

					// Hides the clear button 5000 ms after this change; every non-empty change
					// posts its own callback and none are removed.
					mClearPwd.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mClearPwd.setVisibility(View.INVISIBLE);
						}
					}, 5000);
				} else
				{
					// An empty field hides the clear button at once instead of waiting for the
					// delayed hide.
					mClearPwd.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The comparison runs only once the confirmation field has text, so typing the
				// first password alone never shows the message or changes the button.
				String pwd = userPwd.getText().toString().trim();
				String rePwd = userRePwd.getText().toString().trim();
				if (!StringUtils.isEmpty(rePwd))
				{
					if (!pwd.equals(rePwd))
					{
						mModifyPass.setText("二次密码输入不一致!");
						modifyBtn.setEnabled(false);
					} else
					{
						mModifyPass.setText("");
						modifyBtn.setEnabled(true);
					}
				}
			}
		});

		mClearPwd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Clearing goes through the watcher, which hides the clear button and reruns the
				// comparison.
				userPwd.setText("");
			}
		});

		userRePwd.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Mirrors the first field's watcher: it filters the confirmation field, shows its
				// clear button and schedules the button's hide.
				String str = userRePwd.getText().toString().trim();
				if (str.length() > 0)
				{
					mClearRePwd.setVisibility(View.VISIBLE);
					// Keep only the digits/letters just typed if the password is no longer digits/letters only
					if (!StringUtils.isNumberLetter(str))
					{
						str = (s.subSequence(0, start) + s.subSequence(start, start + count).toString().replaceAll("[^A-Za-z0-9]", "")
								+ s.subSequence(start + count, s.length())).trim();
						userRePwd.setText(str);
						str = userRePwd.getText().toString().trim();
						userRePwd.setSelection(str.length());
						showToast(R.string.error_pwd_expr);
					}

					mClearRePwd.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mClearRePwd.setVisibility(View.INVISIBLE);
						}
					}, 5000);
				} else
				{
					mClearRePwd.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String pwd = userPwd.getText().toString().trim();
				String rePwd = userRePwd.getText().toString().trim();
				// This watcher compares even when the confirmation is empty, so clearing it while
				// the first field holds text disables the button, and both fields empty enables
				// it.
				if (!pwd.equals(rePwd))
				{
					mModifyPass.setText("二次密码输入不一致!");
					modifyBtn.setEnabled(false);
				} else
				{
					mModifyPass.setText("");
					modifyBtn.setEnabled(true);
				}
			}
		});

		mClearRePwd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				userRePwd.setText("");
			}
		});

		modifyBtn.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View view)
			{
				// The watchers only filter characters and toggle the button, so both fields are
				// read again here and checked for emptiness and for a length from 6 to 20 as
				// StringUtils.strLength counts it.
				mStr_pwd = userPwd.getText().toString().trim();
				mStr_repwd = userRePwd.getText().toString().trim();
				if (StringUtils.isEmpty(mStr_pwd))
				{
					showToast(R.string.error_pwd);
					// The field is made focusable before requestFocus, so the focus request is not
					// refused by a non-focusable view.
					userPwd.setFocusable(true);
					userPwd.requestFocus();
					return;
				} else if (StringUtils.strLength(mStr_pwd) < 6)
				{
					showToast(R.string.error_pwd_length1);
					userPwd.setFocusable(true);
					userPwd.requestFocus();
					return;
				} else if (StringUtils.strLength(mStr_pwd) > 20)
				{
					showToast(R.string.error_pwd_length2);
					userPwd.setFocusable(true);
					userPwd.requestFocus();
					return;
				}
				if (StringUtils.isEmpty(mStr_repwd))
				{
					showToast(R.string.error_pwd);
					userRePwd.setFocusable(true);
					userRePwd.requestFocus();
					return;
				} else if (StringUtils.strLength(mStr_repwd) < 6)
				{
					showToast(R.string.error_pwd_length1);
					userRePwd.setFocusable(true);
					userRePwd.requestFocus();
					return;
				} else if (StringUtils.strLength(mStr_repwd) > 20)
				{
					showToast(R.string.error_pwd_length2);
					userRePwd.setFocusable(true);
					userRePwd.requestFocus();
					return;
				} else if (!mStr_repwd.equals(mStr_pwd))
				{
					showToast(R.string.error_pwd_match);
					userRePwd.setFocusable(true);
					userRePwd.requestFocus();
					return;
				} else
				{
					showProgressDialog();
					// The action, user and pass entries form the request that ModifyPassWord
					// receives.
					final Map<String, Object> params = new HashMap<String, Object>();
					params.put("action", "UserModifyPass");
					params.put("user", strUserName);
					params.put("pass", mStr_pwd);
					// Built without a Looper argument inside onClick, so it binds to the UI
					// thread's looper and handleMessage may touch views; each click replaces the
					// field.
					mHandler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							// what == 1 carries a Result, and error code 1 counts as success; any
							// other code shows the failure dialog.
							if (msg.what == 1 && msg.obj != null)
							{
								Result res = (Result) msg.obj;
								if (res.getErrorCode() == 1)
								{
									showToast("修改成功!");
									finish();
								} else
								{
									showDialog("温馨提示", "修改失败!", true);
								}
							} else if (msg.obj != null)
							{
								((AppException) msg.obj).makeToast(ModifyPass_Activity.this);
							}
							// Runs for every message, so the progress dialog closes on success, on
							// failure and on an exception.
							removeProgressDialog();
						}
					};
					// The network call runs off the UI thread, and an AppException is caught and
					// passed back as obj with what set to -1 instead of being thrown.
					new Thread()
					{
						@Override
						public void run()
						{
							Message msg = new Message();
							try
							{
								Result res = ((AppContext) getApplication()).ModifyPassWord(params);
								msg.what = 1;
								msg.obj = res;
							} catch (AppException e)
							{
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
							}
							// mHandler is read when the message is sent; it was assigned before
							// start(), so it is set by then.
							mHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});

	}
}
