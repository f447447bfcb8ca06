/*
 * Lists unpaid orders for either the seller or the buyer side, chosen by the isSeller argument,
 * and pages through them from the server's receive endpoint. Pull-down clears the list, resets
 * pages to 1 and calls setRefresh. Pull-up goes through loadOrders(false), guarded by loadFinish
 * so that only one page request runs at a time. Both request methods build the same NOT_PAY
 * request and append the parsed orders to the shared list on resultCode 1. On resultCode 0 they
 * show an empty-state panel if nothing is listed, or a toast otherwise, and tapping an order opens
 * the seller or buyer trading screen with its trade_no.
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

public class NotPayFragment extends Fragment{
	private PullToRefreshListView listView;
	private MySellerAdapter adapter;
	private ArrayList<ShopCart> list = new ArrayList<ShopCart>();
	/**
	 * Next page to request. It rises after each page with resultCode 1 and goes back to 1 on
	 * pull-down.
	 */
	private int pages = 1;
	private boolean loadFinish = true;  //是否已加载完成,防止正在加载数据时重复刷新
	private RelativeLayout errorContainer;                          //错误提示panel
	private TextView tv_msg;
	private View view;
	private boolean isSeller; 		//接收上个界面的跳转意图
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments bundle. A missing isSeller key means the buyer side.
		isSeller = getArguments().getBoolean("isSeller",false);
		// The root is kept in the view field because onActivityCreated finds its children through
		// it.
		view = inflater.inflate(R.layout.list_view_item, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		LogUtils.logV("NotPayFragment onActivityCreated");
		listView = (PullToRefreshListView)view.findViewById(R.id.listView);
		errorContainer = (RelativeLayout)view.findViewById(R.id.error);
		//进来隐藏
		errorContainer.setVisibility(View.GONE);
		tv_msg = (TextView)view.findViewById(R.id.error_msg);
		tv_msg.setText("没有查询到未付款交易信息");
		// The adapter gets the shared list, the NOT_PAY status and the side, so its rows follow
		// whatever the requests below append.
		adapter = new MySellerAdapter(list, getActivity(),ShopCartHelper.Status.NOT_PAY,isSeller);
		listView.setAdapter(adapter);
		// Marks the views as assigned. setUserVisibleHint checks this before it touches listView.
		isAdd = true;
		listView.setMode(Mode.BOTH);
		
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				// Stops a second page request while one is still running. Both callbacks in
				// loadOrders set it back to true.
				if (loadFinish) {
					loadFinish = false;
					loadOrders(false);
				}

			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing before the request and resetting pages to 1 makes the reply the first
				// page of a fresh list. loadFinish is not checked on this path.
				list.clear();
				adapter.notifyDataSetChanged();
				pages = 1;
				setRefresh();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The row id is used as the list index. isSeller picks which trading screen opens,
				// and either one receives only the trade_no.
				ShopCart cart=list.get((int)id);
				if (isSeller) {
					Intent intent = new Intent(getActivity(),
							TraddingSellerActivity.class);
					intent.putExtra("trade_no", cart.trade_no);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							TradingActivity.class);
					intent.putExtra("trade_no", cart.trade_no);
					startActivity(intent);
				}

			}
		});
		
		// Tapping the error panel calls listView.start(), the same call used when the page becomes
		// visible.
		errorContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listView.start();
			}
		});
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.logV("NotPayFragment onCreate");
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Stays false until onActivityCreated has assigned listView.
	 */
	boolean isAdd =false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogUtils.logV("NotPayFragment isVisibleToUser:"+isVisibleToUser);
		// This hint can arrive before onActivityCreated, when listView is still null. isAdd keeps
		// start() from running then.
		if (isAdd && isVisibleToUser) {
			listView.start();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Requests the current pages value for NOT_PAY with the seller or buyer body. It hides the
	 * error panel first, so an old message does not stay up during the reload.
	 */
	private void setRefresh() {
		errorContainer.setVisibility(View.GONE);
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		if (isSeller) {      //是卖家
			params.addBodyParameter("jsonStr",ShopCartHelper
					.sellerSubmit(pages, ShopCartHelper.Status.NOT_PAY).toString());
		}else {				//是买家
			params.addBodyParameter("jsonStr",ShopCartHelper
					.buyerSubmit(pages, ShopCartHelper.Status.NOT_PAY).toString());
		}
		
		httpUtils.send(HttpRequest.HttpMethod.POST,
				Tools.SERVER + "/app/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						loadFinish = true;
						listView.onRefreshComplete();
						// A failure on this path shows the panel with a retry message instead of a
						// toast, and tapping the panel retries.
						errorContainer.setVisibility(View.VISIBLE);
						tv_msg.setText("当前网络不给力，请重试");
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// Resetting loadFinish here lets a later pull-up run even when this
						// request came from pull-down.
						loadFinish = true;
						listView.onRefreshComplete();
						errorContainer.setVisibility(View.GONE);
						if (arg0.statusCode == 200) {
							LogUtils.logV("获取全部返回的result:" + arg0.result);
							try {
								JSONObject json=new JSONObject(arg0.result);
								// resultCode 1 carries a data array to append; 0 means no more
								// orders. Example: with 10 orders shown, a 0 reply only shows the
								// 没有了 toast; with none shown it reveals the empty panel. Any other
								// code changes nothing beyond the stopped refresh.
								int code=json.getInt("resultCode");
								if (code == 1) {
									JSONArray ja=json.getJSONArray("data");
									if (isSeller) {
										list.addAll(ShopCartHelper
												.getSellerParserList(ja,0));
									} else {
										list.addAll(ShopCartHelper
												.getBuyerParserList(ja,0));
									}
									pages++;
									adapter.notifyDataSetChanged();
								}else if(code == 0){
									if (list.size() == 0) {
										errorContainer.setVisibility(View.VISIBLE);
										tv_msg.setText("未查询到您的订单信息");
									} else {
							Toast.makeText(QuameNiaApplication.getInstance(), "没有了", Toast.LENGTH_SHORT).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * With isClear true it only calls listView.start(). With false it fetches the next page the
	 * same way setRefresh does, except that a failure shows a toast rather than the error panel.
	 */
	public void loadOrders(boolean isClear) {
		if (isClear) {
			listView.start();
		}else{
		errorContainer.setVisibility(View.GONE);
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		if (isSeller) {
			params.addBodyParameter("jsonStr",ShopCartHelper
					.sellerSubmit(pages, ShopCartHelper.Status.NOT_PAY).toString());
		}else {
			params.addBodyParameter("jsonStr",ShopCartHelper
					.buyerSubmit(pages, ShopCartHelper.Status.NOT_PAY).toString());
		}
		
		httpUtils.send(HttpRequest.HttpMethod.POST,
				Tools.SERVER + "/app/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						listView.onRefreshComplete();
						// loadFinish has to be restored on failure too, or the pull-up guard would
						// block every later page request.
						loadFinish = true;
						Toast.makeText(QuameNiaApplication.getInstance(), "网络异常", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						loadFinish = true;
						listView.onRefreshComplete();
						errorContainer.setVisibility(View.GONE);
						if (arg0.statusCode == 200) {
							LogUtils.logV("获取全部返回的result:" + arg0.result);
							try {
								JSONObject json=new JSONObject(arg0.result);
								int code=json.getInt("resultCode");
								if (code == 1) {
									JSONArray ja=json.getJSONArray("data");
									if (isSeller) {
										list.addAll(ShopCartHelper
												.getSellerParserList(ja,0));
									} else {
										list.addAll(ShopCartHelper
												.getBuyerParserList(ja,0));
									}
									// pages moves on only after a page is appended, so a failed,
									// empty or unparsable reply requests the same page on the next
									// pull-up.
									pages++;
									adapter.notifyDataSetChanged();
								}else if(code == 0){
									if (list.size() == 0) {
										errorContainer.setVisibility(View.VISIBLE);
										tv_msg.setText("未查询到您的订单信息");
									} else {
							Toast.makeText(QuameNiaApplication.getInstance(), "没有了", Toast.LENGTH_SHORT).show();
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
