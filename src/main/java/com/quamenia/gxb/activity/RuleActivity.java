/*
 * Shows a fixed rules screen with its own title and the right navigation button hidden; the back
 * button closes it. View injection happens in setAfterContentView instead of initView, so initView
 * relies on that method having run before it to find tv_title and btn_submit set.
 */
package com.quamenia.gxb.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quamenia.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RuleActivity extends BaseActivity {

	@ViewInject(R.id.navigation_title_bar) 
	private TextView tv_title;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	
	@OnClick(R.id.navigation_btn_back)
	public void back(View v){
		finish();
	}
	
	@Override
	protected void setAfterContentView() {
		ViewUtils.inject(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_rule);
	}

	@Override
	protected void initView() {
		tv_title.setText("提现规则");
		// The screen has no submit action, so the shared right button is hidden.
		btn_submit.setVisibility(View.GONE);
	}

	@Override
	protected void registerListener() {
		
	}

	@Override
	protected void dataInit() {
		
	}

}
