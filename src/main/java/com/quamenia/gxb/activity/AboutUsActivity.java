/*
 * Static about screen built on BaseActivity's setup steps: it sets the layout, injects the
 * annotated views and the back click handler with xUtils, then hides the right navigation button
 * and sets the title.
 */
package com.quamenia.gxb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quamenia.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AboutUsActivity extends BaseActivity {
	
	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@OnClick(R.id.back)
	public void back(View v){
		finish();
	}
	
	@Override
	protected void setAfterContentView() {
		// ViewUtils.inject resolves the annotated ids from the current content, so it only finds
		// tv_title and btn_submit once the layout has been set.
		ViewUtils.inject(this);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_about_us);
	}

	@Override
	protected void initView() {
		btn_submit.setVisibility(View.GONE);
		tv_title.setText("关于我们");
	}

	@Override
	protected void dataInit() {
		
	}

	@Override
	protected void registerListener() {
		
	}
	
}
