/*
 * Shows the shop's time-limited promotion goods in a list. It fills the list from
 * MyShop.myShopHelper's time-limit map and lets the user cancel a promotion. onResume rebuilds
 * goodsList from that map each time; a row's countdown stopping, or an end time already passed,
 * removes the entry from both goodsList and map. A delete tap asks for confirmation and then runs
 * LimitConcelTask. On success the task removes the goods from goodsList and map, resets it in
 * saleList and broadcasts "my_shop_refresh_action". Leaving with back does the same broadcast.
 */
package com.quamenia.lct.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Size;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CustomDialog;
import com.quamenia.view.QuameniaTipsDialog;
import com.quamenia.view.MyListView;
import com.quamenia.view.TimeLimitLayout;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PartyIntroduction extends com.quamenia.gxb.activity.BaseActivity {
	private MyListView goods_list;
	/**
	 * A fresh list made in onResume from the map's values, so removing an entry here does not
	 * touch map; each removal is mirrored on map by hand.
	 */
	private ArrayList<Goods> goodsList;
	private myAdapter adapter;
	/**
	 * Request code handled by onActivityResult.
	 */
	private static final int ADDGOODS = 100;
	private Size size;
	PreferenceUtils mPreferenceUtils;
	private Goods deletingGoods = null;
	QuameniaTipsDialog dialog;
	private ArrayMap<String, Goods> map;
	@Override
	protected void setAfterContentView() {
		

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.party_introduction);
	}
	private ArrayList<Goods> saleList;
	@Override
	protected void initView() {
		// The helper's sale list; add() passes it to GoodsList, and a successful delete edits it
		// in place.
		saleList = MyShop.myShopHelper.getSaleList();
		mPreferenceUtils = PreferenceUtils.getInstance();
		// The pixel size that Tools reports for the goods_pic drawable; every row's image is given
		// this size and cropped to it.
		size = Tools.getWidthandHeight(R.drawable.goods_pic, this);
		// One tips dialog is built here and reused for every delete confirmation; its click
		// listener is replaced on each delete tap.
		dialog = QuameniaTipsDialog.createDialog(this);
		dialog.init();
		dialog.setMode(QuameniaTipsDialog.MODE_TIPS);
		map = MyShop.myShopHelper.getTimeLimitList();
		goods_list = (MyListView) findViewById(R.id.goods_list);
	}

	@Override
	protected void registerListener() {
		

	}

	@Override
	protected void dataInit() {
		
	}
	public void add(View view){
		
		Intent intent  = new Intent(this, GoodsList.class);
		intent.putExtra("goodsList",saleList);
		startActivity(intent);
	}
	@Override
	protected void onResume() {
		// Rebuilt on every resume, together with a new adapter, so changes made to the time-limit
		// map by other screens show up on return.
		goodsList = new ArrayList<Goods>(MyShop.myShopHelper.getTimeLimitList().values());
		adapter = new myAdapter();
		goods_list.setAdapter(adapter);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().popActivity(this);
	}
	public void  back(View v){
		// Listeners for this action refresh on the "delete_limit_goods_action" extra;
		// onBackPressed and a successful delete send the same broadcast.
		Intent intent = new Intent("my_shop_refresh_action");
		intent.putExtra("action", "delete_limit_goods_action");
		sendBroadcast(intent);
		finish();
	}
	/**
	 * Row views looked up once per inflated row and kept as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		ImageView goodsImageView;
		TextView name;
		TextView price;
		TextView collectionNumber;
		TextView releaseTime;
		Button delete;
		TextView old_goods_price;
		TimeLimitLayout time;
	}

	class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.single_goods_display, null);
				viewHolder = new ViewHolder();
				viewHolder.goodsImageView = (ImageView) convertView.findViewById(R.id.goods_pic);
				viewHolder.name = (TextView) convertView.findViewById(R.id.goods_name);
				viewHolder.price = (TextView) convertView.findViewById(R.id.goods_price);
				viewHolder.collectionNumber = (TextView) convertView.findViewById(R.id.goods_collection_number);
				viewHolder.releaseTime = (TextView) convertView.findViewById(R.id.goods_release_time);
				viewHolder.old_goods_price = (TextView) convertView.findViewById(R.id.old_goods_price);
				viewHolder.old_goods_price.getPaint().setAntiAlias(true);
				// OR-ing in STRIKE_THRU_TEXT_FLAG keeps the paint's existing flags, such as
				// anti-aliasing, and draws the original price struck through.
				viewHolder.old_goods_price.getPaint().setFlags(viewHolder.old_goods_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.delete = (Button) convertView.findViewById(R.id.delete);
				viewHolder.delete.setVisibility(View.VISIBLE);
				viewHolder.time = (TimeLimitLayout) convertView.findViewById(R.id.time);
				viewHolder.time.setVisibility(View.VISIBLE);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Final so the stop and click listeners below can capture it.
			final Goods goods = goodsList.get(position);
			android.view.ViewGroup.LayoutParams lp = viewHolder.goodsImageView.getLayoutParams();
			lp.height = size.getHeight();
			lp.width = size.getWidth();
			// Only the first image URL is shown, resized to size and center-cropped.
			PicassoUtils.getInstance(PartyIntroduction.this).load(goods.url[0]).resize(size.getWidth(), size.getHeight()).centerCrop().into(viewHolder.goodsImageView);
			viewHolder.name.setText(goods.goods_name);
			viewHolder.price.setText("￥" + Tools.formatPrice(goods.promotion_price));
			viewHolder.old_goods_price.setText("￥" + Tools.formatPrice(goods.goods_price));
			viewHolder.collectionNumber.setText("" + goods.collection_num);
			viewHolder.releaseTime.setText(goods.add_time);
			final ViewHolder holder = viewHolder;
			// Both times are numeric strings in seconds, compared with the current time in
			// seconds; a non-numeric value makes Long.valueOf throw NumberFormatException.
			long end_time = Long.valueOf(goods.end_time);
			long start_time = Long.valueOf(goods.start_time);
			Date date = new Date();
			long currents = date.getTime() / 1000;
			// Example: start_time 100 and now 150 run the countdown; start_time 200 takes the else
			// branch.
			if(start_time <= currents){
				viewHolder.time.setVisibility(View.VISIBLE);
				viewHolder.time.setTimes(end_time);
				// The layout is posted as its own Runnable to start counting down to end_time.
				viewHolder.time.post(viewHolder.time);
				viewHolder.time.setOnStopListener(new TimeLimitLayout.OnStopListener() {
					
					@Override
					public void stop(boolean isstop) {
						try {
							// Only a true stop clears the promotion flag and removes the goods
							// from map, goodsList and the shown rows.
							if(isstop){
							goods.is_promotion = 0;
							if(map.containsKey(goods.goods_id)){
								map.remove(goods.goods_id);
							}
							holder.time.removeCallbacks(null);
							goodsList.remove(goods);
							adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							
						}
					}
				});
			}else{
				// Reached only when the start is still in the future: a recycled row drops the
				// previous goods' countdown and stop listener. An end already passed drops the
				// entry from both the list and the shared map.
				viewHolder.time.setVisibility(View.GONE);
				viewHolder.time.setOnStopListener(null);
				// Example: end_time 100 and now 100 give 0, so an end equal to now already counts
				// as passed.
				if(currents-end_time>=0){
					goodsList.remove(goods);
					if(map.containsKey(goods.goods_id))
						map.remove(goods.goods_id);
					adapter.notifyDataSetChanged();
				}
			}
			// The button's tag holds the goods bound to this row, so the click reads the row's
			// current goods even after recycling.
			viewHolder.delete.setTag(goods);
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// deletingGoods is the item the task deletes; it is read again in doInBackground and
					// onPostExecute, so it must not change until the task ends.
					deletingGoods = (Goods) v.getTag();
					dialog.setTitle("取消提示").setMessage("确定要删除吗？").setSeekBarEnable(false).setConfirmText("确定").setCancleText("取消").show();
					dialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
						
						@Override
						public void onConfirm(View view, QuameniaTipsDialog dialog) {
							dialog.dismiss();
							// A new task is made on each confirm because an AsyncTask instance can
							// be executed only once.
							LimitConcelTask task = new LimitConcelTask();
							task.execute();
						}
						
						@Override
						public void onCancel(View view, QuameniaTipsDialog dialog) {
							dialog.dismiss();
						}
					});
				}
			});
			return convertView;
		}
	}
    @Override
    public void onBackPressed() {
    	 Intent intent = new Intent("my_shop_refresh_action");
			intent.putExtra("action", "delete_limit_goods_action");
			sendBroadcast(intent);
    	 super.onBackPressed();
    }
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed results are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case ADDGOODS:
			// The picked goods comes back as a serializable extra under "goods".
			Goods goods = (Goods) data.getSerializableExtra("goods");
			goodsList.add(goods);
			adapter.notifyDataSetChanged();
			String goods_id = goods.goods_id;
			for (int i = 0; i < goodsList.size(); i++) {
				if (goods_id.equals(goodsList.get(i).goods_id)) {
					goodsList.remove(i);
					goods.is_promotion = 1;
					goodsList.add(goods);
				}

			}
			break;
		}

	}
	/**
	 * Sends the promotion cancel for deletingGoods. It shows a progress dialog first and updates
	 * the lists only on a "1" result code.
	 */
	class LimitConcelTask extends AsyncTask<Void, Void,String>{
		/**
		 * This progress dialog hides the activity's tips dialog field inside the task.
		 */
		private CustomDialog dialog = CustomDialog.createDialog(PartyIntroduction.this);
		
		@Override
		protected void onPreExecute() {
			dialog.show();
			dialog.setMessage("正在删除..");
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params) {
			// The request has the form
			// {"transCode":"delPromotion","data":{"shop_id":…,"goods_id":…}}; a JSONException is
			// printed and the request is still sent with what was put so far.
			JSONObject object = new JSONObject();
			JSONObject data = new JSONObject();
			
			try {
				data.put("shop_id", mPreferenceUtils.getShopId());
				data.put("goods_id", deletingGoods.goods_id);
				object.put("transCode", "delPromotion");
				object.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The response string goes to onPostExecute.
			return Tools.doHttpPost(object);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Null or empty both count as a network failure.
			if (TextUtils.isEmpty(result)) {
					Toast.makeText(getApplicationContext(), "网络异常!", Toast.LENGTH_LONG).show();
			}else{
				JSONObject object;
				try {
					object = new JSONObject(result);
				// A missing resultCode key throws JSONException and shows the bad-data toast; any
				// code other than "1" shows the failure toast.
				String resultCode = object.getString("resultCode");
				if("1".equals(resultCode)){
					Toast.makeText(PartyIntroduction.this, "操作成功", Toast.LENGTH_LONG).show();
					// Stops at the first match, removing it from goodsList and map.
					for (int i = 0; i < goodsList.size(); i++) {//limit商品
						if(goodsList.get(i).goods_id.equals(deletingGoods.goods_id)){
							goodsList.remove(i);
							map.remove(deletingGoods.goods_id);
							break;
						}
					}
					// The matching sale entry loses its promotion (price 0, flag 0) and is moved
					// to the end of saleList.
					for (int i = 0; i < saleList.size(); i++) {//all商品
						if(saleList.get(i).goods_id.equals(deletingGoods.goods_id)){
								Goods goods = saleList.get(i);
								saleList.remove(i);
								goods.promotion_price = 0;
								goods.is_promotion = 0;
								saleList.add(goods);
								break;
							}
					}
					adapter.notifyDataSetChanged();
					// Tells listeners of "my_shop_refresh_action" to refresh after the server
					// accepted the delete.
					Intent intent = new Intent("my_shop_refresh_action");
					intent.putExtra("action", "delete_limit_goods_action");
					sendBroadcast(intent);
				}else {
					Toast.makeText(PartyIntroduction.this, "操作失败", Toast.LENGTH_LONG).show();
				}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Toast.makeText(PartyIntroduction.this, "后台返回数据有误！", Toast.LENGTH_LONG).show();
				} 
				

			}
			super.onPostExecute(result);
		}
		
	}
}
