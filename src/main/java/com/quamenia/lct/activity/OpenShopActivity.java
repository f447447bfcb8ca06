/*
 * Runs the shop form screen, which either creates a shop or edits the Shop passed in the "shop"
 * intent extra. initView fills the form, the photo grid and the modify flag, and dataInit then
 * positions the province, city and district wheels from the shop or the stored user location.
 * Photos from the camera or the picture list are scaled on worker threads and handed to the
 * handler, which adds them to fileList and pathList on the main thread. Other screens return fee,
 * account and category data through onActivityResult. next validates the form, then posts a
 * multipart request through dataTask (new shop) or submitTask (edit).
 */
package com.quamenia.lct.activity;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Shop;
import com.quamenia.bean.Type;
import com.quamenia.gxb.activity.AccountSettingActivity;
import com.quamenia.gxb.activity.FeeEditActivity;
import com.quamenia.lct.MyShopHelper;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.BitmapUtil;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.MyGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the changing listener for all three address wheels, and onChanged tells them
 * apart by reference.
 */
@SuppressLint("CutPasteId")
public class OpenShopActivity extends BaseActivity implements
		OnWheelChangedListener {
	private EditText et_name;
	private EditText et_detail;
	private EditText et_des;
	private EditText et_phone_number;
	private TextView tv_type;
	private ImageView btn_back;
	private Button butn_finish;
	/**
	 * Every photo shown in the grid, in display order: server URLs loaded from an edited shop and
	 * absolute paths of locally scaled files.
	 */
	private ArrayList<String> pathList = new ArrayList<String>();
	private RadioButton ra_open;
	private ImageAdapter adapter;
	private MyGridView gridView;
	/**
	 * Side length in pixels of each square grid cell, computed in initView from the screen width.
	 */
	private int reqWidth;
	/**
	 * Only the locally scaled photos, which are the files uploaded as imageFile0, imageFile1 and
	 * so on; each one also has its absolute path in pathList.
	 */
	private ArrayList<File> fileList = new ArrayList<File>();
	/**
	 * Target size handed to BitmapUtil.scale for every new photo; initView fixes width at 480 and
	 * derives height.
	 */
	private int width;
	private int height;
	/**
	 * Request codes 1 (camera) and 2 (local picture list) are used as literals in
	 * onActivityResult, so these named codes start at 3.
	 */
	private static final int REQUSET_CODE_CERT = 3;
	private static final int REQUEST_CODE_TYPE = 4;
	private static final int REQUEST_CODE_FEE = 5;
	private static final int REQUEST_CODE_ACCOUNT = 6;
	/**
	 * Both stay 0 unless a shop is being edited or FeeEditActivity returns values.
	 */
	private double delivery_distance;
	private double delivery_limit;
	private Shop shop;
	// 是否为修改已有店铺
	private boolean modify;
	private ScrollView scrollView;
	/**
	 * 营业开始时间
	 */
	private TextView tv_start_time;
	/**
	 * 营业结束时间
	 */
	private TextView tv_end_time;
	/**
	 * Holds the last time text that was read or picked, in the "HH:mm" form that addZero builds.
	 */
	private String time;
	// 收款账号
	private boolean has_acount;
	private String ali_account;
	private String wx_account;
	// 地址选择
	private WheelView mViewDistrict;
	private TextView tv_province;
	private TextView tv_city;
	private TextView tv_area;
	private RelativeLayout addressSelector;
	private WheelView mViewProvince;
	private WheelView mViewCity;
	/**
	 * Indexes into shop.url of server photos the user removed from the grid; duplicates cannot
	 * occur because a removed URL also leaves pathList.
	 */
	private ArrayList<Integer> removedIndexes = new ArrayList<Integer>();
	private LinearLayout modifyContainer;
	private TextView tv_title;
	/**
	 * Keyed by category id: shop.shopCat entries and the ids in selectList both look up entries
	 * here to get a display name.
	 */
	private ArrayMap<String, Type> typeList;
	/**
	 * Category ids the user has picked; onActivityResult replaces the whole list, and next treats
	 * null as no selection.
	 */
	private ArrayList<String> selectList;
	// 图片处理完成后刷新列表并滚动到顶部
	// Each scaled photo is listed here, on the main thread, not by the worker that made it.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the scaled output file sent by a worker thread in onActivityResult.
			File file = (File) msg.obj;
			fileList.add(file);
			pathList.add(file.getAbsolutePath());
			adapter.notifyDataSetChanged();
			// Posting defers the scroll until the view hierarchy has processed the refreshed grid.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_UP);
					scrollView.scrollTo(0, 0);
				}
			});
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// An ArrayList of File is Serializable, so the local photo list survives recreation
			// together with its paths.
			outState.putSerializable("fileList", fileList);
			outState.putStringArrayList("pathList", pathList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// Both fields are replaced outright; the adapter reads the fields on every call, so
			// notifying it is enough to show the restored lists.
			fileList = (ArrayList<File>) savedInstanceState
					.getSerializable("fileList");
			pathList = savedInstanceState.getStringArrayList("pathList");
			adapter.notifyDataSetChanged();
		} catch (Throwable e) {
			// Running out of memory while restoring ends the screen instead of showing a partly
			// restored form.
			if (e instanceof OutOfMemoryError) {
				System.gc();
				finish();
			}
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		// Android requires window features to be requested before the content view is set, so this
		// call must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView();
		mViewProvince = (WheelView) findViewById(R.id.id_province);
		mViewCity = (WheelView) findViewById(R.id.id_city);
		mViewDistrict = (WheelView) findViewById(R.id.id_district);

		// The helper is kept in a static field on MyShop and only created when absent.
		if (MyShop.myShopHelper == null) {
			MyShop.myShopHelper = new MyShopHelper();
		}
		// initType must run before getTypeList, and typeList must be ready before initView, which
		// looks up category names for an edited shop.
		MyShop.myShopHelper.initType();
		typeList = MyShop.myShopHelper.getTypeList();
		selectList = new ArrayList<String>();
		// initView must run first because it finds the views and reads the shop that
		// registerListener and dataInit use.
		initView();
		registerListener();
		dataInit();
	}

	/**
	 * The fee values come back in onActivityResult under REQUEST_CODE_FEE.
	 */
	public void feeSet(View view) {
		Intent intent = new Intent(this, FeeEditActivity.class);
		startActivityForResult(intent, REQUEST_CODE_FEE);
	}

	/**
	 * The returned accounts set ali_account and wx_account, and may set has_acount, in
	 * onActivityResult.
	 */
	public void acount_setting(View view) {
		Intent intent = new Intent(this, AccountSettingActivity.class);
		startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
	}

	/**
	 * 初始化界面
	 */
	@SuppressWarnings("deprecation")
	public void initView() {
		tv_title = (TextView) findViewById(R.id.navigation_title_bar);
		et_phone_number = (EditText) findViewById(R.id.phone);
		et_name = (EditText) findViewById(R.id.name);
		tv_province = (TextView) findViewById(R.id.province);
		tv_city = (TextView) findViewById(R.id.city);
		tv_area = (TextView) findViewById(R.id.area);
		et_detail = (EditText) findViewById(R.id.detail);
		tv_type = (TextView) findViewById(R.id.style);
		et_des = (EditText) findViewById(R.id.des);
		btn_back = (ImageView) findViewById(R.id.back);
		butn_finish = (Button) findViewById(R.id.navigation_btn_right);
		butn_finish.setText("确定");
		modifyContainer = (LinearLayout) findViewById(R.id.modify);
		modifyContainer.setVisibility(View.GONE);
		tv_start_time = (TextView) findViewById(R.id.start_time);
		tv_end_time = (TextView) findViewById(R.id.end_time);
		addressSelector = (RelativeLayout) findViewById(R.id.address_select);
		addressSelector.setVisibility(View.GONE);
		et_des.setVisibility(View.VISIBLE);
		ra_open = (RadioButton) findViewById(R.id.open);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		shop = getIntent().getParcelableExtra("shop");
		// Cell size scales the background's width against a 720-pixel reference; for a 180-pixel
		// background on a 1080-pixel screen, ratio is 0.25 and reqWidth is 270.
		int bgOriWidth = Tools.getWidth(R.drawable.uploadphoto_bg, this);
		float ratio = bgOriWidth / 720f;
		reqWidth = Math.round(getResources().getDisplayMetrics().widthPixels
				* ratio);
		gridView = (MyGridView) findViewById(R.id.gridView);
		width = Tools.getWidth(R.drawable.pic_shop_loading, this);
		height = Tools.getHeight(R.drawable.pic_shop_loading, this);
		// For a 960x640 drawable, scale is 2 and height becomes 320; for a 240x160 drawable, scale
		// is 0.5 and height becomes 160 * 0.5 = 80.
		float scale = width / 480f;
		width = 480;
		if (scale >= 1) {
			height = (int) (height / scale);
		} else {
			height = (int) (height * scale);
		}
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.uploadphoto_icon_close);
		// The grid is made as tall as one row of cells plus half the close icon's height; the icon
		// is decoded only to read that height and is then recycled.
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = reqWidth + bitmap.getHeight() / 2;
		gridView.setLayoutParams(params);
		bitmap.recycle();
		// Edit mode: the form is filled from the shop, and has_acount is set so next does not
		// demand new account settings.
		if (shop != null) {
			modify = true;
			has_acount = true;
			modifyContainer.setVisibility(View.VISIBLE);
			tv_title.setText("店铺信息修改");
			et_name.setText(shop.shop_name);
			et_detail.setText(shop.address);
			StringBuilder sb = new StringBuilder();
			// Each category id of the shop is shown by name, separated by two spaces, and its id
			// goes into selectList so an unchanged selection is still submitted.
			for (int i = 0; i < shop.shopCat.size(); i++) {
				sb.append(typeList.get(shop.shopCat.get(i)).name + "  ");
				selectList.add(typeList.get(shop.shopCat.get(i)).id);
			}
			tv_type.setText(sb.toString());
			et_des.setText(shop.Introduction);
			delivery_distance = shop.delivery_distance;
			delivery_limit = shop.delivery_limit;
			// Server photos go into pathList only, not fileList, so they are never uploaded again.
			for (int i = 0; i < shop.url.length; i++) {
				pathList.add(shop.url[i]);
			}

			if (shop.is_open == 1) {
				((RadioButton) findViewById(R.id.open)).setChecked(true);
			} else {
				((RadioButton) findViewById(R.id.close)).setChecked(true);
			}
			tv_start_time.setText(shop.sale_start_time);
			tv_end_time.setText(shop.sale_end_time);
			et_phone_number.setText(shop.phoneNumber);
		} else {
			modifyContainer.setVisibility(View.GONE);
			tv_title.setText("我要开店");
		}

		adapter = new ImageAdapter();
		gridView.setAdapter(adapter);
	}

	/**
	 * The clicked TextView must already hold "HH:mm"; its two parts seed a 24-hour picker, and the
	 * picked time is written back into the same view.
	 */
	public void select(View view) {
		final TextView curtv = (TextView) view;
		time = curtv.getText().toString();
		String[] times = time.split(":");
		TimePickerDialog timePickerDialog = new TimePickerDialog(
				OpenShopActivity.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						time = addZero(hourOfDay) + ":" + addZero(minute);
						curtv.setText(time);
					}
				}, Integer.valueOf(times[0]), Integer.valueOf(times[1]), true);
		timePickerDialog.show();
	}

	/**
	 * 数字补零
	 */
	public String addZero(int num) {
		String padded = "0" + num;
		if (num >= 10) {
			padded = "" + num;
		}
		return padded;
	}

	/**
	 * Only shows the address wheel panel; confrim hides it again, and the wheels write their
	 * choices straight into the text views.
	 */
	public void showRe(View view) {
		addressSelector.setVisibility(View.VISIBLE);
	}

	/**
	 * REQUSET_CODE_CERT has no case in onActivityResult, so the result of this screen falls to the
	 * default branch.
	 */
	public void cert_id(View view) {
		Intent intent = new Intent(OpenShopActivity.this, ShopCertActivity.class);
		startActivityForResult(intent, REQUSET_CODE_CERT);
	}

	public void confrim(View view) {
		addressSelector.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().popActivity(this);
		handler.removeCallbacks(null);
		super.onDestroy();
	}

	/**
	 * Checks run in a fixed order and the first failure shows a toast and returns: photos, name,
	 * detailed address, category, description, payment account, then phone number.
	 */
	public void next(View view) {
		String name = et_name.getText().toString().trim();
		String province = tv_province.getText().toString().trim();
		String city = tv_city.getText().toString().trim();
		String area = tv_area.getText().toString().trim();
		String detail = et_detail.getText().toString().trim();
		String des = et_des.getText().toString().trim();
		String phoneNumber = et_phone_number.getText().toString().trim();
		if (pathList.size() == 0) {
			Toast.makeText(getApplicationContext(), "请上传店铺照片",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(getApplicationContext(), "店铺名称不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(detail)) {
			Toast.makeText(getApplicationContext(), "请填写详细地址",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (selectList == null || selectList.size() == 0) {
			Toast.makeText(getApplicationContext(), "请选择商铺类型",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(des)) {
			Toast.makeText(getApplicationContext(), "请填写商铺描述",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!has_acount) {
			Toast.makeText(getApplicationContext(), "收款账号不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(phoneNumber)) {
			Toast.makeText(getApplicationContext(), "手机号码不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The phone number must be exactly 11 characters, all digits.
		if (!TextUtils.isDigitsOnly(phoneNumber) || phoneNumber.length() != 11) {
			Toast.makeText(getApplicationContext(), "手机号码格式不正确",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Edit mode reads the fields again inside submitTask; only new shops are built here.
		if (modify) {
			submitTask();
		} else {
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				data.put("shop_name", name);
				data.put("easemob", PreferenceUtils.getInstance().getEasemob());
				data.put("province", province);
				data.put("city", city);
				data.put("district", area);
				data.put("address", detail);
				data.put("phoneNumber", phoneNumber);
				data.put("telNumber", phoneNumber);
				data.put("Introduction", des);
				// "length" counts only local files, which matches the number of imageFile parts
				// that dataTask attaches.
				data.put("length", fileList.size());
				data.put("delivery_distance", delivery_distance);
				data.put("delivery_limit", delivery_limit);
				JSONArray ja = new JSONArray();
				for (int i = 0; i < selectList.size(); i++) {
					ja.put(selectList.get(i));
				}
				data.put("cat_id", ja);
				data.put("wchat_pay", wx_account);
				data.put("ali_pay", ali_account);
				json.put("transCode", "addShop");
				json.put("data", data);
				dataTask(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 类型选择
	 */
	public void typeSelect(View view) {
		Intent intent = new Intent(this, ShopType.class);
		intent.putExtra("shop", shop);
		startActivityForResult(intent, REQUEST_CODE_TYPE);
	}

	public void show(View view) {
		showWindow(view);
	}

	@Override
	protected void selectPicFromLocal() {
		Intent intent = new Intent(this, PictureFileListDisplay.class);
		// Passes the number of photos already in the grid to the picture list screen.
		intent.putExtra("pic_num", pathList.size());
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only successful results are handled, but every result, including a cancelled one, is
		// still passed to the superclass.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// 拍照
				try {
					// Only a non-empty capture is scaled.
					if (file.exists() && file.length() > 0) {
						// Scaling runs off the main thread. The handler then lists the photo and
						// refreshes the grid on the main thread.
						new Thread() {
							@Override
							public void run() {
								// The scaled copy is named by the current time in milliseconds
								// inside the directory returned by Tools.getFile.
								File desFile = new File(Tools
										.getFile(getApplicationContext()),
										System.currentTimeMillis() + ".jpg");
								desFile = BitmapUtil.scale(file, desFile,
										width, height);

								LogUtils.logV("size():"
										+ desFile.length() / 1000 + "kb");
								handler.obtainMessage(0, desFile).sendToTarget();
							}
						}.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// 本地图片
				try {
					// The extras are captured as a final Bundle so the worker thread can read the
					// "files" list after this method returns.
					final Bundle bundle = data.getExtras();
					if (bundle != null
							&& bundle.getStringArrayList("files") != null) {
						new Thread() {
							public void run() {
								ArrayList<String> list = bundle
										.getStringArrayList("files");
								// One message per file, so the grid grows photo by photo as each
								// scale finishes.
								for (int i = 0; i < list.size(); i++) {
									String path = list.get(i);
									File origFile = new File(path);
									File file = new File(Tools
											.getFile(getApplicationContext()),
											System.currentTimeMillis() + ".jpg");
									file = BitmapUtil.scale(origFile, file,
											width, height);
									LogUtils.logV("size():" + file.length()
											/ 1000 + "kb");
									handler.obtainMessage(0, file).sendToTarget();
								}
								super.run();
							};
						}.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_TYPE:
				try {
					// The old list is discarded and the returned "type" list takes its place; if
					// that extra is missing, selectList ends up null.
					selectList.clear();
					selectList = null;
					selectList = data.getStringArrayListExtra("type");
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < selectList.size(); i++) {
						sb.append(typeList.get(selectList.get(i)).name + "  ");
					}
					tv_type.setText("" + sb.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_FEE:
				/**
				 * 配送距离
				 */
				try {
					// A missing extra gives 0 for either value.
					delivery_distance = data.getDoubleExtra("distance", 0);
					delivery_limit = data.getDoubleExtra("money", 0);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case REQUEST_CODE_ACCOUNT:

				try {
					ali_account = data.getStringExtra("ali_account");
					wx_account = data.getStringExtra("wx_account");
					// has_acount is only ever set to true, so once set it stays true even if a
					// later result returns two empty accounts.
					if (!TextUtils.isEmpty(ali_account)
							|| !TextUtils.isEmpty(wx_account)) {
						has_acount = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Selects the wheels and labels from names: the province must match exactly, then the trimmed
	 * city, then the trimmed district. It returns once all three match; otherwise only the levels
	 * that matched are set.
	 */
	private void initshuju(String pro, String city, String disc) {
		for (int i = 0; i < mProvinceDatas.length; i++) {
			if (mProvinceDatas[i].equals(pro)) {
				mViewProvince.setCurrentItem(i);
				tv_province.setText(pro);
				// updateCities runs before the city wheel is positioned so that the wheel holds
				// this province's cities; updateAreas does the same for districts below.
				for (int p = 0; p < mCitisDatasMap.get(pro.trim()).length; p++) {
					if (mCitisDatasMap.get(pro)[p].equals(city.trim())) {
						updateCities();
						mViewCity.setCurrentItem(p);
						tv_city.setText(city.trim());
						for (int c = 0; c < mDistrictDatasMap.get(city).length; c++) {
							if (mDistrictDatasMap.get(city)[c].equals(disc
									.trim())) {
								updateAreas();
								mViewDistrict.setCurrentItem(c);
								tv_area.setText(disc.trim());
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A province change cascades through updateCities to updateAreas; a district change only
		// records the district name and its zip code.
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
			tv_area.setText(mCurrentDistrictName);
		}
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		// Reads the selected city of the current province and loads its districts. A city without
		// districts gets a single empty entry, and tv_area keeps its old text in that case.
		int pCurrent = mViewCity.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);
		tv_city.setText(mCurrentCityName);
		if (areas == null) {
			areas = new String[] { "" };
		} else {
			tv_area.setText(areas[0]);
		}
		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		mViewDistrict.setCurrentItem(0);
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		// Loads the cities of the selected province and resets to the first city. A province
		// without cities gets a single empty entry, and updateAreas then refreshes the districts.
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		tv_province.setText(mCurrentProviceName);
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mViewCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * 提交网络数据
	 */
	@SuppressWarnings("deprecation")
	private void dataTask(JSONObject json) {
		// Sends a multipart POST with one imageFile part per local photo and the request JSON as
		// "jsonStr"; the progress dialog shown here is dismissed in both callbacks.
		showDialog();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		for (int i = 0; i < fileList.size(); i++) {
			params.addBodyParameter("imageFile" + i, fileList.get(i));
		}
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST,
				Tools.SERVER + "/quamenia/API/receive.php",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						dismiss();
						Toast.makeText(getApplicationContext(), "网络异常",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismiss();
						// Any status other than 200 only dismisses the dialog, with no message.
						if (responseInfo.statusCode == 200) {
							LogUtils.logV("result:" + responseInfo.result);
							JSONObject ret_json;
							try {
								ret_json = new JSONObject(responseInfo.result);
								int resultCode = ret_json.getInt("resultCode");
								// A resultCode of 1 means the shop was created: the returned
								// shop_id is stored in preferences, MyShop is opened and this
								// screen finishes.
								if (resultCode == 1) {
									String ret_data = ret_json
											.getString("data");
									if (resultCode == 1) {
										Toast.makeText(getApplicationContext(),
												"店铺注册成功", Toast.LENGTH_LONG)
												.show();
										JSONObject dataJson = new JSONObject(
												ret_data);
										PreferenceUtils
												.getInstance()
												.setShopId(
														dataJson.getString("shop_id"));
										Intent intent = new Intent(
												getApplicationContext(),
												MyShop.class);
										startActivity(intent);
										finish();
									} else {
										String data = ret_json
												.getString("data");
										JSONObject json = new JSONObject(data);
										String resultString = json
												.getString("resultString");
										Toast.makeText(getBaseContext(),
												resultString, Toast.LENGTH_LONG)
												.show();
									}
								} else {
									Toast.makeText(getApplicationContext(),
											"店铺注册失败", Toast.LENGTH_LONG)
											.show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 修改提交
	 */
	@SuppressWarnings("deprecation")
	private void submitTask() {
		// Builds the "upDateShop" request from the current field values and uploads only new local
		// photos; kept server photos are referred to only through the removed indexes in "site".
		showDialog();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		int i;
		for (i = 0; i < fileList.size(); i++) {
			params.addBodyParameter("imageFile" + i, fileList.get(i));
		}
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		File[] files = new File[fileList.size()];
		for (int f = 0; f < fileList.size(); f++) {
			files[f] = fileList.get(f);
		}
		String name = et_name.getText().toString().trim();
		String province = tv_province.getText().toString().trim();
		String city = tv_city.getText().toString().trim();
		String area = tv_area.getText().toString().trim();
		String detail = et_detail.getText().toString().trim();
		String des = et_des.getText().toString().trim();
		String phoneNumber = et_phone_number.getText().toString().trim();
		try {
			data.put("shop_id", shop.shop_id);
			data.put("shop_name", name);
			data.put("province", province);
			data.put("city", city);
			data.put("district", area);
			data.put("address", detail);
			data.put("phoneNumber", phoneNumber);
			data.put("telNumber", phoneNumber);
			data.put("length", fileList.size());
			JSONArray ja = new JSONArray();
			// removedIndexes holds indexes into shop.url of server images the user removed. Server images
			// that are kept are not re-sent.
			for (i = 0; i < removedIndexes.size(); i++) {
				ja.put(removedIndexes.get(i));
			}
			data.put("site", ja);
			data.put("wchat_pay", wx_account);
			data.put("ali_pay", ali_account);
			ja = new JSONArray();
			// An empty selection falls back to the shop's original category ids.
			if (selectList.size() == 0) {
				for (i = 0; i < shop.shopCat.size(); i++) {
					ja.put(shop.shopCat.get(i));
				}
			} else {
				for (i = 0; i < selectList.size(); i++) {
					ja.put(selectList.get(i));
				}
			}
			data.put("cat_id", ja);
			// Seconds are appended to the picked times, so "09:30" is sent as "09:30:00".
			data.put("sale_start_time", tv_start_time.getText().toString()
					+ ":00");
			data.put("sale_end_time", tv_end_time.getText().toString() + ":00");

			// The open and close radio buttons decide is_open: 1 when open is checked, otherwise
			// 0.
			if (ra_open.isChecked()) {
				data.put("is_open", 1);
			} else {
				data.put("is_open", 0);
			}
			data.put("Introduction", des);
			data.put("delivery_distance", delivery_distance);
			data.put("delivery_limit", delivery_limit);
			json.put("transCode", "upDateShop");
			json.put("data", data);
			params.addBodyParameter("jsonStr", json.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST,
					Tools.SERVER + "/quamenia/API/receive.php",
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							dismiss();
							Toast.makeText(getApplicationContext(), "网络异常",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dismiss();
							if (responseInfo.statusCode == 200) {
								JSONObject json;
								try {
									json = new JSONObject(responseInfo.result);
									int resultCode = json
											.getInt("resultCode");
									if (resultCode == 1) {
										Toast.makeText(getApplicationContext(),
												"修改成功", Toast.LENGTH_SHORT)
												.show();
										// On success, a "my_shop_refresh_action" broadcast with
										// action "shop_message_change" is sent before the screen
										// closes.
										Intent intent = new Intent(
												"my_shop_refresh_action");
										intent.putExtra("action",
												"shop_message_change");
										sendBroadcast(intent);
										finish();
									} else {
										// Other result codes show the text that
										// Tools.getResultString extracts from the response.
										Toast.makeText(
												getApplicationContext(),
												Tools.getResultString(responseInfo.result),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The finish button runs the same validation as next, and the wheels report to onChanged.
	 */
	protected void registerListener() {
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OpenShopActivity.this.finish();
			}
		});
		butn_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next(v);
			}
		});
		// 地址
		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
		mViewDistrict.addChangingListener(this);
	}

	/**
	 * Province data must be in the wheel adapter before initshuju can select items. An edited
	 * shop's stored address takes priority over the user's saved location.
	 */
	protected void dataInit() {
		// 地址
		mViewProvince
				.setViewAdapter(new ArrayWheelAdapter<String>(this,
						mProvinceDatas));
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		if (shop != null) {
			initshuju(shop.shopAddressProvince, shop.shopAddressCity,
					shop.shopAddressArea);
		} else {
			initshuju(PreferenceUtils.getInstance().getProvince(),
					PreferenceUtils.getInstance().getCurrentCity(),
					PreferenceUtils.getInstance().getUserArea());
		}
	}

	protected void setContentView() {
		setContentView(R.layout.open_shop);

	}

	/**
	 * Shows one cell per entry in pathList plus a trailing add cell that opens the picture chooser
	 * through show.
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The extra item is the add cell, so an empty pathList still shows one cell.
			return pathList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no item, so it returns null.
			return position < pathList.size() ? pathList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.seller_image_layout, null);
				holder.iv_imageView = (ImageView) convertView
						.findViewById(R.id.image);
				holder.iv_clear = (ImageView) convertView
						.findViewById(R.id.image_clear);
				ViewGroup.LayoutParams params = holder.iv_imageView
						.getLayoutParams();
				params.width = reqWidth;
				params.height = reqWidth;
				holder.iv_imageView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled cell may be the hidden add cell, so each bind shows it again.
			convertView.setVisibility(View.VISIBLE);
			// The add cell is hidden once four photos are present; for example, with 4 paths,
			// position 4 is the add cell and is set to GONE.
			if (position == pathList.size()) {
				if (pathList.size() == 4) {
					convertView.setVisibility(View.GONE);
				} else {
					PicassoUtils
							.getInstance(getApplicationContext())
							.load(R.drawable.uploadphoto_bg)
							.placeholder(R.drawable.uploadphoto_bg).centerCrop()
							.resize(reqWidth, reqWidth)
							.into(holder.iv_imageView);
					holder.iv_clear.setVisibility(View.GONE);
					holder.iv_imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							show(v);
						}
					});
				}
			} else {
				String path = pathList.get(position);
				// Paths containing the server's image prefix are loaded as URLs; any other path is
				// matched to its local File by absolute path.
				if (!path.contains(Tools.SERVER + "/quamenia/")) {
					for (int i = 0; i < fileList.size(); i++) {
						if (path.equals(fileList.get(i).getAbsolutePath())) {
							PicassoUtils
									.getInstance(getApplicationContext())
									.load(fileList.get(i))
									.placeholder(R.drawable.uploadphoto_bg)
									.centerCrop().resize(reqWidth, reqWidth)
									.into(holder.iv_imageView);
							break;
						}
					}
				} else {
					PicassoUtils.getInstance(getApplicationContext())
							.load(path).placeholder(R.drawable.uploadphoto_bg)
							.centerCrop().resize(reqWidth, reqWidth)
							.into(holder.iv_imageView);
				}
				holder.iv_clear.setVisibility(View.VISIBLE);
				holder.iv_clear.setTag(position);
				holder.iv_clear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing a local photo drops it from both lists. Removing a server photo
						// instead records its index in shop.url in removedIndexes, which submitTask sends as
						// "site".
						String path = pathList.remove(position);
						if (!path.contains(Tools.SERVER + "/quamenia/")) {
							for (int i = 0; i < fileList.size(); i++) {
								if (path.equals(fileList.get(i)
										.getAbsolutePath())) {
									fileList.remove(i);
									break;
								}
							}
						} else {
							if (path.contains(Tools.SERVER + "/quamenia/")) {
								for (int i = 0; i < shop.url.length; i++) {
									if (shop.url[i].equals(path)) {
										removedIndexes.add(i);
										break;
									}
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}

		/**
		 * Caches the photo view and its clear button so that recycled cells skip findViewById.
		 */
		class ViewHolder {
			ImageView iv_imageView;
			ImageView iv_clear;
		}
	}

}
