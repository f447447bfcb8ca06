/*
 * Collects a route distance and a total amount, parses each as a double and returns them to the
 * calling screen as the extras "distance" and "money". It makes no network call. Leaving by the
 * back button sets no result.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quamenia.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 运费修改界面
 */
public class FeeEditActivity extends BaseActivity {

	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	@ViewInject(R.id.route)
	private EditText et_route;
	@ViewInject(R.id.money)
	private EditText et_all_money;

	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_fee_edit);
	}

	@Override
	protected void initView() {
		ViewUtils.inject(this);

		tv_title.setText("编辑运费");
		btn_submit.setText("完成");
		btn_submit.setTextColor(Color.parseColor("#ff9b34"));
	}

	@Override
	protected void registerListener() {

	}

	@Override
	protected void dataInit() {
	}

	@OnClick({R.id.navigation_btn_back})
	public void back(View view){
		// No setResult here, so the caller sees the default canceled result.
		finish();
	}

	@OnClick({R.id.navigation_btn_right})
	public void submit(View view){
		String route=et_route.getText().toString().trim();
		String money_total=et_all_money.getText().toString().trim();

		// Empty or unparseable text makes Double.valueOf throw. The catch leaves 0, so "abc"
		// becomes 0.0 while "12.5" becomes 12.5.
		double distance=0;
		try {
			distance= Double.valueOf(route);
		}catch (Exception e){

		}
		double money=0;
		try {
			money=Double.valueOf(money_total);
		}catch (Exception e){

		}

		Intent intent=new Intent();
		// Stored as double extras, so the caller must read them with getDoubleExtra.
		intent.putExtra("distance", distance);
		intent.putExtra("money", money);
		setResult(RESULT_OK,intent);
		finish();
	}


}
