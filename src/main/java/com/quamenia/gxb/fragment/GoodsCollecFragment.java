/*
 * Shows the user's collected goods in a pull-to-refresh list that pages its data from the server,
 * keeping the loaded rows in goodsList and the next page number in pages. A pull down resets both
 * and fetches page 1, a pull up fetches the next page, and the first time the fragment is unhidden
 * it starts a refresh by itself. A long press stores the row's index and goods_id in fields, and
 * the dialog's confirm handler reads them to remove the row at once, post a delete request and
 * then drop the local record. A "goods_refresh" broadcast either removes one row by goods_id or
 * starts a full refresh.
 */
package com.quamenia.gxb.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Goods;
import com.quamenia.dao.GoodsDao;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.gxb.activity.GoodsDetailActivity;
import com.quamenia.utils.BitmapFormation;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏的商品
 */
public class GoodsCollecFragment extends Fragment {
	private PullToRefreshListView data_list;
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private int pages = 1;
	private View view;
	private myAdapter adapter;
	private Object tag= new Object();
	private boolean init = false;
	private QuameniaTipsDialog dialog;
	private RefreshBroadcast refresh;
	private String goods_id;
	private GoodsDao dao;
	private int index;
	private int width,height;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.logV("GoodsCollecFragment onCreateView");
		view = inflater.inflate(R.layout.goods_collect_fragment, null);
		data_list = (PullToRefreshListView) view.findViewById(R.id.data_list);
		// Mode.BOTH enables both gestures: pull down reloads from page 1 and pull up appends the
		// next page.
		data_list.setMode(Mode.BOTH);
		return view;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dialog = QuameniaTipsDialog.modeNomarl(getActivity());
		LogUtils.logV("GoodsCollecFragment onActivityCreated");
		dao = new GoodsDao(getActivity());
		adapter = new myAdapter();
		data_list.setAdapter(adapter);
		dialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {

			@Override
			public void onConfirm(View view, QuameniaTipsDialog dialog) {
				// If the list has shrunk since the long press, for example because a pull down
				// cleared it, nothing is removed and no request is sent.
				if (index < goodsList.size()) {
					// The row leaves the list before the request is sent, and a failed request
					// only shows a toast, so the row stays gone until the next refresh.
					goodsList.remove(index);
					adapter.notifyDataSetChanged();
					new AsyncTask<Void, Void, String>() {
						protected String doInBackground(Void... params) {
							JSONObject json = new JSONObject();
							JSONObject data = new JSONObject();
							try {
								json.put("transCode", "delGoodsCollec");
								data.put("easemob", PreferenceUtils
										.getInstance().getEasemob());
								data.put("goods_id", goods_id);
								json.put("data", data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return Tools.doHttpPost(json);
						}

						protected void onPostExecute(String result) {
							// Any non-empty reply counts as success, because the reply body is not
							// inspected.
							if(TextUtils.isEmpty(result)){
								Toast.makeText(QuameNiaApplication.getInstance(), "删除失败，网络异常", Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(QuameNiaApplication.getInstance(), "删除收藏成功", Toast.LENGTH_LONG).show();
								String easemob = PreferenceUtils.getInstance().getEasemob();
								// The local record is deleted only when an easemob id is stored,
								// since it is keyed by goods_id together with that id.
								if(!TextUtils.isEmpty(easemob)){
									dao.deleteGoods(goods_id, easemob);
								}
							}
							super.onPostExecute(result);
						}
					}.execute();
				}
				dialog.dismiss();
			}

			@Override
			public void onCancel(View view, QuameniaTipsDialog dialog) {
				dialog.dismiss();
			}
		});
		data_list
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// pages already holds the next page to ask for, because it is raised only
						// after a page has been parsed.
						dataInit();
					}

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// pages and the list are reset before the fetch, so page 1 replaces the
						// old rows instead of being appended to them.
						pages = 1;
						goodsList.clear();
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
						dataInit();
					}
				});
		register();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		LogUtils.logV("GoodsCollecFragment:onHiddenChanged"+hidden);
		// init limits the automatic refresh to the first time the fragment is shown, so later show
		// and hide cycles keep the current rows.
		if(!hidden&&!init){
			onRefresh();
			init = true;
		}
		super.onHiddenChanged(hidden);
	}
	
	public void onRefresh(){
		// The first show and a broadcast with missing extras both reload the list through this
		// method.
		data_list.start();
	}
	
	public void register(){
		//注册广播 
		IntentFilter intentFilter = new IntentFilter("goods_refresh");  
		refresh = new RefreshBroadcast();
		// The receiver lives from onActivityCreated until onDestroy, and it uses the activity
		// context on both sides so the unregister call matches this register call.
		getActivity().registerReceiver(refresh, intentFilter); 
	}
	@Override
	public void onPause() {
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(refresh);
		super.onDestroy();
	}
	/**
	 * Builds a getGoodsCollec request with the user's easemob id, location and current page, then
	 * posts it as the form field jsonStr. On an HTTP 200 reply the parsed goods are appended and
	 * pages goes up by one. A parser exception with the message "没有更多" shows a toast, and pages
	 * stays unchanged.
	 */
	public void dataInit() {
		JSONObject object = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			object.put("transCode", "getGoodsCollec");
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());
			data.put("lat", PreferenceUtils.getInstance().getLat());
			data.put("lng", PreferenceUtils.getInstance().getLng());
			data.put("pages", pages);
			object.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", object.toString());
		utils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// pages only advances on success, so the failed page is asked for again.
						Toast.makeText(QuameNiaApplication.getInstance(), "网络异常", Toast.LENGTH_LONG).show();
						data_list.onRefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The refresh indicator is ended before the status check, so it stops for
						// every reply, including a non-200 one.
						data_list.onRefreshComplete();
						if (responseInfo.statusCode == 200) {
							try {
								goodsList
										.addAll(GoodsHelper.listParser(responseInfo.result));
								pages += 1;
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
								if("没有更多".equals(e.getMessage())){
									Toast.makeText(QuameNiaApplication.getInstance(), "没有了", Toast.LENGTH_SHORT).show();
								}
							}

						}

					}

				});
	}

	class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 when goodsList is null; otherwise the row count is the size of the list.
			return goodsList == null ? 0 : goodsList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHoler;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.search_list_layout, null);
				viewHoler = new ViewHolder();
				viewHoler.goods_price = (TextView) convertView
						.findViewById(R.id.price);
				viewHoler.goods_name = (TextView) convertView
						.findViewById(R.id.name);
				viewHoler.goods_pic = (ImageView) convertView
						.findViewById(R.id.image);
				viewHoler.goods_dis = (TextView) convertView
						.findViewById(R.id.dis);
				viewHoler.is_limit = (ImageView) convertView.findViewById(R.id.is_limit);
				viewHoler.is_recommand = (ImageView) convertView.findViewById(R.id.is_recommend);
				ViewGroup.LayoutParams layoutParams = viewHoler.goods_pic.getLayoutParams();
				// On special phones the image is a square whose side is 4/15 of the screen width,
				// e.g. 1080 px wide gives 288 × 288. Otherwise it takes the placeholder drawable's
				// size.
				if(Tools.isSpecialPhone(getActivity())){
					layoutParams.height=Math.round(getActivity().getResources().getDisplayMetrics().widthPixels * (4f / 15f));
					layoutParams.width=Math.round(getActivity().getResources().getDisplayMetrics().widthPixels * (4f / 15f));
					// width and height are fragment fields set only when a new row is inflated,
					// and recycled rows use the latest values for the image resize and transform.
					width = layoutParams.width;
					height = layoutParams.height;
				}else{
					layoutParams.height = Tools.getHeight(R.drawable.home_search_picture_loaing, getActivity());
					layoutParams.width = Tools.getWidth(R.drawable.home_search_picture_loaing, getActivity());
					width = layoutParams.width;
					height = layoutParams.height;
				}
				viewHoler.goods_pic.setLayoutParams(layoutParams);
				convertView.setTag(viewHoler);
			} else {
				viewHoler = (ViewHolder) convertView.getTag();
			}
			final Goods goods = goodsList.get(position);
			// Every goods item needs a non-null url array with at least one entry, because only
			// the first URL is loaded.
			PicassoUtils.getInstance(getActivity()).load(goods.url[0]).placeholder(R.drawable.home_search_picture_loaing)
			.transform(new BitmapFormation(goods.url[0],width,height)).resize(width,height).centerCrop().into(viewHoler.goods_pic);
			viewHoler.goods_name.setText(goods.goods_name);
			// Distances over 1000 m are shown in km. For example, 2500 passes 2.5 to
			// formatDistance with "km", while 800 is passed as is with "m".
			if (goods.distance / 1000d > 1) {
				viewHoler.goods_dis.setText(Tools.formatDistance(goods.distance / 1000d)
						+ "km");
			} else {
				viewHoler.goods_dis.setText(Tools.formatDistance(goods.distance)
						+ "m");
			}
			// Only an is_promotion value of exactly 1 shows the promotion price and the limit
			// badge. Every other value shows the normal price.
			if (goods.is_promotion == 1) {
				viewHoler.goods_price.setText("￥" + Tools.formatPrice(goods.promotion_price));
				viewHoler.is_limit.setVisibility(View.VISIBLE);
			} else {
				viewHoler.goods_price.setText("￥" +Tools.formatPrice( goods.goods_price));
				viewHoler.is_limit.setVisibility(View.GONE);
			}
			// Any non-zero is_recommand shows the recommend badge.
			viewHoler.is_recommand.setVisibility(goods.is_recommand == 0 ? View.GONE
					: View.VISIBLE);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							GoodsDetailActivity.class);
					intent.putExtra("goods", goods);
					intent.putExtra("collect",true);
					startActivity(intent);
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// The position and goods_id are kept in fields for the dialog's confirm
					// handler, and returning true consumes the long press so the click listener
					// does not fire as well.
					index = position;
					goods_id = goods.goods_id;
					dialog.show();
					dialog.setMessage("您确认删除吗？");
					return true;
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		TextView goods_price;
		TextView goods_name;
		TextView goods_dis;
		ImageView goods_pic;
		ImageView is_limit;
		ImageView is_recommand;
	}

	/**
	 * When both the "type" and "goods_id" extras are non-empty, only the first row with that
	 * goods_id is removed, and the value of type is never compared. If either extra is missing or
	 * empty, the whole list is reloaded instead.
	 */
	class RefreshBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String goods_id = intent.getStringExtra("goods_id");
			String type = intent.getStringExtra("type");
			if (!TextUtils.isEmpty(type)&&!TextUtils.isEmpty(goods_id)) {
				// 不为空执行删除
                    try {
                    	Goods goods;
						for (int i = 0; i < goodsList.size(); i++) {
							goods = goodsList.get(i);
							if (goods.goods_id.equals(goods_id)) {
								// The loop breaks right after removing, so the index shift caused
								// by the removal never affects iteration.
								goodsList.remove(goods);
								if(adapter!=null){
									adapter.notifyDataSetChanged();
								}
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			} else {
				// 为空执行刷新
				onRefresh();
			}
			LogUtils.logV("收到广播，商品");
		}

	}

}
