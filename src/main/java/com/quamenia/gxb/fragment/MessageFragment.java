/*
 * Shows a paged list of message conversations, one entry per shop, fetched from the server's
 * receive endpoint with the getMsgShopInfo transaction. The field list is shared by the adapter,
 * the click handler, refresh and getData. Pull-up appends the next page through getData. Pull-down
 * goes through refresh(null), which clears the list, resets pages to 1 and reloads. refresh also
 * takes a single incoming message and moves it to the top or inserts it there, and tapping an
 * entry clears its unread count and opens GuanZhuActivity with that entry.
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
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.MessageDetail;
import com.quamenia.datahelper.MessageHelper;
import com.quamenia.gxb.activity.GuanZhuActivity;
import com.quamenia.gxb.adapter.MsgAdapter;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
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

public class MessageFragment extends Fragment {
	private PullToRefreshListView refreshView;
	private ListView listView;

	private MsgAdapter adapter;
	/**
	 * Next page to request. It starts at 1, rises only after a page parses without error, and goes
	 * back to 1 in refresh(null).
	 */
	private int pages = 1;
	/**
	 * Backing data of the adapter, changed in place, so each change is followed by
	 * notifyDataSetChanged before the list redraws.
	 */
	private ArrayList<MessageDetail> list = new ArrayList<MessageDetail>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater
				.inflate(R.layout.message_fragment_layout, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// getView() only returns the layout once onCreateView has returned, so the views are
		// looked up here.
		refreshView = (PullToRefreshListView) getView().findViewById(
				R.id.chat_list);
		// The inner ListView is fetched so the click listener below can be set on it directly.
		listView = (ListView) refreshView.findViewById(android.R.id.list);
		
		adapter = new MsgAdapter(getActivity(), list);
		refreshView.setAdapter(adapter);

		// BOTH turns on the pull-down and pull-up gestures, which map to the two callbacks below.
		refreshView.setMode(Mode.BOTH);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id is used as the list index. The entry is changed in place, so the
				// cleared unread count shows on the next redraw and travels with the intent.
				MessageDetail msg=list.get((int)id);
				msg.unReadMsg = 0;
				adapter.notifyDataSetChanged();
				Intent intent = new Intent(getActivity(), GuanZhuActivity.class);
				intent.putExtra("msgDetail", msg);
				startActivity(intent);
			}
		});

		refreshView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData();
			}

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refresh(null);
			}
		});
		
		
	}

	/**
	 * 更新消息列表
	 * @param msg 新到的消息详情,为null时重新加载整个列表
	 */
	public void refresh(MessageDetail msg) {

		// isExits is never reassigned. A matching shop returns from inside the loop, so reaching
		// the next check means no entry shares the shop.
		boolean isExits = false;
		if (msg != null && !list.isEmpty()) {
			// Example: with list [A, B, C] and a message for B's shop, the result is [msg, A, C],
			// with msg.unReadMsg one higher than it arrived. The old entry's own unread count is
			// dropped with it.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).shop_id.equals(msg.shop_id)) {
					list.remove(i);
					msg.unReadMsg += 1;
					list.add(0, msg);
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}

		if (msg != null && !isExits && !list.isEmpty()) {
			list.add(0, msg);
			adapter.notifyDataSetChanged();
			return;
		}

		// On an empty list the message simply becomes the only entry.
		if (msg != null && list.isEmpty()) {
			list.add(0, msg);
			adapter.notifyDataSetChanged();
			return;
		}

		// null means a full reload. Clearing the list and resetting pages before getData makes the
		// request ask for page 1.
		if (msg == null) {
			list.clear();
			adapter.notifyDataSetChanged();
			pages = 1;
			getData();
		}
	}

	
	/**
	 * Posts one page request for the current pages value as a jsonStr form field. The callback
	 * appends, so callers clear the list first when they want a fresh load.
	 */
	private void getData() {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "getMsgShopInfo");
			// The easemob value stored in preferences is sent along with the page number.
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());
			data.put("pages", pages);
			json.put("data", data);
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams("UTF-8");
			params.addBodyParameter("jsonStr", json.toString());
			LogUtils.logV("json:" + json.toString());
			httpUtils.send(
					HttpRequest.HttpMethod.POST,
					Tools.SERVER + "/app/API/receive.php",
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							// Both callbacks end the refresh animation first, so the pull
							// indicator stops whatever the outcome.
							refreshView.onRefreshComplete();
							Toast.makeText(QuameNiaApplication.getInstance(), "网络异常", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							refreshView.onRefreshComplete();
							LogUtils.logV("result:" + responseInfo.result);
							// A status other than 200 changes nothing beyond stopping the refresh.
							if (responseInfo.statusCode == 200) {
								try {
									// pages advances only when parserDetail returns without
									// throwing. A thrown exception whose message is 没有了 is shown
									// as a toast; any other is only printed.
									list.addAll(MessageHelper.parserDetail(responseInfo.result));
									pages++;
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									if ("没有了".equals(e.getMessage())) {
										Toast.makeText(QuameNiaApplication.getInstance(), "没有了", Toast.LENGTH_SHORT).show();
									}
									e.printStackTrace();
								}
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// refreshView stays null until onActivityCreated has run, so this check covers calls that
		// arrive before the views exist.
		if (!hidden && refreshView != null) {
			refreshView.start();
			LogUtils.logV("MessageFragment onHiddenChanged:"+hidden);
		}
	}
}
