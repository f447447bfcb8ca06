/*
 * Shows a paged list of orders in the on-trading state, for either a seller or a buyer depending
 * on the isSeller argument. Pulling down clears list, resets pages to 1 and calls setRefresh.
 * Pulling up calls loadOrders(false) to append the next page. Both send a POST with a JSON body
 * that ShopCartHelper builds for the current page, parse the reply into ShopCart items and append
 * them to list, which is handed to MySellerAdapter. Tapping a row opens a seller or buyer detail
 * screen and passes that row's trade_no.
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

public class TradingFragment extends Fragment{
	
	private View view;
	private PullToRefreshListView listView;
	private MySellerAdapter adapter;

	// 是否是卖家
	private boolean isSeller;
	
	// 数据list
	private ArrayList<ShopCart> list = new ArrayList<ShopCart>();
	// 页数
	private int pages = 1;
	// 拉动到底部时候去重新加载数据  判断数据是否加载完成
		private boolean loadFinish = true;
	// 错误提示
	private RelativeLayout errorContainer;
	// 请求成功与否
	private int resultCode = 1;
	/**
	 * Text inside errorContainer; its message changes depending on whether the panel reports an
	 * empty result or a network failure.
	 */
	private TextView tv_msg;
	/**
	 * Set true only after onActivityCreated has found listView and attached the adapter;
	 * setUserVisibleHint checks it so start() is not called on a null listView when the visibility
	 * hint arrives before the view exists.
	 */
	boolean isAdd = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The role defaults to false (the buyer branch) when the key is absent; getArguments()
		// must be non-null, so the fragment has to be created with an arguments bundle.
		this.isSeller = getArguments().getBoolean("isSeller", false);
		
		view = inflater.inflate(R.layout.list_view_item, null);
		
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		LogUtils.logV("TradingFragment onActivityCreated");
		
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		errorContainer = (RelativeLayout) view.findViewById(R.id.error);
		errorContainer.setVisibility(View.GONE);
		tv_msg = (TextView) view.findViewById(R.id.error_msg);
		tv_msg.setText("没有查询正在交易中的订单信息");
		// list is passed in here and afterwards only changed in place (clear, addAll), never
		// reassigned, with notifyDataSetChanged called after each change.
		adapter = new MySellerAdapter(list, getActivity(), ShopCartHelper.Status.ON_TRADING, isSeller);
		
		 listView.setAdapter(adapter);
		 isAdd = true;
		// 设置拉动模式
		 listView.setMode(Mode.BOTH);  
		 // 设置事件监听
		 listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉到底部
				
				 if(loadFinish){
					 // loadFinish works as a busy flag: it is cleared before the request and set
					 // back to true in both the success and failure callbacks, so repeated
					 // pull-ups during a load do not send a second request for the same pages
					 // value.
					 loadFinish = false;
					 loadOrders(false);
				 }
				
			}

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 重新刷新
				list.clear();
				adapter.notifyDataSetChanged();
				// Resetting pages before setRefresh makes it request page 1; a successful reply
				// then raises pages to 2, so the next pull-up asks for page 2.
				pages = 1;
				setRefresh();				
				
				
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The row id is used as the index into list; the chosen ShopCart's trade_no is the
				// only value passed to the detail screen.
				ShopCart shopCart = list.get((int) id);
								
				// 卖家
				if(isSeller){
					Intent intent = new Intent(getActivity(), TraddingSellerActivity.class);
					intent.putExtra("trade_no", shopCart.trade_no);
					startActivity(intent);
				}
				else {
					// 买家
					Intent intent = new Intent(getActivity(), TradingActivity.class);
					intent.putExtra("trade_no", shopCart.trade_no);
					startActivity(intent);
				}
				
				
			}
		});
		
		
		errorContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// resultCode starts at 1 and is not reassigned anywhere in this class, so every
				// tap on the error panel calls listView.start().
				if(resultCode == 1){
					listView.start();
				}
				
			}
		});
		
		super.onActivityCreated(savedInstanceState);
		
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogUtils.logV("TradingFragment setUserVisibleHint");
		
		// This runs on every visible hint after setup, not only the first one.
		if(isAdd && isVisibleToUser){
			listView.start();
		}
		
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.logV("TradingFragment onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStop() {
		LogUtils.logV("TradingFragment onStop");
		super.onStop();
	}
	
	@Override
	public void onPause() {
		LogUtils.logV("TradingFragment onPause");
		super.onPause();
	}
	
	
	@Override
	public void onDestroy() {
		LogUtils.logV("TradingFragment onDestroy");
		super.onDestroy();
	}
	
	
	/**
	 * 刷新
	 */
	private void setRefresh(){
		
		// 隐藏错误页面
		errorContainer.setVisibility(View.GONE);
		// Fetches the page number held in pages. Unlike loadOrders(false), it reports a network
		// failure through the error panel instead of a toast; success handling is the same in
		// both.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		// 正在交易状态
		
		if(isSeller){
			// The body is a single form field, jsonStr, that holds the JSON for the current page
			// and the on-trading status; seller and buyer use different builders.
			params.addBodyParameter("jsonStr", ShopCartHelper.sellerSubmit(pages, ShopCartHelper.Status.ON_TRADING).toString());
		}else{
			params.addBodyParameter("jsonStr", ShopCartHelper.buyerSubmit(pages, ShopCartHelper.Status.ON_TRADING).toString());
		}
		
		
		
		
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// 发生异常
				loadFinish = true;
				// loadFinish is reset before the pull indicator is closed, so a later pull-up is
				// allowed even after a failure.
				listView.onRefreshComplete();
				errorContainer.setVisibility(View.VISIBLE);
				tv_msg.setText("当前网络不给力，请重试");
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				loadFinish = true;
				listView.onRefreshComplete();
				// 隐藏错误页面
				errorContainer.setVisibility(View.GONE);
				
				// Only HTTP 200 is parsed; any other status leaves list and pages unchanged and
				// keeps the error panel hidden.
				if(responseInfo.statusCode == 200){
					
					LogUtils.logV("获取全部返回的result:" + responseInfo.result);					

					try {
						
						JSONObject json = new JSONObject(responseInfo.result);
						
						// getInt throws JSONException if resultCode is missing or not numeric; the
						// catch below only prints it.
						int code = json.getInt("resultCode");
						
						if(code == 1){
							// 请求成功
							JSONArray ja = json.getJSONArray("data");
							// 卖家数据
							if(isSeller){
								// Items are appended, never replacing list, so pages pile up in
								// order; pages++ happens only on this path, so a failed or empty
								// reply requests the same page again next time.
								list.addAll(ShopCartHelper.getSellerParserList(ja, 0));
							}
							else{
								// 买家数据
								list.addAll(ShopCartHelper.getBuyerParserList(ja, 0));
							}
							// 重新计算页数 ++
							pages++;
							adapter.notifyDataSetChanged();
						}
						else if(code == 0){
							
							// With code 0 and an empty list, there are no orders at all and the
							// panel is shown; if rows are already loaded, the last page has been
							// passed and only a short toast appears. Codes other than 0 and 1 do
							// nothing.
							if(list.size() == 0){
								errorContainer.setVisibility(View.VISIBLE);
								tv_msg.setText("未查询到您的订单信息");
							}
							else{
								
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
	 * With isClear true, this only calls listView.start() and sends nothing itself; with false, it
	 * appends the next page using the same request and parsing as setRefresh.
	 */
	public void loadOrders(boolean isClear){
		if(isClear){
			listView.start();
		}
		else {
			// 隐藏错误页面
			errorContainer.setVisibility(View.GONE);
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams("UTF-8");
			// 正在交易状态
			if(isSeller){
				params.addBodyParameter("jsonStr", ShopCartHelper.sellerSubmit(pages, ShopCartHelper.Status.ON_TRADING).toString());
			}else{
				params.addBodyParameter("jsonStr", ShopCartHelper.buyerSubmit(pages, ShopCartHelper.Status.ON_TRADING).toString());
			}
			
			httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// 发生异常
					loadFinish = true;
					listView.onRefreshComplete();
					// On failure, the rows already loaded stay visible and are not covered by the
					// error panel.
					Toast.makeText(QuameNiaApplication.getInstance(), "网络异常", Toast.LENGTH_SHORT).show();
					
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					
					loadFinish = true;
					listView.onRefreshComplete();
					// 隐藏错误页面
					errorContainer.setVisibility(View.GONE);
					
					if(responseInfo.statusCode == 200){
						
						LogUtils.logV("获取全部返回的result:" + responseInfo.result);					

						try {
							
							JSONObject json = new JSONObject(responseInfo.result);
							
							int code = json.getInt("resultCode");
							
							if(code == 1){
								// 请求成功
								JSONArray ja = json.getJSONArray("data");
								// 卖家数据
								if(isSeller){
									list.addAll(ShopCartHelper.getSellerParserList(ja, 0));
								}
								else{
									// 买家数据
									list.addAll(ShopCartHelper.getBuyerParserList(ja, 0));
								}
								// 重新计算页数 ++
								pages++;
								adapter.notifyDataSetChanged();
							}
							else if(code == 0){
								
								if(list.size() == 0){
									errorContainer.setVisibility(View.VISIBLE);
									tv_msg.setText("未查询到您的订单信息");
								}
								else{
									
									Toast.makeText(QuameNiaApplication.getInstance(), "没有了", Toast.LENGTH_SHORT).show();
								}
								
							}
							
						} catch (JSONException e) {
							// Parse errors are only printed; loadFinish has already been reset, so
							// pull-up keeps working.
							e.printStackTrace();
						}
					}
					
					
				}
			});
	}
	}
	
	}
