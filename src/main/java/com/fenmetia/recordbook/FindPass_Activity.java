/*
 * Takes a mobile number, validates it as the user types, and on the button press sends a FindPass
 * request off the UI thread. The worker thread calls AppContext.FindPassWord, wraps the Result
 * (what 1) or the AppException (what -1) in a Message and posts it to mHandler. mHandler runs on
 * the main thread, removes the progress dialog and shows the outcome. When the error code is 1,
 * the returned message text is treated as the password and handed back to the caller as RESULT_OK.
 * An "account" extra prefills the field.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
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

public class FindPass_Activity extends BaseActivity{
	private AppContext appContext;
	private ImageView mHeadBack;
	private EditText mUserMobile;
	private TextView mFindPass;
	private ImageButton mClearMobile;
	private Button modifyBtn;
	private Handler mHandler;

	/**
	 * strUserMobile is set when the button is clicked and read again by the later dialog callback,
	 * so it always holds the number that was submitted.
	 */
	private String strUserName="",strUserMobile="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpass);
		appContext = (AppContext) getApplication(); 
		strUserName = appContext.getUserName();
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));
		
		mFindPass = findViewById(R.id.findpass);
		mUserMobile = findViewById(R.id.usermobile);
		mClearMobile = findViewById(R.id.clearMobile);
		modifyBtn = findViewById(R.id.modifyBtn);
		
		String strMobile = getIntent().getStringExtra("account");
		if(!StringUtils.isEmpty(strMobile)){
		  mUserMobile.setText(strMobile);	
		}
	
		mUserMobile.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = mUserMobile.getText().toString().trim();
				if (str.length() > 0) {
					mClearMobile.setVisibility(View.VISIBLE);
					// Each edit that leaves text schedules another hide 5000 ms later, and earlier
					// pending hides are not cancelled, so the button can disappear sooner than 5 s
					// after the last keystroke.
					mClearMobile.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mClearMobile.setVisibility(View.INVISIBLE);
						}
					}, 5000);					
				}else {
					mClearMobile.setVisibility(View.INVISIBLE);		
				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = mUserMobile.getText().toString().trim();
				// This runs after every change, so the error label always reflects the field's
				// current trimmed content.
				if(!StringUtils.isMobileNo(str)){
					mFindPass.setText(R.string.error_mobile_expr);
				}else {
					mFindPass.setText("");
				}
				
			}
		});
		mClearMobile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUserMobile.setText("");				
			}
		});
		
		modifyBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak") 
			@Override
			public void onClick(View v) {
				strUserMobile = mUserMobile.getText().toString().trim();
				if (!StringUtils.isMobileNo(strUserMobile)) {
	                mFindPass.setText(R.string.error_mobile_expr);
	                // Focus returns to the field so the user can correct the number straight away.
	                mUserMobile.setFocusable(true);
	                mUserMobile.requestFocus();
				}else {
					showProgressDialog();
					final Map<String,Object> params = new HashMap<String, Object>();
					params.put("action","FindPass");
					params.put("user", strUserMobile);
					params.put("serial", UIHelper.getSerialNumber());
					// The handler is built on the UI thread, so handleMessage runs there, and it
					// is assigned before the thread starts, so the worker never sees it null.
					mHandler = new Handler() {
						public void handleMessage(Message msg) {
							 // A what of 1 means obj is a Result; any other what with a non-null
							 // obj is the caught AppException.
							 if (msg.what == 1&& msg.obj != null) {
								 Result res = (Result) msg.obj;
								 if (res.getErrorCode() == 1) {
									final String strNewPass = res.getErrorMessage();
									showDialog("温馨提示", "您当前的密码为"+strNewPass, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Bundle bundle = new Bundle();  
											bundle.putBoolean("success", true);
											bundle.putString("user", strUserMobile);
											bundle.putString("pass", strNewPass);
											Intent intent = new Intent(FindPass_Activity.this,Login_Activity.class);
											intent.putExtras(bundle);
											// The caller gets the submitted number and the
											// returned password as the "user" and "pass" extras,
											// plus "success" set to true.
											setResult(RESULT_OK, intent);
											finish();
										}
									});									
								}else {
									// Concatenating with "" yields a string even when the message
									// is null.
									showDialog("温馨提示", ""+res.getErrorMessage(), true);
								}
							 } else if(msg.obj != null){
							 ((AppException)msg.obj).makeToast(FindPass_Activity.this);
							 }
							 // The dialog is removed on every path, including a message whose obj
							 // is null.
							 removeProgressDialog();
						}		
					};
					
					new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								
								// The request runs here so the main thread is not blocked; either
								// outcome becomes a single message.
								Result res = ((AppContext) getApplication()).FindPassWord(params);
								msg.what = 1;
								msg.obj = res;
							}catch (AppException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
							}
							mHandler.sendMessage(msg);							
						}
					}.start();
				}	
			}
		});
		
	}
}
