/*
 * Hosts the home tabs in one window. The three page tabs run as child activities in a
 * LocalActivityManager, and their decor views are swapped into tabContent. The message tab instead
 * shows msgPage and MessageFragment, which is added hidden at start. The container forwards its
 * lifecycle and back key to the children, takes one location fix at start and saves it in
 * PreferenceUtils, and hands shop-message events from ActivityManager to the fragment.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quamenia.R;
import com.quamenia.gxb.fragment.MessageFragment;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.lbj.activity.MyMainActivity;
import com.quamenia.lct.activity.MyShop;
import com.quamenia.lct.activity.OpenShopActivity;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PreferenceUtils;

/**
 * The launcher and home container. Home, trade and me are the root screens (MainActivity,
 * OrderActivity, MyMainActivity), embedded as tabs whose content is the child activity's window;
 * messages is MessageFragment with the ways to the contacts and to find a friend; the shop tab
 * opens the user's shop, or the screen to open one. Log-out's "action_close" finishes it.
 */
public class QuameniaActivity extends FragmentActivity implements QuameniaEventListener {

	private LocalActivityManager localActivityManager;
	private FrameLayout tabContent;
	private View msgPage;
	private MessageFragment messageFragment;
	private View currentTab;
	private LocationClient locationClient;

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quamenia);
		// Pushed and listened for here, then popped and removed in onDestroy; the pairs must stay
		// matched.
		ActivityManager.getInstance().pushActivity(this);
		ActivityManager.getInstance().addQuameniaEventListener(this);
		registerReceiver(closeReceiver, new IntentFilter("action_close"));
		// Single mode (true), so only one child is resumed at a time.
		localActivityManager = new LocalActivityManager(this, true);
		// Must run before any child starts; the null bundle means children start fresh, with no
		// saved state restored.
		localActivityManager.dispatchCreate(null);
		tabContent = (FrameLayout) findViewById(R.id.tab_content);
		msgPage = findViewById(R.id.msg_page);
		messageFragment = new MessageFragment();
		// Added once and only hidden or shown afterwards, so its state survives tab switches.
		getSupportFragmentManager().beginTransaction().add(R.id.msg_container, messageFragment)
				.hide(messageFragment).commit();
		// Opens on the home tab, which also sets currentTab.
		tab(findViewById(R.id.tab_home));
		locate();
	}

	/**
	 * The tabs' onClick.
	 */
	public void tab(View view) {
		// Each tab view must be a TextView, since the colour step below casts it.
		switch (view.getId()) {
		case R.id.tab_home:
			showChild("home", MainActivity.class);
			break;
		case R.id.tab_order:
			showChild("order", OrderActivity.class);
			break;
		case R.id.tab_me:
			showChild("me", MyMainActivity.class);
			break;
		case R.id.tab_msg:
			tabContent.setVisibility(View.GONE);
			msgPage.setVisibility(View.VISIBLE);
			if (messageFragment.isHidden()) {
				getSupportFragmentManager().beginTransaction().show(messageFragment).commit();
			}
			break;
		case R.id.tab_shop:
			// Not a page: it opens the user's shop, or the screen that opens one.
			boolean hasShop = !TextUtils.isEmpty(PreferenceUtils.getInstance().getShopId());
			startActivity(new Intent(this, hasShop ? MyShop.class : OpenShopActivity.class));
			return;
		}
		// The shop tab has already returned, so only page tabs move the highlight. The old tab's
		// colour is reset before the new one is set.
		if (currentTab != null) {
			((TextView) currentTab).setTextColor(0xff666666);
		}
		currentTab = view;
		((TextView) view).setTextColor(0xffff6600);
	}

	private void showChild(String id, Class<? extends Activity> cls) {
		// Children are keyed by id, so each tab keeps its own child, and its decor view replaces
		// whatever was shown.
		View decor = localActivityManager.startActivity(id, new Intent(this, cls)).getDecorView();
		tabContent.removeAllViews();
		tabContent.addView(decor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		tabContent.setVisibility(View.VISIBLE);
		msgPage.setVisibility(View.GONE);
		// Hides the fragment only when it is visible, which avoids an empty transaction on each
		// switch between page tabs.
		if (!messageFragment.isHidden()) {
			getSupportFragmentManager().beginTransaction().hide(messageFragment).commit();
		}
	}

	public void contacts(View view) {
		startActivity(new Intent(this, ConstactListActivity.class));
	}

	public void addFriend(View view) {
		Intent intent = new Intent(this, AddFriendsActivity.class);
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	/**
	 * One device fix, kept as the current location that the home, city and district screens
	 * read. When it moves the home reloads.
	 */
	private void locate() {
		locationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stopped on the first callback, so the screen takes one fix per start. Latitude
				// and longitude are saved even when the fix has no address.
				locationClient.stop();
				PreferenceUtils preference = PreferenceUtils.getInstance();
				preference.setLat(location.getLatitude());
				preference.setLng(location.getLongitude());
				if (TextUtils.isEmpty(location.getCity())) {
					// a fix without an address
					return;
				}
				// String.valueOf turns a null district into "null", so the comparison never
				// throws. For example, the same city with a new district makes moved true.
				boolean moved = !location.getCity().equals(preference.getCurrentCity())
						|| !String.valueOf(location.getDistrict()).equals(preference.getUserArea());
				preference.setProvince(location.getProvince());
				preference.setCurrentCity(location.getCity());
				preference.setUserArea(location.getDistrict());
				preference.setAddress(location.getAddrStr());
				preference.setMyLocationAddress(location.getAddrStr());
				// On a move the refresh flag is set for the home screen. If home is showing, the
				// children are paused and resumed so its onResume runs now.
				if (moved && !isFinishing()) {
					preference.setRefresh(true);
					if (currentTab != null && currentTab.getId() == R.id.tab_home) {
						localActivityManager.dispatchPause(false);
						localActivityManager.dispatchResume();
					}
				}
			}
		});
		locationClient.start();
	}

	@Override
	public void onEvent(Intent intent, String tag) {
		if ("shop_msg".equals(tag)) {
			// Other tags are ignored.
			messageFragment.refresh(intent.getParcelableExtra("msgDetail"));
		}
	}

	/**
	 * The back key goes to the embedded screen (its back-twice-to-quit); when it closes, so does
	 * the container.
	 */
	@Override
	public void onBackPressed() {
		Activity child = localActivityManager.getCurrentActivity();
		// With no child, or with the message page showing, back acts on the container itself.
		if (child == null || tabContent.getVisibility() != View.VISIBLE) {
			super.onBackPressed();
			return;
		}
		child.onBackPressed();
		if (child.isFinishing()) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Children follow the container's resume, pause, stop and destroy, so the shown page gets
		// its own lifecycle calls.
		localActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		localActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		localActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		// Stops location in case no fix has come yet, then undoes every registration from onCreate
		// before the children are destroyed.
		locationClient.stop();
		unregisterReceiver(closeReceiver);
		ActivityManager.getInstance().removeQuameniaEventListener(this);
		ActivityManager.getInstance().popActivity(this);
		localActivityManager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}
}
