/*
 * Lets the user choose a start and end date and time and a discount for the goods passed in the
 * "list" extra, then posts an addPromotion request for them. onCreate runs setContentView,
 * initView, registerListener and dataInit in that order: initView fills both ends of the range
 * with now and now plus one hour, and the dialogs in select overwrite the start_* and end_*
 * fields. The confirm button turns those fields into Calendars, checks them, builds the JSON and
 * hands it to dataSubmit. When the server answers with resultCode 1, the goods get promotion
 * fields, are stored in the shared time-limit map and moved to the front of the sale list. A
 * refresh broadcast is then sent and the activity finishes with RESULT_OK.
 */
package com.quamenia.lct.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/** * @desc 限时特价的时间设置 * */

public class LimitTimeSeting extends BaseActivity {

	boolean isend = false;

	private ArrayList<Goods> list = new ArrayList<Goods>();

	private TextView start_date, end_date, start_time, end_time;

	private ImageView iv_back;
	/**
	 * The instant captured in initView. The chosen start must be strictly later than it.
	 */
	private long currentTime;
	PreferenceUtils mPreference;
	String shop_id;
	/**
	 * Shared time-limit goods keyed by goods_id, taken from MyShop.myShopHelper. A successful
	 * submit puts each promoted good here.
	 */
	private ArrayMap<String,Goods> map;
	private ArrayList<Goods> saleList;
	private Calendar start,end;
	/**
	 * Months are zero-based, as Calendar and DatePickerDialog use them. Seconds are only ever 0.
	 */
	private int start_year,start_month,start_day,start_hour,start_minute,start_seconds;
	private int end_year,end_month,end_day,end_hour,end_minute,end_seconds;
	private String initStartDate,initStartTime,initEndDate,initEndTime;
	private TextView party_price;
	private RelativeLayout numberView;
	private WheelView wheelView;
	/**
	 * Discount labels for the wheel, filled in dataInit.
	 */
	private String[] numberList = new String[99];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initView must run before registerListener and dataInit, because both use views it looks
		// up.
		setContentView();
		initView();
		registerListener();
		dataInit();
	}
	public void confrim(View view){
		// Hides the discount panel that initView makes visible.
		numberView.setVisibility(View.GONE);
		
	}
	

	protected void setAfterContentView() {

	}

	protected void setContentView() {
		setContentView(R.layout.limit_time_seting);
	}

	protected void initView() {
		initNavigationBar();
		iv_back = (ImageView) findViewById(R.id.back);
		mPreference = PreferenceUtils.getInstance();
		shop_id = mPreference.getShopId();
		// map and saleList are shared objects, so changes made after a successful submit reach
		// other users of myShopHelper.
		map = MyShop.myShopHelper.getTimeLimitList();
		ActivityManager.getInstance().pushActivity(this);
		list = (ArrayList<Goods>) getIntent().getSerializableExtra("list");
		start_time = (TextView) findViewById(R.id.tv_start_time);
		end_time = (TextView) findViewById(R.id.tv_end_time);
		start_date = (TextView) findViewById(R.id.tv_start_date);
		end_date = (TextView) findViewById(R.id.tv_end_date);
		party_price = (TextView) findViewById(R.id.party_price);
		numberView = (RelativeLayout) findViewById(R.id.address_select);
		wheelView = (WheelView) findViewById(R.id.number);
		saleList = MyShop.myShopHelper.getSaleList();
		Calendar ca = Calendar.getInstance();
		// The month is shifted by one and padded, so zero-based month 2 shows as 03.
		initStartDate = ca.get(Calendar.YEAR)+"年"+addZero(ca.get(Calendar.MONTH)+1)+"月"+addZero(ca.get(Calendar.DAY_OF_MONTH))+ "日   ";
		initStartTime = addZero(ca.get(Calendar.HOUR_OF_DAY))+ ":"+addZero(ca.get(Calendar.MINUTE));
		initEndDate = ca.get(Calendar.YEAR)+"年"+addZero(ca.get(Calendar.MONTH)+1)+"月"+addZero(ca.get(Calendar.DAY_OF_MONTH))+ "日   ";
		// The end time starts one hour after the current hour, and end_hour below matches it.
		initEndTime = addZero(ca.get(Calendar.HOUR_OF_DAY)+1)+ ":"+addZero(ca.get(Calendar.MINUTE));
		start_year = ca.get(Calendar.YEAR);
		start_month = ca.get(Calendar.MONTH);
		start_day = ca.get(Calendar.DAY_OF_MONTH);
		start_hour = ca.get(Calendar.HOUR_OF_DAY);
		start_minute=ca.get(Calendar.MINUTE);
		end_year = ca.get(Calendar.YEAR);
		end_month = ca.get(Calendar.MONTH);
		end_day = ca.get(Calendar.DAY_OF_MONTH);
		end_hour = ca.get(Calendar.HOUR_OF_DAY)+1;
		end_minute = ca.get(Calendar.MINUTE);
		start_date.setText(initStartDate);
		end_date.setText(initEndDate);
		start_time.setText(initStartTime);
		end_time.setText(initEndTime);
		party_price.setText("9.9");
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		// currentTime is now, in milliseconds.
		currentTime = calendar.getTimeInMillis();
		numberView.setVisibility(View.VISIBLE);
	}

	protected void registerListener() {
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		party_price.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				wheelView.setVisibility(View.VISIBLE);
			}
		});
	}

	protected void dataInit() {
		// Discount values from 9.9 downwards in steps of 0.1
		double j = 9.9;
		for(int i =0;i<numberList.length;i++){
			// The 99 entries run down from 9.9 by 0.1. substring(0,3) keeps the first three
			// characters, so a value printed as 8.700000000000001 becomes 8.7.
			numberList[i] = String.valueOf(j).substring(0,3);
			j = j - 0.1;
		}
		wheelView.setViewAdapter(new ArrayWheelAdapter<String>(this, numberList));
		wheelView.setVisibleItems(7);
		wheelView.addChangingListener(new OnWheelChangedListener() {
	        @Override
	        public void onChanged(WheelView wheel, int oldValue, int newValue) {
	        	// Wheel index 0 is 9.9, which matches the initial text of party_price.
	        	party_price.setText(""+numberList[newValue]);
	        }
	    });
	}

	public String addZero(int number) {
		// Pads one-digit values: 7 gives "07", while 12 is returned as "12".
		String padded = "0" + number;
		if (number >= 10) {
			padded = "" + number;
		}
		return padded;
	}

	@Override
	protected void onDestroy() {
		// Empties the goods list passed in through the intent.
		list.clear();
		super.onDestroy();
	}

	private void initNavigationBar() {
		TextView title = (TextView) findViewById(R.id.navigation_title_bar);
		title.setText("限时特价");
		Button navigation_btn_right = (Button) findViewById(R.id.navigation_btn_right);
		navigation_btn_right.setText("确定");
		navigation_btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both Calendars are rebuilt from the fields each time the button is pressed, so
				// the latest dialog choices count.
				start = getCalendarByInintData(true);
				end = getCalendarByInintData(false);
				String discount = party_price.getText().toString().trim();
				long span = end.getTimeInMillis()-start.getTimeInMillis();
				// A start equal to currentTime is rejected too, because the test is <= 0.
				if(start.getTimeInMillis() - currentTime <= 0){
					Toast.makeText(getApplicationContext(), "开始时间必须大于当前时间", Toast.LENGTH_SHORT).show();
					return;
				}else if(span < 0){
					Toast.makeText(LimitTimeSeting.this, "限时时间范围设置不正确", Toast.LENGTH_LONG).show();
					return;
				}else if(discount.split(".").length >=2 && discount.split(".")[1].length() >= 2){
					Toast.makeText(LimitTimeSeting.this, "折扣只能是几点几折", Toast.LENGTH_LONG).show();
					return;
				}
				JSONObject json = new JSONObject();
				JSONObject data= new JSONObject();
				try {
					json.put("transCode", "addPromotion");
					JSONArray array = new JSONArray();
					// Only goods_id values are sent, in the order of list.
					for (int i = 0; i < list.size(); i++) {
						array.put(list.get(i).goods_id);
					}
					// Fields are joined as year, month, day, hour and minute, each padded to two
					// digits, which gives a 12-digit string for a four-digit year.
					String starttime = start.get(Calendar.YEAR)+ addZero(start.get(Calendar.MONTH)+1)+ addZero(start.get(Calendar.DAY_OF_MONTH))+ addZero(start.get(Calendar.HOUR_OF_DAY))+ addZero(start.get(Calendar.MINUTE));
					String endtime = end.get(Calendar.YEAR)+ addZero(end.get(Calendar.MONTH)+1)+ addZero(end.get(Calendar.DAY_OF_MONTH))+ addZero(end.get(Calendar.HOUR_OF_DAY))+ addZero(end.get(Calendar.MINUTE));
					data.put("list", array);
					// The discount goes out as the label text, for example "8.5".
					data.put("discount", party_price.getText().toString());
					data.put("start_time", starttime);
					data.put("end_time", endtime);
					data.put("shop_id", PreferenceUtils.getInstance().getShopId());
					json.put("data", data);
					// Reached only when the checks pass. A JSON error is printed and nothing is
					// sent.
					dataSubmit(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Each isCorrect method compares one field of start and end on its own. They read the
	 * Calendars built by the confirm button, so they need start and end to be set first.
	 */
	public boolean isCorrectY() {
		if (start.get(Calendar.YEAR) > end.get(Calendar.YEAR)) {
			return false;
		}
		return true;
	}

	public boolean isCorrectM() {
		if (start.get(Calendar.MONTH) > end.get(Calendar.MONTH)) {
			return false;
		}
		return true;
	}

	public boolean isCorrectD() {
		if (start.get(Calendar.DAY_OF_MONTH) > end.get(Calendar.DAY_OF_MONTH)) {
			return false;
		}

		return true;
	}

	public boolean isCorrectH() {
		if (start.get(Calendar.HOUR_OF_DAY) > end.get(Calendar.HOUR_OF_DAY)) {
			return false;
		}
		return true;
	}

	public boolean isCorrectm() {
		if (start.get(Calendar.MINUTE) > end.get(Calendar.MINUTE)) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	public void select(View v) {
		// Each case opens a dialog seeded with the current date or time, and the end-time dialog
		// is seeded one hour ahead. Its callback writes the matching fields and label.
		switch (v.getId()) {
		case R.id.start_date:
			Calendar calendar = Calendar.getInstance();  
		    DatePickerDialog datePickerDialog = new DatePickerDialog(this,    
		        new DatePickerDialog.OnDateSetListener() {   
		            @Override   
		            public void onDateSet(DatePicker view, int year, int monthOfYear,  
		                    int dayOfMonth) {   
		                start_year = year;
		                start_month = monthOfYear;
		                start_day = dayOfMonth;
		                //请在这里更新显示你选择的日期   
		                 String text = year+"年"+addZero(monthOfYear + 1)+"月"+addZero(dayOfMonth)+"日   ";
		                 start_date.setText(text);
		            }   
		        },   
		        calendar.get(Calendar.YEAR),   
		        calendar.get(Calendar.MONTH),   
		        calendar.get(Calendar.DAY_OF_MONTH));  
		    datePickerDialog.show();  
			break;
		case R.id.start_time:
			Calendar sa = Calendar.getInstance();
			TimePickerDialog timePickerDialog= new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					start_hour = hourOfDay;
					start_minute = minute;
					// Seconds are reset so comparisons use whole minutes.
					start_seconds = 0;
					String text = addZero(hourOfDay)+":"+addZero(minute);
					 start_time.setText(text);
				}
			}, sa.get(Calendar.HOUR_OF_DAY), sa.get(Calendar.MINUTE), true);
			timePickerDialog.show();
			break;
		case R.id.end_date:
			Calendar ca = Calendar.getInstance();  
		    DatePickerDialog dateDialog = new DatePickerDialog(this,    
		        new DatePickerDialog.OnDateSetListener() {   
		            @Override   
		            public void onDateSet(DatePicker view, int year, int monthOfYear,  
		                    int dayOfMonth) {   
		                end_year = year;
		                end_month = monthOfYear;
		                end_day = dayOfMonth;
		                //请在这里更新显示你选择的日期   
		                 String text = year+"年"+addZero(monthOfYear + 1)+"月"+addZero(dayOfMonth)+"日   ";
		                 end_date.setText(text);
		            }   
		        },   
		        ca.get(Calendar.YEAR),   
		        ca.get(Calendar.MONTH),   
		        ca.get(Calendar.DAY_OF_MONTH));  
		    dateDialog.show();
			break;
		case R.id.end_time:
			Calendar ea = Calendar.getInstance();
			TimePickerDialog timeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					String text = addZero(hourOfDay)+":"+addZero(minute);
					end_time.setText(text);
					end_hour = hourOfDay;
					end_minute = minute;
					end_seconds = 0;
				}
			}, ea.get(Calendar.HOUR_OF_DAY)+1, ea.get(Calendar.MINUTE), true);
			timeDialog.show();
			break;

		default:
			break;
		}
	}
	private Calendar getCurrentCanlander(){
		return Calendar.getInstance();
	}
	private Calendar getCalendarByInintData(boolean start){
		// set leaves MILLISECOND at the current instant's value, so both Calendars carry the
		// millisecond part of now.
		Calendar calendar = Calendar.getInstance();
		if(start){
			calendar.set(start_year, start_month, start_day, start_hour, start_minute, start_seconds);
		}else{
			calendar.set(end_year, end_month, end_day, end_hour, end_minute, end_seconds);
		}
		return calendar;
	}
	private void dataSubmit(JSONObject json) {
		showDialog();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		LogUtils.logV("折扣商品提交:"+json.toString());
		// The whole request goes as a single form field, "jsonStr", in a UTF-8 POST.
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/api/receive.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(
							HttpException error,
							String msg) {
						// On a network failure the goods stay unchanged and the user only sees a
						// toast.
						dismiss();
						Toast.makeText(getApplicationContext(),
								"网络异常", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismiss();
						int statusCode = responseInfo.statusCode;
					try {
						// Any status other than 200 only dismisses the dialog.
						if(statusCode == 200){
							JSONObject json = new JSONObject(
									responseInfo.result);
						if (json.getInt("resultCode") == 1) {
							// "data" is read as a string and parsed again. The start and end times
							// the server returns, not the local ones, are stored on the goods.
							JSONObject data = new JSONObject(json.getString("data"));
							String start_time = data.getString("start_time");
							String end_time = data.getString("end_time");
							Toast.makeText(getApplicationContext(),
									"添加成功", Toast.LENGTH_SHORT).show();
							// Dividing the label by 10 turns 8.5 into 0.85, so a goods_price of
							// 100 becomes a promotion_price of 85.
							double discount = Double.valueOf(party_price.getText().toString().trim()) /10;
							for(int i = 0;i < list.size();i++){
								Goods goods = list.get(i);
								goods.is_promotion = 1;
								goods.start_time = start_time;
								goods.end_time = end_time;
								goods.promotion_price = goods.goods_price*discount;
								map.put(goods.goods_id, goods);
								// Move the promoted goods to the top of the sale list
								for(int j = 0;j<saleList.size();j++){
									// The entry is matched by goods_id and replaced by the
									// promoted object at index 0. break stops after the first
									// match, and goods missing from saleList are not added.
									if(saleList.get(j).goods_id.equals(goods.goods_id)){
										saleList.remove(j);
										saleList.add(0, goods);
										break;
									}
								}
							}
							MyShop.myShopHelper.setSaleList(saleList);
							// Other screens listening for "my_shop_refresh_action" learn from the
							// "action" extra that a time-limited promotion was added.
							Intent intent = new Intent("my_shop_refresh_action");
							intent.putExtra("action", "add_limit_action");
							sendBroadcast(intent);
							setResult(RESULT_OK);
							finish();
						} else {
							// A resultCode other than 1 shows the text from Tools.getResultString,
							// and the activity stays open.
							Toast.makeText(getApplicationContext(),
									Tools.getResultString(responseInfo.result), Toast.LENGTH_SHORT).show();
						}
						}
					}catch(Exception e){
						// Any parse or lookup failure in the response ends up here.
						Toast.makeText(getApplicationContext(),
								"数据有误", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					}
				});
	}
}
