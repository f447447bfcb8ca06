/*
 * Searches shops by keyword and shows paged results in a pull-to-refresh list, backed by a
 * SearchShopAdapter over shopList. onKeyWordChange stores a non-empty keyword, resets the page and
 * list, and calls listView.start(). Pull-down resets and reloads; pull-up loads the next page;
 * both do so only once a keyword is set. dataLoad posts a "search" request built by
 * Shophelper.submit and appends the parsed results. Because shopList and adapterShop are created
 * in onActivityCreated, onKeyWordChange must not run before it.
 */
package com.quamenia.gxb.fragment;

import com.quamenia.application.QuameNiaApplication;
import com.quamenia.utils.Tools;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Shop;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.gxb.activity.ShopActivity;
import com.quamenia.gxb.adapter.SearchShopAdapter;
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

import org.json.JSONObject;

public class ShopSearchFragment extends Fragment {

	private PullToRefreshListView listView;
	private ArrayList<Shop> shopList;
	private SearchShopAdapter adapterShop;
	private EditText et_content;
	/**
	 * Last value passed to onHiddenChanged, used to suppress toasts while the fragment is hidden.
	 */
	private boolean hidden;
	/**
	 * Next result page to fetch; reset to 1 for each new keyword or pull-down.
	 */
	private int pages = 1;
	private String key_words;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_list, null);
		listView = (PullToRefreshListView) view.findViewById(R.id.data_list);
		listView.setMode(Mode.BOTH);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		et_content = (EditText) getActivity().findViewById(R.id.key_words);
		shopList = new ArrayList<Shop>();
		adapterShop = new SearchShopAdapter(listView.getListView(),
				getActivity(), shopList);
		listView.setAdapter(adapterShop);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Looks up the shop by the row id rather than by position.
				Shop shop = shopList.get((int) id);

				Intent intent = new Intent(getActivity(), ShopActivity.class);
				intent.putExtra("shop", shop);
				startActivity(intent);
			}
		});

		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Without a keyword, pull-up sends no request.
				if (!TextUtils.isEmpty(key_words)) {
					dataLoad(key_words);
				}

			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pages = 1;
				shopList.clear();
				adapterShop.notifyDataSetChanged();
				if (!TextUtils.isEmpty(key_words)) {
					dataLoad(key_words);
				}
			}
		});
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
	}

	public void onKeyWordChange(String key_words) {

		// An empty keyword is ignored, so the current results stay on screen.
		if (!TextUtils.isEmpty(key_words)) {
			this.pages = 1;
			this.key_words = key_words;
			this.shopList.clear();
			this.adapterShop.notifyDataSetChanged();
			listView.onRefreshComplete();
			listView.start();
		}
	}

	public void dataLoad(String key_words) {

		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		// Shophelper.submit builds the request from the "search" type, the keyword and the current
		// page.
		JSONObject json = Shophelper.submit("search", key_words, pages);
		LogUtils.logV("json:" + json);
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						listView.onRefreshComplete();
						// A toast is shown only while the fragment is shown, as last set by
						// onHiddenChanged.
						if (!hidden) {
							Toast.makeText(QuameNiaApplication.getInstance(), "网络异常", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A reply for a keyword that has since changed is dropped.
						if (!key_words.equals(ShopSearchFragment.this.key_words)) {
							return;
						}
						listView.onRefreshComplete();
						if (responseInfo.statusCode == 200) {
							try {
								shopList.addAll(Shophelper
										.parserList(responseInfo.result));
								adapterShop.notifyDataSetChanged();
								// pages advances only after a page parses, so a failed page is
								// requested again on the next pull-up.
								pages++;
							} catch (Exception e) {
								// The parser signals the end of results with this message, which
								// gives the "没有了" toast when the fragment is visible.
								if ("没有更多".equals(e.getMessage())) {
									if (!hidden) {
										Toast.makeText(QuameNiaApplication.getInstance(), "没有了",
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}

				});
	}
}
