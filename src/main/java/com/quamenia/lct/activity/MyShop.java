/*
 * Shows a seller's own shop: a header with the shop name and avatar above a pull-to-refresh list
 * of goods, which switches between on-sale and off-sale goods. Goods lists come from the static
 * MyShopHelper. A pull-down clears the helper, asks it for goods through intData and fetches shop
 * details through shopInit, and onLoadingListener then rebuilds the adapter from the helper's
 * lists. A broadcast receiver edits the shown list in place. Moving a good on or off sale goes
 * through OnChange, an optional confirm dialog and SaleStateChangeTask. initView must run before
 * registerListener, because the latter uses myShopHelper and dialog, which initView creates.
 */
package com.quamenia.lct.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;
import com.quamenia.gxb.activity.BaseActivity;
import com.quamenia.lct.MyShopHelper;
import com.quamenia.lct.adapter.MyGoodsListAdapter;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CircleImageView;
import com.quamenia.view.QuameniaTipsDialog;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with each adapter through setOnChangeListener, so OnChange below receives the sale
 * toggles of list rows.
 */
public class MyShop extends BaseActivity implements MyGoodsListAdapter.OnChangeListener {

	private PullToRefreshListView my_shop_list;

	private TextView shopName;
	private CircleImageView iv_header;
	private PreferenceUtils mPreference;
	private MyGoodsListAdapter adapter;
	
	private ListView listView;
	/**
	 * Stays null until shopInit parses a successful reply, and is reset to null on failure or on a
	 * shop-change broadcast; function() uses null to block preview and settings.
	 */
	private Shop shop = null;
	/**
	 * Chooses which list the adapter shows and, in SaleStateChangeTask, which way a good is moved:
	 * true means the on-sale list.
	 */
	private boolean issale = true;

	private LinearLayout saleContainer;
	private LinearLayout unSaleContainer;

	/**
	 * Starts empty in initView, then is replaced by the helper's list on every load callback.
	 */
	private ArrayList<Goods> saleList;

	/**
	 * Null until the first load callback, so unSaling does nothing before goods have loaded.
	 */
	private ArrayList<Goods> unSaleList;

	private View headerView;

	private String shop_id;

	private Handler handler = new Handler();

	/**
	 * Static, so it is shared by every instance; onDestroy sets it to null, and onRestart and
	 * pull-down create a new one if needed.
	 */
	public static MyShopHelper myShopHelper;
	private RefreshBroadCast refreshReciever;

	/**
	 * Only REFRESH_ACTION is registered as an intent action; the constants below are values of the
	 * "action" extra that RefreshBroadCast compares against.
	 */
	public static final String REFRESH_ACTION = "my_shop_refresh_action";
	public static final String ADD_PART_ACTION = "add_part_action";
	public static final String UPADATE_GOODS_ACTION = "update_goods_action";
	public static final String ADD_GOODS_ACTION = "add_goods_action";
	public static final String DELETE_GOODS_ACTION = "delete_goods_action";
	public static final String DELETE_LIMIT_ACTION = "delete_limit_goods_action";
	public static final String ADD_LIMIT_ACTION = "add_limit_action";
	public static final String SHOP_MESSAGE_CHANGED = "shop_message_change";
	private QuameniaTipsDialog dialog;

	/**
	 * Both callbacks do the same thing: stop the refresh spinner, read both lists from the helper
	 * and build a new adapter for the current tab, so a failed load still shows whatever the
	 * helper holds.
	 */
	private final MyShopHelper.OnLoadingListner onLoadingListener = new MyShopHelper.OnLoadingListner() {

		@Override
		public void onFailure(String error) {
			my_shop_list.onRefreshComplete();
			saleList = myShopHelper.getSaleList();
			unSaleList = myShopHelper.getUnSaleList();
			if (issale) {
				adapter = null;
				adapter = new MyGoodsListAdapter(my_shop_list, MyShop.this,saleList, issale);
				adapter.setOnChangeListener(MyShop.this);
			} else {
				adapter = null;
				adapter = new MyGoodsListAdapter(my_shop_list, MyShop.this,unSaleList, issale);
				adapter.setOnChangeListener(MyShop.this);
			}
			my_shop_list.setAdapter(adapter);
		}

		@Override
		public void OnSuccess() {
			my_shop_list.onRefreshComplete();
			saleList = myShopHelper.getSaleList();
			unSaleList = myShopHelper.getUnSaleList();
			if (issale) {
				adapter = null;
				adapter = new MyGoodsListAdapter(my_shop_list, MyShop.this,saleList, issale);
				adapter.setOnChangeListener(MyShop.this);
			} else {
				adapter = null;
				adapter = new MyGoodsListAdapter(my_shop_list, MyShop.this,unSaleList, issale);
				adapter.setOnChangeListener(MyShop.this);
			}
			my_shop_list.setAdapter(adapter);
		}
	};

	
	
