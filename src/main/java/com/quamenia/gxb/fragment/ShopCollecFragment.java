/*
 * Shows the user's collected shops in a pull-to-refresh list that loads from the server page by
 * page, and lets a long press delete one entry. Pulling down resets pages and the list before
 * calling dataInit, while pulling up calls dataInit directly. On success, dataInit appends the
 * parsed page, flags shops named in the application's push stack, re-sorts, and advances pages. A
 * long press stores index and shop_id in fields that the delete dialog's confirm handler reads
 * later. The fragment registers with ActivityManager in onActivityCreated and unregisters in
 * onDestroy, so onEvent can drop one row or call onRefresh when a shop event arrives.
 */
package com.quamenia.gxb.fragment;

import android.content.Intent;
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
import com.quamenia.bean.Shop;
import com.quamenia.dao.ShopDao;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.gxb.activity.ShopActivity;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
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
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopCollecFragment extends Fragment implements QuameniaEventListener {
	/**
	 * Backing list shared by the adapter, the loader, the delete dialog and onEvent; each
	 * successful load appends one page to it.
	 */
	private ArrayList<Shop> shopList = new ArrayList<Shop>();
	private PullToRefreshListView vList;
	private myAdapter adapter;
	/**
	 * Next page number to request; pull-down resets it to 1 and it is incremented only after a
	 * page parses.
	 */
	private int pages = 1;
	private View view;
	private ShopDao dao;
	/**
	 * Row position captured on long press and read later by the dialog's confirm handler.
	 */
	private int index;
	private String shop_id;
	/**
	 * Set each time a row is inflated and used as the Picasso resize target for every row.
	 */
	private int width, height;
	/**
	 * One Picasso tag shared by all image loads from this fragment.
	 */
	private Object tag = new Object();
	private QuameniaTipsDialog deleteDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.logV("ShopCollecFragment onCreateView");
		view = inflater.inflate(R.layout.shop_collect_fragment, null);
		vList = (PullToRefreshListView) view.findViewById(R.id.data_list);
		// BOTH enables both the pull-down and pull-up callbacks registered below.
		vList.setMode(Mode.BOTH);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Clearing here lets a recreated view start from an empty list rather than old rows.
		shopList.clear();
		deleteDialog = QuameniaTipsDialog.modeNomarl(getActivity());
		LogUtils.logV("ShopCollecFragment onActivityCreated");

		// 向activitymanager注册事件
		ActivityManager.getInstance().addQuameniaEventListener(this);
		adapter = new myAdapter();
		vList.setAdapter(adapter);
		dao = new ShopDao(getActivity());

		deleteDialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {

			@Override
			public void onConfirm(View view, QuameniaTipsDialog dialog) {
				// The list can shrink between the long press and the confirm, through onEvent or a
				// pull-down, so the stored index is range-checked first.
				if (index < shopList.size()) {
					// The row is removed locally before the server replies; the ShopDao delete
					// happens only after a non-empty reply.
					shopList.remove(index);
					adapter.notifyDataSetChanged();
					new AsyncTask<JSONObject, Void, String>() {
						protected String doInBackground(JSONObject... params) {
							return Tools.doHttpPost(params[0]);
						}

						protected void onPostExecute(String result) {
							LogUtils.logV("result=" + result);
							// An empty reply from Tools.doHttpPost is treated as a network
							// failure.
							if (TextUtils.isEmpty(result)) {
								Toast.makeText(QuameNiaApplication.getInstance(), "收藏失败，网络异常", Toast.LENGTH_LONG).show();
							} else {
								String easemob = PreferenceUtils.getInstance()
										.getEasemob();
								// The local record is deleted only when an easemob id is stored,
								// since it keys the delete.
								if (!TextUtils.isEmpty(easemob)) {
									dao.deleteShop(shop_id, easemob);
								}

								Toast.makeText(QuameNiaApplication.getInstance(), "删除成功",
										Toast.LENGTH_LONG).show();
							}
							super.onPostExecute(result);
						}
					}.execute(Shophelper.submitDel(shop_id));
				}
				// The dialog is dismissed whether or not the stored index was still in range.
				deleteDialog.dismiss();
			}

			@Override
			public void onCancel(View view, QuameniaTipsDialog dialog) {
				deleteDialog.dismiss();
			}
		});
		vList.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				dataInit();
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page 1 with an empty list, so the sort below covers only
				// fresh data.
				pages = 1;
				shopList.clear();
				System.gc();
				adapter.notifyDataSetChanged();
				dataInit();
			}
		});
		vList.start();

	}

	public void onRefresh() {
		vList.start();
	}

	/**
	 * Builds {"transCode":"getShopCollec","data":{easemob,lat,lng,pages}} and posts it as the form
	 * field jsonStr. For example, the first load asks for pages=1; after it succeeds pages is 2,
	 * so the next pull-up fetches page 2.
	 */
	public void dataInit() {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "getShopCollec");
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());
			data.put("lat", PreferenceUtils.getInstance().getLat());
			data.put("lng", PreferenceUtils.getInstance().getLng());
			data.put("pages", pages);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						vList.onRefreshComplete();
						// pages only advances on success, so the failed page is asked for again.
						Toast.makeText(QuameNiaApplication.getInstance(), "网络异常",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						vList.onRefreshComplete();
						// Non-200 replies only end the refresh animation; nothing is added and
						// pages stays put.
						if (responseInfo.statusCode == 200) {
							try {
								// New rows are appended to what is already loaded, so the flagging
								// and sorting below run over all loaded pages.
								shopList.addAll(Shophelper
										.parserList(responseInfo.result));
								// 有推送更新的店铺标记为新，并排到前面
								ArrayList<String> newestIds = QuameNiaApplication
										.getInstance().getGetuiStack();
								// Any shop whose id appears in the push stack gets update "1",
								// which getView turns into the visible new marker.
								for (int i = 0; i < shopList.size(); i++) {
									Shop shop = shopList.get(i);
									if (newestIds.contains(shop.shop_id)) {
										shop.update = "1";
									}
									shopList.set(i, shop);
								}

								// Sorts ascending by the update string, so flagged "1" rows come
								// after "" rows: "", "1", "" becomes "", "", "1".
								Collections.sort(shopList,
										new Comparator<Shop>() {

											@Override
											public int compare(Shop lhs,
													Shop rhs) {
												return lhs.update.compareTo(rhs.update);
											}

										});

								// When any pushed ids exist, the reversal turns "", "", "1" into
								// "1", "", "", putting flagged shops first.
								if (newestIds.size() > 0) {
									Collections.reverse(shopList);
								}

								LogUtils.logV("size():" + shopList.size());

								adapter.notifyDataSetChanged();
								pages++;
							} catch (Exception e) {

								e.printStackTrace();
								// The parser reports the end of data as an exception with this
								// message, which becomes a short toast; other exceptions are only
								// logged, and pages does not advance.
								if ("没有更多".equals(e.getMessage())) {
									Toast.makeText(QuameNiaApplication.getInstance(),
											"没有了", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}

				});
	}

	@Override
	public void onDestroy() {
		// 从activitymanager移除事件
		ActivityManager.getInstance().removeQuameniaEventListener(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Closes an open delete dialog when the fragment pauses.
		if (deleteDialog.isShowing())
			deleteDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onEvent(Intent intent, String type) {
		if (type.equals("shop_close")
				|| type.equals("shop_open")
				|| type.equals("add_promotion")
				|| type.equals("new_goods_upload")
				|| type.equals("shop_refresh")) {
			LogUtils.logV("商铺收藏监听到刷新事件，正在执行刷新");
			String shop_id = intent.getStringExtra("shop_id");
			String shop_type = intent.getStringExtra("type");

			// A shop_refresh event carrying both shop_id and type extras removes that one shop.
			// Any other listed event, or one with a missing extra, reloads through onRefresh.
			if (type.equals("shop_refresh")
					&& !TextUtils.isEmpty(shop_id)
					&& !TextUtils.isEmpty(shop_type)) {
				try {
					for (int i = 0; i < shopList.size(); i++) {
						Shop shop = shopList.get(i);
						if (shop.shop_id.equals(shop_id)) {
							// Breaks right after the first match, so removing inside the index
							// loop never skips an element.
							shopList.remove(shop);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				onRefresh();
			}
		}

	}

	class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter reads shopList directly, so every change to the list must be followed by
			// notifyDataSetChanged.
			return shopList == null ? 0 : shopList.size();
		}

		@Override
		public Object getItem(int position) {

			return shopList.get(position);
		}

		@Override
		public long getItemId(int pos) {
			// Uses the position as the row id.
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Image sizing is done only when a row is first inflated; recycled rows keep their
			// layout params.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.shop_collect_layout, null);
				holder = new ViewHolder();
				holder.shop_image = (ImageView) convertView
						.findViewById(R.id.image);
				holder.shop_name = (TextView) convertView.findViewById(R.id.name);
				holder.shop_dis = (TextView) convertView.findViewById(R.id.dis);
				holder.shop_address = (TextView) convertView
						.findViewById(R.id.address);
				holder.is_new = (ImageView) convertView.findViewById(R.id.is_new);
				holder.is_limit = (ImageView) convertView
						.findViewById(R.id.is_limit);
				holder.is_recommend = (ImageView) convertView
						.findViewById(R.id.is_recommend);
				holder.is_hot = (ImageView) convertView.findViewById(R.id.is_hot);
				holder.tv_new = (TextView) convertView.findViewById(R.id.has_new);
				holder.tv_discount = (TextView) convertView
						.findViewById(R.id.discount);
				ViewGroup.LayoutParams para = holder.shop_image
						.getLayoutParams();
				// Special phones get a square image 0.26666668 of the screen width, so a 1080 px
				// wide screen gives 288 px. Other phones take the placeholder drawable's size.
				if (Tools.isSpecialPhone(getActivity())) {
					para.height = Math
							.round(0.26666668f
									* getActivity().getResources()
											.getDisplayMetrics().widthPixels);
					para.width = Math.round(0.26666668f
							* getActivity().getResources()
									.getDisplayMetrics().widthPixels);
					width = para.width;
					// Both fields take para.width, so Picasso always resizes to a square even when
					// para.height differs.
					height = para.width;
				} else {
					para.height = Tools.getHeight(
							R.drawable.home_search_picture_loaing, getActivity());
					para.width = Tools.getWidth(
							R.drawable.home_search_picture_loaing, getActivity());
					width = para.width;
					height = para.width;
				}
				holder.shop_image.setLayoutParams(para);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The shop is final so the click and long-click listeners capture this row's item.
			final Shop shop = shopList.get(position);

			holder.shop_address.setText(shop.shopAddressProvince
					+ shop.shopAddressCity + shop.shopAddressArea + shop.address);
			holder.shop_name.setText(shop.shop_name);
			// When distance/1000 exceeds 1, the value is shown divided by 1000 with km; otherwise
			// it is shown as is with m, for example 800 gives an m label.
			if (shop.distance / 1000 > 1) {
				holder.shop_dis.setText(Tools.formatDistance(shop.distance / 1000)
						+ "km");
			} else {
				holder.shop_dis.setText(Tools.formatDistance(shop.distance) + "m");
			}

			// Rows are recycled, so the discount label's visibility is set again on each bind. The
			// tag holds the discount as a Double for the check below.
			holder.tv_discount.setTag(shop.discount);
			// For example, discount 8.5 on a promotion shows "全场8.5折起".
			if (shop.discount > 0 && shop.discount < 10 && shop.is_promotion == 1) {
				holder.tv_discount.setVisibility(View.VISIBLE);
				holder.tv_discount.setText("全场" + shop.discount + "折起");
			} else if (shop.discount == 10) {
				holder.tv_discount.setVisibility(View.GONE);
			}

			// A discount of 10 or 0, or no promotion, always hides the label, whatever the first
			// branch did.
			if ((Double) holder.tv_discount.getTag() == 10 || (Double) holder.tv_discount.getTag() == 0 || shop.is_promotion == 0) {
				holder.tv_discount.setVisibility(View.GONE);
			}

			// Unflagged rows use INVISIBLE rather than GONE, so the row layout keeps its space.
			if (TextUtils.isEmpty(shop.update) || !shop.update.equals("1")) {
				holder.tv_new.setVisibility(View.INVISIBLE);
			} else {
				holder.tv_new.setVisibility(View.VISIBLE);
			}

			// Loads only the first image URL, with the loading drawable shown until it arrives.
			PicassoUtils.getInstance(getActivity()).load(shop.url[0])
					.tag(tag)
					.placeholder(R.drawable.home_search_picture_loaing)
					.transform(new BitmapFormation(shop.url[0], width, height))
					.resize(width, height).centerCrop().into(holder.shop_image);
			holder.is_new.setVisibility(shop.is_new == 1 ? View.VISIBLE
					: View.GONE);
			holder.is_limit
					.setVisibility(shop.is_promotion == 1 ? View.VISIBLE
							: View.GONE);
			holder.is_recommend
					.setVisibility(shop.is_recommand == 1 ? View.VISIBLE
							: View.GONE);
			holder.is_hot.setVisibility(shop.is_hot == 1 ? View.VISIBLE
					: View.GONE);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A closed shop shows a toast instead of opening ShopActivity.
					if (shop.is_open == 0) {
						Toast.makeText(getActivity(),
								"该店铺临时关店了", Toast.LENGTH_LONG).show();

					} else {
						Intent intent = new Intent(getActivity(),
								ShopActivity.class);
						intent.putExtra("shop", shop);
						intent.putExtra("collect", true);
						startActivity(intent);

						// Opening a flagged shop clears its flag and removes its id from the push
						// stack, so later loads will not flag it again.
						if (!TextUtils.isEmpty(shop.update)
								&& shop.update.equals("1")) {
							shop.update = "";
							shopList.set(position, shop);
							QuameNiaApplication.getInstance().removeFromStack(
									shop.shop_id);
							notifyDataSetChanged();
						}
					}
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Stashes the row position and shop id for the dialog's confirm handler.
					index = position;
					shop_id = shop.shop_id;
					deleteDialog.show();
					deleteDialog.setMessage("您确认删除吗？");
					// The long press is consumed, so releasing the finger does not also click the row.
					return true;
				}

			});

			return convertView;
		}
	}

	/**
	 * Cached on each row view through setTag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView shop_image;
		TextView shop_name, shop_dis, shop_address, tv_discount, tv_new;
		ImageView is_new, is_limit, is_recommend, is_hot;

	}

}
