/*
 * Fills a shop information screen from the Shop parcelable passed in the launching Intent under
 * "shop". It shows the name, the introduction and the opening hours, and all of this work happens
 * in initView. The other lifecycle hooks are empty.
 */
package com.quamenia.gxb.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Shop;

/** 
 *店铺简介
 */
public class ShopIntroductionActivity extends BaseActivity {
	
	private TextView tv_name,tv_des,tv_time;
	private Shop shop;
	
	public void back(View view) {
		finish();
	}

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_shop_introduction);

	}

	@Override
	protected void initView() {
		tv_name = (TextView) findViewById(R.id.name);
		tv_des = (TextView) findViewById(R.id.des);
		tv_time = (TextView) findViewById(R.id.time);
		// The launching Intent must carry a "shop" extra, because the fields below are read from
		// it without a null check.
		shop = this.getIntent().getParcelableExtra("shop");
		tv_name.setText(shop.shop_name);
		// A null or empty introduction is replaced by a fixed placeholder message.
		if(TextUtils.isEmpty(shop.Introduction)){
			tv_des.setText("这家店老板很懒，什么也没写");
		}else{
			tv_des.setText(shop.Introduction);
		}
		// For example, start "09:00" and end "21:00" give the label prefix followed by "09:00 -
		// 21:00".
		tv_time.setText("营业时间："+shop.sale_start_time+" - "+shop.sale_end_time);
	}

	@Override
	protected void registerListener() {

	}

	@Override
	protected void dataInit() {

	}

}
