package com.fenmetia.recordbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenmetia.app.AppContext;

//主界面
public class Main_Activity extends BaseActivity {

	private static final int REQUEST_MYINFO = 1080;

	private AppContext appContext;
	private TextView mHeadTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = (AppContext) getApplication();

		mHeadTitle = findViewById(R.id.main_head_title);
		mHeadTitle.setText(appContext.getTrueName());

		//会议
		findViewById(R.id.layout_huiyi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main_Activity.this, Meeting_Activity.class));
			}
		});
		//记者
		findViewById(R.id.layout_jizhe).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCate(Reporter_Activity.class, 1, R.string.mainPageJiZhe);
			}
		});
		//热记
		findViewById(R.id.layout_reji).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCate(Record_Activity.class, 2, R.string.mainPageReJi);
			}
		});
		//个人信息
		findViewById(R.id.user_center_layout_myinfo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Main_Activity.this, ModifyInfo_Activity.class), REQUEST_MYINFO);
			}
		});
		//修改密码
		findViewById(R.id.user_center_layout_modifypass).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main_Activity.this, ModifyPass_Activity.class));
			}
		});
	}

	private void openCate(Class<?> cls, int cateId, int titleId) {
		Intent intent = new Intent(this, cls);
		Bundle bundle = new Bundle();
		bundle.putInt("cateId", cateId);
		bundle.putString("cateTitle", getString(titleId));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 个人信息修改成功：更新标题上的姓名
		if (requestCode == REQUEST_MYINFO && resultCode == RESULT_OK) {
			mHeadTitle.setText(data.getStringExtra("truename"));
		}
	}
}
