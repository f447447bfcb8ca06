/*
 * Shows the buyer's orders in four pages, each an order fragment created with isSeller false. A
 * row of four radio buttons and a ViewPager are kept in step: checking a button moves the pager
 * and slides an indicator bar, and selecting a page checks its button. Events received as a
 * QuameniaEventListener are sent again as the ACTION broadcast; the receiver then reloads the
 * fragment on the current page. The receiver and listener are registered in initView and removed
 * in onDestroy.
 */
package com.quamenia.gxb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.gxb.fragment.AllOrderFragment;
import com.quamenia.gxb.fragment.FinishedFragment;
import com.quamenia.gxb.fragment.NotPayFragment;
import com.quamenia.gxb.fragment.TradingFragment;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

public class MyBuyerActivity extends BaseActivity implements QuameniaEventListener,
		CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	/**
	 * Index order matches fragList and the pager positions: all, not paid, trading, finished.
	 */
	private RadioButton[] button = new RadioButton[4];
	private ImageView imageView;
	private int width;
	private ViewPager viewPager;
	/**
	 * Last selected page; it is the indicator's start point and the page the receiver refreshes.
	 */
	private int currentIndex;
	private AllOrderFragment allFragment;
	private TradingFragment tradingFragment;
	private FinishedFragment finishedFragment;
	private NotPayFragment notPayFragment;
	private ArrayList<Fragment> fragList = new ArrayList<Fragment>();
	private ResultReceiver receiver;
	public static final String ACTION = "my_buyer_activity_refresh_action";

	@OnClick(R.id.back)
	public void click(View v) {
		finish();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		switch (btn.getId()) {
		case R.id.all:
			if(isChecked){
				viewPager.setCurrentItem(0);
				startAnimation(0);
			}
			break;
		case R.id.waiting:
			if(isChecked){
				viewPager.setCurrentItem(1);
				startAnimation(1);
			}
			break;
		case R.id.ing:
			if(isChecked){
				viewPager.setCurrentItem(2);
				startAnimation(2);
			}
			break;
		case R.id.finish:
			if(isChecked){
				viewPager.setCurrentItem(3);
				startAnimation(3);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Colours the chosen button, then slides the bar. With width 270: going from 0 to 2 takes the
	 * first branch and animates 270 to 540, one slot left of the target rather than from the old
	 * slot; going from 3 to 1 animates 810 to 270.
	 */
	private void startAnimation(int index) {
		for (int i = 0; i < button.length; i++) {
			if (i == index) {
				button[i].setTextColor(Color.parseColor("#fcb522"));
			} else {
				button[i].setTextColor(Color.parseColor("#555555"));
			}
		}
		TranslateAnimation translateAnimation = null;
		if (currentIndex <= index && index != 0) {
			translateAnimation = new TranslateAnimation(
					width * (index - 1), width * index, 0, 0);
		} else {
			translateAnimation = new TranslateAnimation(
					width * currentIndex, width * index, 0, 0);
		}

		// The bar's layout position never changes, so it stays at the end point only through
		// fill-after.
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(500);
		imageView.startAnimation(translateAnimation);
		currentIndex = index;
	}
	
	@Override
	protected void setAfterContentView() {

	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		ActivityManager.getInstance().removeQuameniaEventListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Checking the button fires onCheckedChanged, which sets the same page again and animates
		// the bar.
		button[position].setChecked(true);
	}

	class PagerAdapter extends FragmentStatePagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Returns the instances made in initView, so the receiver's fields point at the
			// fragments the pager shows.
			return fragList.get(position);
		}

		@Override
		public int getCount() {
			return fragList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		/** The page shown: support-v4 r7 does not tell a page that it became the one shown, and these pages load then. */
		private Fragment shown;

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The hint is set once each time the primary page changes, not on every call.
			if (object != shown) {
				shown = (Fragment) object;
				shown.setUserVisibleHint(true);
			}
			super.setPrimaryItem(container, position, object);
		}

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_my_buyer);
	}

	class ResultReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The fragment is picked by the current page's type, then reloaded through the
			// matching field.
			Fragment fragment = fragList.get(currentIndex);
			if (fragment instanceof AllOrderFragment) {
				allFragment.loadOrders(true);
			} else if (fragment instanceof NotPayFragment) {
				notPayFragment.loadOrders(true);
			} else if (fragment instanceof TradingFragment) {
				tradingFragment.loadOrders(true);
			} else if (fragment instanceof FinishedFragment) {
				finishedFragment.loadOrders(true);
			}
		}
		
	}
	
	@Override
	protected void initView() {
		ViewUtils.inject(this);
		allFragment = new AllOrderFragment();
		notPayFragment = new NotPayFragment();
		tradingFragment = new TradingFragment();
		finishedFragment = new FinishedFragment();
		
		// One Bundle is shared by all four fragments.
		Bundle bundler = new Bundle();
		bundler.putBoolean("isSeller", false);
		allFragment.setArguments(bundler);
		notPayFragment.setArguments(bundler);
		tradingFragment.setArguments(bundler);
		finishedFragment.setArguments(bundler);
		
		fragList.add(allFragment);
		fragList.add(notPayFragment);
		fragList.add(tradingFragment);
		fragList.add(finishedFragment);

		btn_submit.setVisibility(View.GONE);
		tv_title.setText("我买到的");
		// Each tab, and the indicator bar, is a quarter of the screen width.
		width = getResources().getDisplayMetrics().widthPixels / 4;
		button[0] = (RadioButton) findViewById(R.id.all);
		button[1] = (RadioButton) findViewById(R.id.waiting);
		button[2] = (RadioButton) findViewById(R.id.ing);
		button[3] = (RadioButton) findViewById(R.id.finish);
		button[0].setOnCheckedChangeListener(this);
		button[1].setOnCheckedChangeListener(this);
		button[2].setOnCheckedChangeListener(this);
		button[3].setOnCheckedChangeListener(this);
		imageView = (ImageView) findViewById(R.id.line);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = width;
		imageView.setLayoutParams(params);
		viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
		// With four pages, a limit of 4 keeps every page alive, so each reload goes to a live
		// fragment.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setOnPageChangeListener(this);
		receiver = new ResultReceiver();
		IntentFilter intentFilter = new IntentFilter(ACTION);
		registerReceiver(receiver, intentFilter);
		ActivityManager.getInstance().addQuameniaEventListener(this);
		// Checked last, once the pager, listeners and receiver exist, so page 0 and its indicator
		// are set through onCheckedChanged.
		button[0].setChecked(true);
		
	}

	@Override
	protected void registerListener() {

	}
	
	@Override
	protected void dataInit() {
	}

	@Override
	public void onEvent(Intent data, String event) {
		System.out.println("MyBuerActivity.."+event);
		// All three events send the same refresh broadcast; any other event is ignored.
		if(event.equals("updateFee")){
			Intent intent =new Intent(MyBuyerActivity.ACTION);
			sendBroadcast(intent);
		}
		else if(event.equals("confirmSend")){
			Intent intent =new Intent(MyBuyerActivity.ACTION);
			sendBroadcast(intent);
		}
		else if(event.equals("paymentFee")){
			Intent intent =new Intent(MyBuyerActivity.ACTION);
			sendBroadcast(intent);
		}
	}
}
