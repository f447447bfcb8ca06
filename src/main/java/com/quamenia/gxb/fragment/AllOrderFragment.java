/*
 * Runs the "all orders" tab of the order screens as a paged pull-to-refresh list. Pull-down clears
 * the list and fetches page 1, and pull-up fetches the page in pages. Each successful page is
 * appended and advances pages. The first load starts when the tab becomes visible, either in
 * onActivityCreated for a tab that is already shown or later in setUserVisibleHint. isAdd keeps
 * that second path from touching the list view before it exists. Tapping a row opens the seller's
 * or the buyer's trade screen by trade_no.
 */
package com.quamenia.gxb.fragment;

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

import com.quamenia.application.QuameNiaApplication;
import com.quamenia.R;
import com.quamenia.bean.ShopCart;
import com.quamenia.datahelper.ShopCartHelper;
import com.quamenia.gxb.activity.TraddingSellerActivity;
import com.quamenia.gxb.activity.TradingActivity;
import com.quamenia.gxb.adapter.MySellerAdapter;
import com.quamenia.utils.Tools;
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
 * The "all" tab of the buyer's and the seller's orders: NotPayFragment's paged list with every
 * status (ShopCartHelper.Status.GET_ALL), for the side the isSeller argument names.
 */
public class AllOrderFragment extends Fragment {
	private PullToRefreshListView listView;
	private MySellerAdapter adapter;
	private ArrayList<ShopCart> list = new ArrayList<ShopCart>();
	/**
	 * The number of the next page to fetch; it is reset to 1 by pull-down and incremented after
	 * each page with resultCode 1.
	 */
	private int pages = 1;
	/**
	 * False while a pull-up request is in flight, so repeated pull-ups send only one request; both
	 * callbacks set it back to true.
	 */
	private boolean loadFinish = true;
	private RelativeLayout errorContainer;
	private TextView tv_msg;
	private View view;
	private boolean isSeller;
	/**
	 * Becomes true once the list view exists, so setUserVisibleHint can start a load only after
	 * onActivityCreated.
	 */
	private boolean isAdd = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isSeller = getArguments().getBoolean("isSeller", false);
		view = inflater.inflate(R.layout.list_view_item, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		errorContainer = (RelativeLayout) view.findViewById(R.id.error);
		errorContainer.setVisibility(View.GONE);
		tv_msg = (TextView) view.findViewById(R.id.error_msg);
		adapter = new MySellerAdapter(list, getActivity(), ShopCartHelper.Status.GET_ALL, isSeller);
		listView.setAdapter(adapter);
		isAdd = true;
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
				// Pull-down skips the loadFinish check and always restarts at page 1 with an empty
				// list.
				list.clear();
				adapter.notifyDataSetChanged();
				pages = 1;
				loadOrders(false);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as the index into list.
				ShopCart cart = list.get((int) id);
				Intent intent = new Intent(getActivity(), isSeller ? TraddingSellerActivity.class : TradingActivity.class);
				intent.putExtra("trade_no", cart.trade_no);
				startActivity(intent);
			}
		});
		errorContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listView.start();
			}
		});
		// the first tab: the pager made it visible before its view existed
		if (getUserVisibleHint()) {
			listView.start();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The pager can call this before the view exists; isAdd makes that early call skip the
		// load.
		if (isAdd && isVisibleToUser) {
			listView.start();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * With isClear true this starts a reload from the first page; otherwise it fetches the next
	 * page and appends it.
	 */
	public void loadOrders(boolean isClear) {
		if (isClear) {
			listView.start();
			return;
		}
		errorContainer.setVisibility(View.GONE);
		RequestParams params = new RequestParams("UTF-8");
		// The request body carries the page number and GET_ALL, built for the seller or the buyer
		// side as isSeller says.
		params.addBodyParameter("jsonStr", (isSeller ? ShopCartHelper.sellerSubmit(pages, ShopCartHelper.Status.GET_ALL)
				: ShopCartHelper.buyerSubmit(pages, ShopCartHelper.Status.GET_ALL)).toString());
		new HttpUtils().send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						loadFinish = true;
						listView.onRefreshComplete();
						// With nothing shown yet, the error panel replaces the list and can be
						// tapped to retry; otherwise only a toast appears.
						if (list.size() == 0) {
							errorContainer.setVisibility(View.VISIBLE);
							tv_msg.setText("当前网络不给力，请重试");
						} else {
							Toast.makeText(QuameNiaApplication.getInstance(), "网络异常", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						loadFinish = true;
						listView.onRefreshComplete();
						// A non-200 status ends the refresh with no message and no change to the
						// list.
						if (arg0.statusCode != 200) {
							return;
						}
						try {
							JSONObject json = new JSONObject(arg0.result);
							int code = json.getInt("resultCode");
							// resultCode 1 appends the page and advances pages; 0 means no more
							// orders; any other code is ignored.
							if (code == 1) {
								if (isSeller) {
									list.addAll(ShopCartHelper.getSellerParserList(json.getJSONArray("data"), 0));
								} else {
									list.addAll(ShopCartHelper.getBuyerParserList(json.getJSONArray("data"), 0));
								}
								pages++;
								adapter.notifyDataSetChanged();
							} else if (code == 0) {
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
				});
	}
}
