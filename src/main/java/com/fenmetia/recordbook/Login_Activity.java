package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.bean.Result;
import com.fenmetia.app.bean.User;
import com.fenmetia.common.StringUtils;

//登录
public class Login_Activity extends BaseActivity {

	private static final int REQUEST_FINDPASS = 1080;

	private AppContext appContext;
	private EditText mAccount;
	private EditText mPassword;
	private Button mBtnLogin;
	private TextView mFindPwd;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		appContext = (AppContext) getApplication();

		mAccount = findViewById(R.id.login_account);
		mPassword = findViewById(R.id.login_password);
		mBtnLogin = findViewById(R.id.login_btn_login);
		mFindPwd = findViewById(R.id.login_find_pwd);

		// 上次登录的账号
		User loginUser = appContext.getLoginInfo();
		if (loginUser != null) {
			mAccount.setText(loginUser.getAccount());
		}

		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		//找回密码
		mFindPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Login_Activity.this, FindPass_Activity.class);
				intent.putExtra("account", mAccount.getText().toString().trim());
				startActivityForResult(intent, REQUEST_FINDPASS);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private void login() {
		final String account = mAccount.getText().toString().trim();
		final String pwd = mPassword.getText().toString();
		if (StringUtils.isEmpty(account)) {
			showToast(R.string.msg_login_email_null);
			mAccount.requestFocus();
			return;
		}
		if (StringUtils.isEmpty(pwd)) {
			showToast(R.string.msg_login_pwd_null);
			mPassword.requestFocus();
			return;
		}
		showProgressDialog("登录中...");
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				removeProgressDialog();
				if (msg.what == 1) {
					User user = (User) msg.obj;
					Result res = user != null ? user.getResult() : null;
					if (res != null && res.OK()) {
						//保存登录信息（密码不保存）
						user.setAccount(account);
						user.setPwd("");
						user.setRememberMe(true);
						appContext.saveLoginInfo(user);
						showToast(R.string.msg_login_success);
						startActivity(new Intent(Login_Activity.this, Main_Activity.class));
						finish();
					} else if (res != null) {
						// 服务器拒绝，显示其原因
						showDialog("温馨提示", "" + res.getErrorMessage(), true);
					} else {
						showToast(R.string.msg_login_fail);
					}
				} else if (msg.obj != null) {
					((AppException) msg.obj).makeToast(Login_Activity.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					User user = ((AppContext) getApplication()).loginVerify(account, pwd);
					msg.what = 1;
					msg.obj = user;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 找回密码成功：填入账号和密码
		if (requestCode == REQUEST_FINDPASS && resultCode == RESULT_OK
				&& data.getBooleanExtra("success", false)) {
			mAccount.setText(data.getStringExtra("user"));
			mPassword.setText(data.getStringExtra("pass"));
		}
	}
}
