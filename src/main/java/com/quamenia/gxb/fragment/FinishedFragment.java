/*
 * Shows the finished orders of either a seller or a buyer in a pull-to-refresh list, fetching them
 * page by page from the server. A pull-down clears the shared list, resets the page counter to 1
 * and calls setRefresh. A pull-up calls loadOrders(false) to fetch the next page, but only while
 * no other pull-up request is in flight. Both request paths POST a jsonStr built for the current
 * page with status FINISHED. On success they append the parsed orders to the list the adapter
 * shares and advance the page counter. When the fragment becomes visible after its views are set
 * up, it calls listView.start().
 */
package com.quamenia.gxb.fragment;

import com.quamenia.application.QuameNiaApplication;
import com.quamenia.utils.Tools;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.ShopCart;
import com.quamenia.datahelper.ShopCartHelper;
import com.quamenia.gxb.activity.TraddingSellerActivity;
import com.quamenia.gxb.activity.TradingActivity;
import com.quamenia.gxb.adapter.MySellerAdapter;
import com.quamenia.utils.LogUtils;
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

public class FinishedFragment extends Fragment {

	private PullToRefreshListView listView;
	private MySellerAdapter adapter;
	/**
	 * The adapter holds this same list instance, so addAll followed by notifyDataSetChanged is
	 * enough to show new rows.
	 */
	private ArrayList<ShopCart> list = new ArrayList<ShopCart>();
	/**
	 * Next page to request: it starts at 1, rises after each reply with resultCode 1 and returns
	 * to 1 on pull-down, so after two successful loads it is 3.
	 */
	private int pages = 1;
	/**
	 * Cleared in onPullUpToRefresh and set back to true in every callback of both requests, so a
	 * second pull-up is ignored until the first request has answered.
	 */
	private boolean loadFinish = true;
	private View view;
	private RelativeLayout errorContainer;
	private TextView tv_msg;
	private boolean isSeller;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// getArguments() must not be null here; a missing key falls back to false, which selects
		// the buyer requests, parsers and detail screen.
		isSeller = getArguments().getBoolean("isSeller", false);
		// Kept in a field because onActivityCreated looks up all child views from it.
		view = inflater.inflate(R.layout.list_view_item, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtils.logV("FinishedFragment onActivityCreated");
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		errorContainer = (RelativeLayout) view.findViewById(R.id.error);
		errorContainer.setVisibility(View.GONE);
		tv_msg = (TextView) view.findViewById(R.id.error_msg);
		tv_msg.setText("没有查询到已经交易完成的订单信息");
		adapter = new MySellerAdapter(list, getActivity(), ShopCartHelper.Status.FINISHED, isSeller);
		listView.setAdapter(adapter);
		// Set only once listView exists, so setUserVisibleHint cannot reach a null listView before
		// the views are built.
		isAdd = true;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
				// The row id is used directly as the index into list to find the clicked order.
				ShopCart shopCart = list.get((int) id);
				if (isSeller) {
					Intent intent = new Intent(getActivity(),
							TraddingSellerActivity.class);
					intent.putExtra("trade_no", shopCart.trade_no);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							TradingActivity.class);
					intent.putExtra("trade_no", shopCart.trade_no);
					startActivity(intent);
				}
			}
		});
		// Tapping the error panel is the retry path after a failed or empty refresh.
		errorContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.start();
			}
		});
		// BOTH enables pull-down refresh and pull-up load-more on the same list.
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (loadFinish) {
					loadFinish = false;
					loadOrders(false);
				}
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The list is emptied and the adapter notified before the request is sent, so page
				// 1 never appends onto old rows.
				list.clear();
				adapter.notifyDataSetChanged();
				pages = 1;
				setRefresh();
			}
		});
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Starts false because setUserVisibleHint can be called before onActivityCreated has built the
	 * views.
	 */
	boolean isAdd = false;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogUtils.logV("FinishedFragment isVisibleToUser:"+isVisibleToUser);
		if (isAdd&&isVisibleToUser) {
			listView.start();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Full refresh path: a failure shows the error panel with a retry message instead of a toast.
	 */
	private void setRefresh() {
		errorContainer.setVisibility(View.GONE);
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		if (isSeller) {
			params.addBodyParameter("jsonStr",
					ShopCartHelper.sellerSubmit(pages, ShopCartHelper.Status.FINISHED).toString());
		} else {
			params.addBodyParameter("jsonStr",
					ShopCartHelper.buyerSubmit(pages, ShopCartHelper.Status.FINISHED).toString());
		}
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						loadFinish = true;
						listView.onRefreshComplete();
						errorContainer.setVisibility(View.VISIBLE);
						tv_msg.setText("当前网络不给力，请重试");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loadFinish = true;
						listView.onRefreshComplete();
						errorContainer.setVisibility(View.GONE);
						// Any other status only stops the refresh indicator and leaves the list
						// unchanged.
						if (responseInfo.statusCode == 200) {// 判断查询状态
							LogUtils.logV("获取全部返回的result:"
									+ responseInfo.result);
							JSONObject json;
							try {
								json = new JSONObject(responseInfo.result);
								int resultCode = json.getInt("resultCode");
								if (resultCode == 1) {// 成功
									JSONArray ja = json.getJSONArray("data");
									if (isSeller) {
										list.addAll(ShopCartHelper
												.getSellerParserList(ja, 0));
									} else {
										list.addAll(ShopCartHelper
												.getBuyerParserList(ja, 0));
									}
									// The page number is advanced only after a successful parse,
									// so a failed request retries the same page.
									pages++;
									adapter.notifyDataSetChanged();
								} else if (resultCode == 0 && list.size() == 0) {
									errorContainer.setVisibility(View.VISIBLE);
									tv_msg.setText("未查询到您的订单信息");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
	}

	/**
	 * When isClear is true, this only calls listView.start(); when it is false, it fetches the
	 * next page without the error panel.
	 */
	public void loadOrders(boolean isClear) {
		if (isClear) {
			listView.start();
			System.out.println("start()");
		} else {
			errorContainer.setVisibility(View.GONE);
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams("UTF-8");
			if (isSeller) {
				params.addBodyParameter("jsonStr",
						ShopCartHelper.sellerSubmit(pages, ShopCartHelper.Status.FINISHED).toString());
			} else {
				params.addBodyParameter("jsonStr",
						ShopCartHelper.buyerSubmit(pages, ShopCartHelper.Status.FINISHED).toString());
			}
			httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php",
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							// Unlike setRefresh, a failure here keeps the error panel hidden and
							// shows a toast, so rows already listed stay visible.
							loadFinish = true;
							errorContainer.setVisibility(View.GONE);
							listView.onRefreshComplete();
							Toast.makeText(QuameNiaApplication.getInstance(), "网络异常",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> result) {
							loadFinish = true;
							listView.onRefreshComplete();
							errorContainer.setVisibility(View.GONE);
							if (result.statusCode == 200) {// 判断查询状态
								LogUtils.logV("获取全部返回的result:" + result.result);
								JSONObject json;
								try {
									json = new JSONObject(result.result);
									int resultCode = json.getInt("resultCode");
									if (resultCode == 1) {// 成功
										JSONArray ja = json
												.getJSONArray("data");
										if (isSeller) {
											list.addAll(ShopCartHelper
													.getSellerParserList(ja, 0));
										} else {
											list.addAll(ShopCartHelper
													.getBuyerParserList(ja, 0));
										}
										pages++;
										adapter.notifyDataSetChanged();
									} else if (resultCode == 0) {
										if (list.size() == 0) {
											errorContainer
													.setVisibility(View.VISIBLE);
											tv_msg.setText("未查询到您的订单信息");
										} else {
											Toast.makeText(QuameNiaApplication.getInstance(),
													"没有了", Toast.LENGTH_SHORT)
													.show();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		}
	}

}
