/*
 * Shows paged search results for the keyword last passed to onKeyWordChange in a pull-to-refresh
 * list. onKeyWordChange stores the keyword, resets the page counter and list, and starts a load. A
 * pull down does the same for the stored keyword, and a pull up fetches the next page. dataLoad
 * posts the request built by GoodsHelper.submit and appends each parsed page to goodsList, which
 * the adapter also receives. The hidden flag suppresses toasts while the fragment is hidden.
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
import com.quamenia.bean.Goods;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.gxb.activity.GoodsDetailActivity;
import com.quamenia.gxb.adapter.SearchGoodsAdapter;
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

/**
 * 搜索商品
 * */
public class GoodsSearchFragment extends Fragment {
    private PullToRefreshListView listView;
    private SearchGoodsAdapter adapterGoods;
    private int pages = 1;
    private ArrayList<Goods> goodsList;
    private EditText et_content;
    private String key_words;
    /**
     * Starts false and afterwards mirrors the last value given to onHiddenChanged.
     */
    private boolean hidden=false;//标示当前fragment是否被隐藏
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_list, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.data_list);
        listView.setMode(Mode.BOTH);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        et_content = (EditText) getActivity().findViewById(R.id.key_words);
        goodsList = new ArrayList<Goods>();
        // goodsList is created before the adapter and handed to it, and every change to it here is
        // followed by notifyDataSetChanged.
        adapterGoods = new SearchGoodsAdapter(listView.getListView(),
                getActivity(), goodsList);
        listView.setAdapter(adapterGoods);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row id is used as the index into goodsList, so this relies on
				// SearchGoodsAdapter returning ids that equal list positions.
				Goods goods = goodsList.get((int) id);
				Intent intent = new Intent(getActivity(),
						GoodsDetailActivity.class);
				intent.putExtra("goods", goods);
				startActivity(intent);
			}
		});
        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                pages = 1;
                goodsList.clear();
                adapterGoods.notifyDataSetChanged();
                // With no keyword yet, a pull down only empties the list and sends no request, and
                // a pull up sends nothing.
                if (!TextUtils.isEmpty(key_words))
                    dataLoad(key_words);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (!TextUtils.isEmpty(key_words))
                    dataLoad(key_words);
            }

        });

    }

    /**
     * An empty or null keyword is ignored, which keeps the previous keyword and results. The
     * method must run after onActivityCreated, because goodsList and the adapter are created
     * there.
     */
    public void onKeyWordChange(String key_words) {
        if (!TextUtils.isEmpty(key_words)) {
            pages = 1;
            this.key_words = key_words;
            goodsList.clear();
            adapterGoods.notifyDataSetChanged();
            // Any refresh still showing is ended before start() begins the load for the new
            // keyword.
            listView.onRefreshComplete();
            listView.start();
        }
    }
   @Override
	public void onHiddenChanged(boolean hidden) {
	   this.hidden = hidden;
	   super.onHiddenChanged(hidden);
	}
    /***
     * @param key_words 关键字
     *                  数据加载与刷新
     * */
    public void dataLoad(String key_words) {
        HttpUtils utils = new HttpUtils();
        RequestParams params = new RequestParams("UTF-8");
        JSONObject json = GoodsHelper.submit("search", key_words, pages);
        LogUtils.logV("json:" + json);
        params.addBodyParameter("jsonStr", json.toString());
        utils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // A reply for a keyword that has since changed is dropped.
                        if (!key_words.equals(GoodsSearchFragment.this.key_words)) {
                            // The return comes before onRefreshComplete, so ending the indicator
                            // is left to the reply for the current keyword.
                            return;
                        }
                        listView.onRefreshComplete();
                        if (responseInfo.statusCode == 200) {// 服务器响应成功
                            try {
                                goodsList.addAll(GoodsHelper.listParser(responseInfo.result));
                                adapterGoods.notifyDataSetChanged();
                                // pages rises only after a page parses, so a parse failure or a
                                // network failure leaves the same page to be requested on the next
                                // pull up.
                                pages += 1;
                            } catch (Exception e) {
                               // Only an exception with the message "没有更多" can produce a toast,
                               // while the fragment is shown; all others are swallowed.
                               if("没有更多".equals(e.getMessage())&&!hidden){
                            	   Toast.makeText(QuameNiaApplication.getInstance(), "没有了", Toast.LENGTH_SHORT).show();
                               }
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        listView.onRefreshComplete();
                        // Network errors are shown only while the fragment is visible, and the
                        // refresh indicator is ended either way.
                        if(!hidden){
                        	Toast.makeText(QuameNiaApplication.getInstance(), "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

}
