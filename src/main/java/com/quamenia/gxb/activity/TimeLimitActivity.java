/*
 * Shows a pull-to-refresh grid of special-offer goods that loads its data one page at a time from
 * the server. Pulling up appends the next page, and pulling down resets to page 1 and reloads.
 * Each request is a POST whose callbacks append the parsed goods, advance the page counter and end
 * the refresh animation. The adapter reads the same list that the callbacks fill, and tapping an
 * item opens its detail screen.
 */
package com.quamenia.gxb.activity;

import com.quamenia.utils.Tools;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.gxb.adapter.TimeLimitAdapter;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PreferenceUtils;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

public class TimeLimitActivity extends BaseActivity {

	private TimeLimitAdapter adapter;
	private ArrayList<Goods> goodsList;
	private PullToRefreshGridView gridView;
	/**
	 * Next page to request; starts at 1, and each successful response moves it on, so after page 1
	 * loads it becomes 2.
	 */
	private int pages = 1;
	private Handler handler = new Handler();
	/**
	 * False while a pull-up request is in flight so a second pull-up starts no duplicate request;
	 * both callbacks set it back to true.
	 */
	private boolean loadfinish = true;

	@Override
	public void initView() {
		ActivityManager.getInstance().pushActivity(this);
		goodsList = new ArrayList<Goods>();
		gridView = (PullToRefreshGridView) findViewById(R.id.list);
		// The adapter is handed this same list instance, so the clear and addAll calls only appear
		// on screen after notifyDataSetChanged.
		adapter = new TimeLimitAdapter(this, goodsList, handler);
		gridView.setAdapter(adapter);
		gridView.setMode(Mode.BOTH);
	}

	public void back(View v) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		goodsList.clear();
		goodsList = null;
		System.gc();
		super.onDestroy();
	}


	private void getData() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		String dstArea = PreferenceUtils.getInstance().getDstArea();
		// The body carries one jsonStr parameter built from the action name, the current page and
		// the stored destination area.
		params.addBodyParameter("jsonStr", GoodsHelper.submit(
				"getSpecialOfferGoods", pages, dstArea).toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						loadfinish = true;
						gridView.onRefreshComplete();
						// pages only advances on success, so the failed page is requested again
						Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						gridView.onRefreshComplete();
						loadfinish = true;
						try {
							// goodsList is set to null in onDestroy, so a response that arrives
							// after the screen is gone skips the append.
							if(goodsList != null){
								goodsList.addAll(GoodsHelper.listParser(responseInfo.result));
							}
							adapter.notifyDataSetChanged();
							pages++;
						} catch (Exception e) {
							// the parser signals the last page with this message
							if("没有更多".equals(e.getMessage())){
								Toast.makeText(getApplicationContext(), "没有了", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	@Override
	protected void setAfterContentView() {
		
	}

	@Override
	public void dataInit() {
		gridView.start();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_time_limit);
	}

	@Override
	protected void registerListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row id is used directly as the index into goodsList.
				Goods goods = goodsList.get((int) id);
				Intent intent = new Intent(TimeLimitActivity.this, GoodsDetailActivity.class);
				intent.putExtra("goods", goods);
				startActivity(intent);
			}
		});
		gridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

				if (loadfinish) {
					loadfinish = false;
					getData();
				}
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

				// A pull-down always starts over, so after three loaded pages the counter drops
				// from 4 back to 1 and the old items are cleared before the refetch.
				pages = 1;
				if (goodsList != null) {
					goodsList.clear();
					adapter.notifyDataSetChanged();

				}
				getData();
			}

		});
	}
}