	protected void setAfterContentView() {

	}

	protected void setContentView() {
		setContentView(R.layout.my_shop);
	}

	protected void initView() {
		// Inflated without a parent and then added as a list header below; addHeaderView comes
		// before my_shop_list.setAdapter, which older Android versions require.
		headerView = getLayoutInflater().inflate(R.layout.my_shop_topview, null);// 动态加入头布局
		mPreference = PreferenceUtils.getInstance();
		shop_id = mPreference.getShopId();
		saleContainer = (LinearLayout) headerView.findViewById(R.id.menu1);
		unSaleContainer = (LinearLayout) headerView.findViewById(R.id.menu2);
		my_shop_list = (PullToRefreshListView) findViewById(R.id.myshop_list);
		shopName = (TextView) headerView.findViewById(R.id.name);
		iv_header = (CircleImageView) headerView.findViewById(R.id.image);
		// Created only if absent, because a static helper left by an earlier instance may still
		// exist.
		if (myShopHelper == null) {
			myShopHelper = new MyShopHelper();
		}
		listView = (ListView) findViewById(android.R.id.list);
		listView.addHeaderView(headerView);

		// An empty list lets the view render before any data arrives.
		saleList = new ArrayList<Goods>();
		adapter = new MyGoodsListAdapter(my_shop_list, this, saleList, issale);
		my_shop_list.setAdapter(adapter);// 设置适配器

		// The drawable is decoded only to read its size, which becomes the avatar view's size; it
		// is recycled right away because only the dimensions are needed.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.myzhuye_touxiang);
		ViewGroup.LayoutParams params = iv_header.getLayoutParams();
		params.height = bitmap.getHeight();
		params.width = bitmap.getWidth();
		iv_header.setLayoutParams(params);
		bitmap.recycle();
		saleContainer.setVisibility(View.VISIBLE);
		unSaleContainer.setVisibility(View.GONE);
		loadingDialog.setMessage("请稍候..");
		dialog = QuameniaTipsDialog.modeNomarl(this);
		dialog.setTitle("提示");
		// Only pull-down is enabled, which is why onPullUpToRefresh is empty.
		my_shop_list.setMode(Mode.PULL_FROM_START);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			// The helper is null here only after onDestroy of some instance cleared the static
			// field; it is recreated, its listener is set and loading restarts with the same
			// start() call that dataInit uses.
			if (myShopHelper == null) {
				myShopHelper = new MyShopHelper();
				myShopHelper.setOnLoadingListner(onLoadingListener);
				my_shop_list.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void registerListener() {
		
		my_shop_list.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					if (myShopHelper == null) {
						myShopHelper = new MyShopHelper();
						myShopHelper.setOnLoadingListner(onLoadingListener);
					}
					myShopHelper.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					shopInit();
					myShopHelper.intData();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// Needs myShopHelper to be non-null, so initView must have created it first.
		myShopHelper.setOnLoadingListner(onLoadingListener);
		my_shop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				try {
					Intent intent = new Intent(MyShop.this, GoodsPreview.class);
					if (issale) {
						// The row id is cast to an index into the current tab's list; any
						// exception, such as an index out of range, is swallowed and the click
						// does nothing.
						intent.putExtra("goods", saleList.get((int) id));
						intent.putExtra("shop", shop);
					} else {
						intent.putExtra("goods", unSaleList.get((int) id));
						intent.putExtra("shop", shop);
					}
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		
		dialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
			
			@Override
			public void onConfirm(View v, QuameniaTipsDialog dialog) {
				// The confirm dialog is shown only from OnChange for on-sale goods; issale true
				// sends 0 (take off sale) and false sends 1.
				MyShop.this.dialog.dismiss();
				
				SaleStateChangeTask task = new SaleStateChangeTask();
				task.execute(new Integer[]{(issale?0:1)});
			}
			
			@Override
			public void onCancel(View v, QuameniaTipsDialog dialog) {
				
				MyShop.this.dialog.dismiss();
			}
		});
	}

	protected void dataInit() {
		// Starts the first load; the receiver registered here is unregistered in onDestroy.
		my_shop_list.start();
		IntentFilter intentFilter = new IntentFilter(REFRESH_ACTION);
		refreshReciever = new RefreshBroadCast();
		registerReceiver(refreshReciever, intentFilter);

		// 设置头像
		if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getPhoto())) {
			// Only a non-empty stored photo path is loaded; otherwise the avatar keeps its layout
			// image.
			PicassoUtils.getInstance(this)
					.load(PreferenceUtils.getInstance().getPhoto())
					.placeholder(R.drawable.seller_home_touxiang)
					.into(iv_header);
		}
	}

	public void preview(View view) {

	}

	/**
	 * Makes the on-sale header container visible and rebuilds the adapter over saleList; a new
	 * adapter is created on every switch instead of swapping data.
	 */
	public void selling(View view) {

		if (saleList != null) {
			if (!saleContainer.isShown()) {
				saleContainer.setVisibility(View.VISIBLE);
				unSaleContainer.setVisibility(View.GONE);
			}
			issale = true;
			adapter = null;
			adapter = new MyGoodsListAdapter(my_shop_list, this, saleList,
					issale);
			adapter.setOnChangeListener(this);
			my_shop_list.setAdapter(adapter);
		}
	}

	public void unSaling(View view) {
		// Does nothing while unSaleList is null, that is, before the first load callback.
		if (unSaleList != null) {
			if (!unSaleContainer.isShown()) {
				unSaleContainer.setVisibility(View.VISIBLE);
				saleContainer.setVisibility(View.GONE);
			}
			issale = false;
			adapter = null;
			adapter = new MyGoodsListAdapter(my_shop_list, this, unSaleList,
					issale);
			adapter.setOnChangeListener(this);
			my_shop_list.setAdapter(adapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	/**
	 * Runs on every resume, so a shop name saved to preferences elsewhere, or by shopInit, appears
	 * when the user returns.
	 */
	public void initData() {
		if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getShopName())) {
			shopName.setText(PreferenceUtils.getInstance().getShopName());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			handler.removeCallbacks(null);
			unregisterReceiver(refreshReciever);
			// The listener is detached before clearing so that pending load results do not call
			// back into a destroyed activity; the static field is nulled so the next instance
			// builds a fresh helper. The try block keeps a failure here, such as an unregistered
			// receiver, from crashing teardown.
			myShopHelper.setOnLoadingListner(null);
			myShopHelper.clear();
			myShopHelper.setNull();
			myShopHelper = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtils.logV("My　shop onDestroy");
	}

	public void back(View v) {
		finish();
	}

	public void edit(View v) {
		Intent intent = new Intent(this, GoodsUploadActivity.class);
		// Expects the clicked view's tag to hold a Goods; the current tab flag is passed along as
		// "isSale".
		intent.putExtra("goods", (Goods) v.getTag());
		intent.putExtra("isSale", issale);
		startActivity(intent);
	}

	/**
	 * 查询店铺信息
	 */
	private void shopInit() {
		// The request is a JSON envelope of transCode plus a data object, sent as the single form
		// field "jsonStr".
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			request.put("transCode", "getShopInfo");
			data.put("shop_id", shop_id);
			data.put("seller", "1");
			data.put("lat", mPreference.getLat());
			data.put("lng", mPreference.getLng());
			request.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", request.toString());
		http.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// After a failure, shop stays null, so settings and preview show the
						// "initializing" toast.
						shop = null;
						Toast.makeText(MyShop.this, "网络异常，请稍后再试！", Toast.LENGTH_LONG).show();

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						int statusCode = responseInfo.statusCode;
						try {
							// Only HTTP 200 is parsed, and resultCode 1 means success. Because
							// shop is assigned before its fields are read, a missing key later on
							// leaves shop set with only the fields read so far, and the name is
							// not updated.
							if (statusCode == 200) {
								JSONObject json = new JSONObject(
										responseInfo.result);
								int resultcode = json.getInt("resultCode");
								JSONObject jsondata = json
										.getJSONObject("data");

								if (resultcode == 1) {
									LogUtils.logV("成功" + responseInfo.result);
									shop = new Shop();

									shop.shop_id = jsondata
											.getString("shop_id");
									shop.shop_name = jsondata
											.getString("shop_name");
									shop.Introduction = jsondata
											.getString("Introduction");
									shop.address = jsondata.getString("address");

									JSONArray ad = jsondata
											.getJSONArray("shop_ad");
									// Each ad path is prefixed with the server base; for example
									// three entries give url of length 3 and shop_ad equal to
									// url[0], while an empty array gives shop_ad null.
									shop.url = new String[ad.length()];
									for (int i = 0; i < ad.length(); i++) {
										shop.url[i] = Tools.SERVER + "/quamenia/" + ad.get(i);
									}
									shop.shop_ad = shop.url.length > 0 ? shop.url[0] : null;
									shop.sale_start_time = jsondata
											.getString("sale_start_time");
									shop.sale_end_time = jsondata
											.getString("sale_end_time");
									shop.is_open = jsondata.getInt("is_open");
									shop.is_hot = jsondata.getInt("is_hot");
									shop.is_promotion = jsondata
											.getInt("is_promotion");
									shop.is_recommand = jsondata
											.getInt("is_recommend");
									shop.shopAddressProvince = jsondata.getString("province");
									shop.shopAddressCity = jsondata.getString("city");
									shop.shopAddressArea = jsondata.getString("district");
									shop.address = jsondata.getString("address");
									shop.telNumber = jsondata.getString("telNumber");
									shop.phoneNumber = jsondata.getString("phoneNumber");

									// Both delivery values fall back to 0.0 if either key is
									// missing or not numeric, even when the first one was read.
									try {
										shop.delivery_distance = jsondata
												.getDouble("delivery_distance");
										shop.delivery_limit = jsondata.getDouble("delivery_limit");
									} catch (Exception e) {
										shop.delivery_distance = 0.0;
										shop.delivery_limit = 0.0;
										e.printStackTrace();
									}

									JSONArray catId = jsondata
											.getJSONArray("cat_id");
									for (int i = 0; i < catId.length(); i++) {
										shop.shopCat.add(catId.getString(i));
									}

									shop.distance = jsondata
											.getDouble("distance");
									shop.collec = jsondata.getInt("collec");
									shop.view = jsondata.getInt("view");
									shop.is_new = jsondata.getInt("is_new");

									shopName.setText(shop.shop_name);
									// Saved so that initData shows the same name on the next
									// resume.
									PreferenceUtils.getInstance().setShopName(shop.shop_name);
								} else {
									LogUtils.logV("失败");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	// 发布、设置、参与活动、上新品
	public void function(View v) {
		// Dispatches the header's action buttons by view id.
		int id = v.getId();
		switch (id) {
		case R.id.new_goods:
			if (saleList != null) {
				Intent intent = new Intent(this, GoodsUploadActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.add_parts:
			// Joining an activity needs at least one on-sale good; while saleList is null neither
			// branch runs and nothing happens.
			if (saleList != null && saleList.size() > 0) {
				Intent intent = new Intent(this, AddParty.class);
				startActivity(intent);
			} else if (saleList != null && saleList.size() == 0) {
				Toast.makeText(this, "您还没有上传商品，不能参加活动", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.msg_publish:
			// The preview needs both the parsed shop and the on-sale list; until both exist the
			// user is told the shop is still loading.
			if (shop != null && saleList != null) {
				if (shop != null && saleList != null) {
					Intent intent = new Intent(this, ShopPreview.class);
					intent.putExtra("shop", shop);
					intent.putExtra("goodslist", saleList);
					startActivity(intent);
				}
			} else {
				Toast.makeText(getApplicationContext(), "店铺正在初始化中，请稍后", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.shop_setting:
			// Settings open only once shop info has been parsed.
			if (shop != null) {
				Intent intent = new Intent(this, OpenShopActivity.class);
				intent.putExtra("shop", shop);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), "店铺正在初始化，请稍候..",Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	private Goods changingGoods;
	
	@Override
	public void OnChange(int position, Goods goods, boolean isSale) {
		LogUtils.logV("adapter 回调");
		try {
			changingGoods = goods;
			if (isSale) {
				// The message is set after show; the dialog is reused for every confirmation.
				dialog.show();
				dialog.setMessage("确定下架此宝贝?");
			} else {
				SaleStateChangeTask task = new SaleStateChangeTask();
				task.execute(new Integer[]{(isSale?0:1)});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Reads the sub-action from the "action" extra. Every edit applies only to the list of the
	 * current tab, so an update or delete for a good in the other tab finds no match and changes
	 * nothing.
	 */
	class RefreshBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getStringExtra("action");
			LogUtils.logV("收到广播:action:" + action);
			// Reattaches the activity as listener if the current adapter has none.
			if (adapter != null && adapter.getOnChangeListener() == null) {
				adapter.setOnChangeListener(MyShop.this);
			}
			try {
				// A missing "action" extra throws here, is caught below, and the broadcast is
				// ignored.
				if (action.equals(ADD_PART_ACTION)) {
					adapter.notifyDataSetChanged();
				} else if (action.equals(UPADATE_GOODS_ACTION)) {
					Goods goods = intent.getParcelableExtra("goods");
					LogUtils.logV("price:" + goods.goods_price);
					if (issale) {
						for (int i = 0; i < saleList.size(); i++) {
							Goods temp = saleList.get(i);
							// Goods are matched by goods_id, and only the first match is replaced.
							if (temp.goods_id.equals(goods.goods_id)) {
								saleList.set(i, goods);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					} else {
						for (int i = 0; i < unSaleList.size(); i++) {
							Goods temp = unSaleList.get(i);
							if (temp.goods_id.equals(goods.goods_id)) {
								unSaleList.set(i, goods);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
				} else if (action.equals(ADD_GOODS_ACTION)) {
					Goods goods = intent.getParcelableExtra("goods");
					if (issale) {
						// New goods go to the top of the current tab's list.
						saleList.add(0, goods);
						adapter.notifyDataSetChanged();
					} else {
						unSaleList.add(0, goods);
						adapter.notifyDataSetChanged();
					}
				} else if (action.equals(DELETE_GOODS_ACTION)) {// 删除商品
					LogUtils.logV("执行删除动作..");
					String goods_id = intent.getStringExtra("goods_id");
					if (issale) {
						for (int i = 0; i < saleList.size(); i++) {
							Goods temp = saleList.get(i);
							if (temp.goods_id.equals(goods_id)) {
								saleList.remove(i);
								break;
							}
						}
					} else {
						for (int i = 0; i < unSaleList.size(); i++) {
							Goods temp = unSaleList.get(i);
							if (temp.goods_id.equals(goods_id)) {
								unSaleList.remove(i);
								break;
							}
						}
					}
					adapter.notifyDataSetChanged();
				} else if (action.equals(SHOP_MESSAGE_CHANGED)) {
					// Clears shop first so the buttons that need it are blocked until the new
					// details are parsed.
					shop = null;
					shopInit();
				} else if (action.equals(DELETE_LIMIT_ACTION)) {
					adapter.notifyDataSetChanged();
				} else if (action.equals(ADD_LIMIT_ACTION)) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * The single Integer argument is the new is_sale value sent to the server; changingGoods must
	 * be set before execute.
	 */
	class SaleStateChangeTask extends AsyncTask<Integer, Void, String>{
		
		//方法运行在UI线程，用于执行将要执行的操作
		@Override
		protected void onPreExecute() {
			showDialog();
			super.onPreExecute();
		}
		
		//在后台运行
		@Override
		protected String doInBackground(Integer... saleState) {
			// 准备http请求的数据，JSON格式
			JSONObject request = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				// The shop id is read again from preferences instead of using the field loaded in
				// initView.
				data.put("goods_id", changingGoods.goods_id);
				data.put("is_sale", saleState[0]);
				data.put("shop_id", mPreference.getShopId());

				request.put("data", data);
				request.put("transCode", "setSale");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A null or empty result is treated in onPostExecute as a network error.
			return Tools.doHttpPost(request);
		}
		
		//运行在UI线程，接收doInBackground运行完成后的信息
		@Override
		protected void onPostExecute(String result) {
			dismiss();
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(getApplicationContext(), "网络异常",
						Toast.LENGTH_SHORT).show();
			}else{
				try {
					JSONObject json = new JSONObject(result);
					int resultCode = json.getInt("resultCode");
					if (resultCode == 1) {
						Toast.makeText(getApplicationContext(), "操作成功",
								Toast.LENGTH_SHORT).show();
						// The direction comes from the activity's current tab, not the argument
						// sent. For example, on the on-sale tab a confirmed change sends 0, clears
						// the promotion and recommend flags and moves the matching good from
						// saleList to the helper's off-sale list.
						if (issale) {
							changingGoods.is_promotion = 0;
							changingGoods.is_recommand = 0;
							changingGoods.is_sale = 0;
							if (saleList != null) {
								for (int i = 0; i < saleList.size(); i++) {
									if (saleList.get(i).goods_id.equals(changingGoods.goods_id)) {
										myShopHelper.getUnSaleList().add(saleList.remove(i));
										break;
									}
								}
							}
							adapter.notifyDataSetChanged();
						} else {
							changingGoods.is_promotion = 0;
							changingGoods.is_recommand = 0;
							changingGoods.is_sale = 1;
							// 重新上架
							if (unSaleList != null) {
								for (int i = 0; i < unSaleList.size(); i++) {
									if (unSaleList.get(i).goods_id.equals(changingGoods.goods_id)) {
										myShopHelper.getSaleList().add(unSaleList.remove(i));
										break;
									}
								}
							}
							adapter.notifyDataSetChanged();
						}
					}else{
						// For any resultCode other than 1, the server's message is extracted with
						// Tools.getResultString and shown.
						Toast.makeText(getApplicationContext(), Tools.getResultString(result),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
}
