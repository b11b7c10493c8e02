/*
 * Lets the logged-in user edit their real name, mobile number and email; the user name is shown
 * read-only. The form starts from the values held by AppContext. On submit, it validates the
 * fields and sends them to the server on a worker thread. The reply is handled on the UI thread: a
 * success saves the new details as the login info and returns the true name to the caller.
 */
package com.fenmetia.recordbook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.AppException;
import com.fenmetia.app.api.ApiClient;
import com.fenmetia.app.bean.User;
import com.fenmetia.common.StringUtils;
import com.fenmetia.common.UIHelper;

import java.util.HashMap;
import java.util.Map;

//修改个人基本信息
public class ModifyInfo_Activity extends BaseActivity {

	private ImageView mHeadBack;
	
	/**
	 * Sent to the server as an int, unlike the text fields.
	 */
	private int uid;
	private String strUserName;
	private String strTrueName;
	private String strMobile;
	private String strEmail;
	
	private AppContext appContext;
	
	private TextView userNameTextView;
	private EditText userTrueNameEditText;
	private EditText userMobileEditText;
	private EditText userEmailEditText;
	private Button modifyBtn;//修改按钮
	private Handler mHandler;//修改消息
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyinfo);
		
		appContext=((AppContext)getApplication());
		//获得接口中常用数据
		uid = appContext.getLoginUid();
		strUserName = appContext.getUserName();
		strTrueName = appContext.getTrueName();
		strMobile = appContext.getMobile();
		strEmail = appContext.getEmail();
		
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(UIHelper.finish(this));
		
		userNameTextView=findViewById(R.id.userName);
		userTrueNameEditText=findViewById(R.id.userTrueName);
		userMobileEditText=findViewById(R.id.userMobile);
		userEmailEditText=findViewById(R.id.userEmail);
		userNameTextView.setText(strUserName);
		userTrueNameEditText.setText(strTrueName);
		userMobileEditText.setText(strMobile);
		userEmailEditText.setText(strEmail);
		//修改按钮
		modifyBtn=findViewById(R.id.modifyBtn);
		//修改按钮 事件
		modifyBtn.setOnClickListener(new View.OnClickListener(){

			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View v) {
				// Fields are read again at click time, because the user may have edited them since
				// `onCreate`.
				strUserName = userNameTextView.getText().toString().trim();
				strTrueName = userTrueNameEditText.getText().toString().trim();
				strMobile = userMobileEditText.getText().toString().trim();
				strEmail = userEmailEditText.getText().toString().trim();
				// The checks run in order, and the first failure shows a toast, focuses that field
				// and sends nothing. The true name is required. Email and mobile may be empty but
				// must be well formed when given.
				if(StringUtils.isEmpty(strTrueName)){
					showToast(R.string.error_name);
					userTrueNameEditText.setFocusable(true);
					userTrueNameEditText.requestFocus();
				}else if (!StringUtils.isEmpty(strEmail)&&!StringUtils.isEmail(strEmail)) {
		            showToast(R.string.error_email);
		            userEmailEditText.setFocusable(true);
		            userEmailEditText.requestFocus();
		        }else if (!StringUtils.isEmpty(strMobile)&&!StringUtils.isMobileNo(strMobile)) {
		            showToast(R.string.error_mobile_expr);
		            userMobileEditText.setFocusable(true);
		            userMobileEditText.requestFocus();
		        } else{
		        	//表单验证通过
		        	showProgressDialog();//显示修改进度框
		        	final Map<String, Object> params = new HashMap<String, Object>();
		    		params.put("action", "UserModifyInfo");
		    		params.put("uid", uid);
		    		params.put("user", strUserName);
		    		params.put("truename", strTrueName);
		    		params.put("email", strEmail);
		    		params.put("mobile", strMobile);
		    		
		    		// A new handler is made on the UI thread for each submit, before the worker
		    		// starts, so the worker always posts to this submit's handler.
		    		mHandler=new Handler(){
		                public void handleMessage(Message msg){
		                	// 出错时obj为AppException，按修改失败处理
		                	User user = msg.obj instanceof User ? (User)msg.obj : null;
		                	if(user != null){
		                		// The saved login keeps an empty password and remember-me set,
		                		// with the account and contact fields from the form.
		                		ApiClient.cleanCookie();//清除Cookie
		                		//保存登陆人信息
		                		user.setAccount(strUserName);
		                		user.setPwd("");
		                		user.setRememberMe(true);
		                		user.setName(strTrueName);
		                		user.setMobile(strMobile);
		                		user.setEmail(strEmail);
		                		appContext.saveLoginInfo(user);//修改成功 重新保存
		                		showToast("修改成功!");//修改成功提示
	                        		
		                		// This intent only carries "truename" back to the caller's
		                		// `onActivityResult` through `setResult`. It does not start
		                		// `Main_Activity`.
		                		Intent intent = new Intent(ModifyInfo_Activity.this,Main_Activity.class);
		                		intent.putExtra("truename", strTrueName);
		                		setResult(RESULT_OK, intent);//传过truename
		                		finish();
	                        		
		                    } else{
                             showDialog("温馨提示", "修改失败!", true);        			
		                    }
		                	removeProgressDialog();//隐藏修改进度框
		                }
		            };
		            //开启线程进行修改操作
		            new Thread(){
		                public void run(){
		                    Message msg = new Message();
		                    try{
		                    	// Runs off the UI thread. A User or the AppException is always
		                    	// posted to `mHandler`.
		                    	User user = ((AppContext)getApplication()).ModifyUserInfo(params);
		                        msg.what = 1;
		                        msg.obj = user;                          
		                    }catch(AppException e){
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
