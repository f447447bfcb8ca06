/*
 * Edits one text value passed in by the caller. The caller sends "title" and "introduction"
 * extras, and the right button returns the edited text under "introduction" with RESULT_OK. The
 * activity is pushed to ActivityManager in onCreate and popped in onDestroy.
 */
package com.quamenia.lct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.utils.ActivityManager;

public class ShopIntroduction extends Activity{
	private String title_content;
	private EditText shop_introduction;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_introduct);
		ActivityManager.getInstance().pushActivity(this);

		intent = getIntent();
		title_content = intent.getStringExtra("title");

		initNavigationBar();

		shop_introduction = (EditText) findViewById(R.id.shop_introduction);
		shop_introduction.setText(intent.getStringExtra("introduction"));
		// The hint reuses the title extra; string concatenation turns a missing title into the
		// text "null".
		shop_introduction.setHint("请输入你的" + title_content);
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	private void initNavigationBar() {
		TextView title = (TextView) findViewById(R.id.navigation_title_bar);
		title.setText(title_content);
		Button navigation_btn_right = (Button) findViewById(R.id.navigation_btn_right);
		navigation_btn_right.setText("提交");
		navigation_btn_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The launching intent is reused as the result, so the caller's extras, including
				// title, come back with the new introduction.
				intent.putExtra("introduction", shop_introduction.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Finishes without calling setResult, so the caller receives RESULT_CANCELED.
	 */
	public void back(View v) {
		finish();
	}
}
