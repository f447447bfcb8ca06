/*
 * Shows the unpaid-orders screen: it sets its title and the orange right-hand button text, and the
 * left button closes it.
 */
package com.quamenia.gxb.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quamenia.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class NotPayingActivity extends BaseActivity {

	@ViewInject(R.id.navigation_btn_right)
	private Button btn_right;
	
	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;

	@OnClick(R.id.navigation_btn_left)
	public void back(View view) {
		finish();
	}

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_not_paying);
	}

	@Override
	protected void initView() {
		// Injection runs after the layout has been set, so the annotated fields and the back click
		// handler can be bound to their views.
		ViewUtils.inject(this);
		tv_title.setText("未付款");
		btn_right.setText("修改价格");
		btn_right.setTextColor(Color.parseColor("#ff9b34"));
	}

	@Override
	protected void registerListener() {

	}

	@Override
	protected void dataInit() {

	}

}
