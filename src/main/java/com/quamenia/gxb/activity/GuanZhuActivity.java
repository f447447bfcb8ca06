/*
 * Shows the messages of one followed shop in a two-way pull-to-refresh list, driven by the
 * MessageDetail passed in as the "msgDetail" extra. A pull from the top asks the server for the
 * next numbered page and puts it above the rows already shown. A pull from the bottom asks for
 * messages after lastTime, sending a running count built from earlier responses. The title-bar
 * actions open the shop, open a chat, or unfollow the shop; unfollowing deletes the local record,
 * tells registered listeners and closes the screen. Shop id "281" gets different title-bar labels
 * and a placeholder toast for the shop and chat actions.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Message;
import com.quamenia.bean.MessageDetail;
import com.quamenia.bean.Shop;
import com.quamenia.dao.ShopDao;
import com.quamenia.datahelper.MessageHelper;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.gxb.adapter.MsgItemAdapter;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.CancelPopWindow;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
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
 * 关注的界面
 *
 */
public class GuanZhuActivity extends BaseActivity {
	/**
	 * The "nums" value from the latest bottom-pull response; it is added into numbers only when
	 * the next bottom pull starts.
	 */
	private int pendingNums;
	/**
	 * Page number the next top pull will request; starts at 1 and goes up by one after each top
	 * pull that gets status 200 and parses.
	 */
	private int pages=1;
	/**
	 * Running sum of every "nums" value folded in so far; this sum is what a bottom pull sends.
	 */
	private int numbers = 0;
	/**
	 * The "time" field of the latest response that parsed, sent as the starting point of the next
	 * bottom pull.
	 */
	public String lastTime = "";
	private PullToRefreshListView refreshView;
	private ListView listView;
	/**
	 * Backing list shared with the adapter: top pulls insert at index 0 and bottom pulls append,
	 * so row order follows the order of the requests.
	 */
	private ArrayList<Message> list = new ArrayList<Message>();
	private MsgItemAdapter adapter;
	private MessageDetail msgDetail;
	private TextView tv_left,tv_title,tv_right;//标题栏左边，标题栏的标题,标题栏的底部右边
	private ImageView iv_right;//标题栏的右边
	private ShopDao dao;
	
	@Override
	protected void setAfterContentView() {
		// Every request and click handler below reads shop_id, shop_name or easemob from this
		// object.
		msgDetail = getIntent().getParcelableExtra("msgDetail");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_guan_zhu);
	}

	@Override
	protected void initView() {
		refreshView = (PullToRefreshListView) findViewById(R.id.list);
		listView = (ListView) findViewById(android.R.id.list);
		tv_left = (TextView) findViewById(R.id.tv_left);
		tv_title = (TextView) findViewById(R.id.navigation_title_bar);
		tv_right = (TextView) findViewById(R.id.tv_right);
		iv_right = (ImageView) findViewById(R.id.navigation_btn_right);
		// BOTH turns on pulling from the top and from the bottom; the two listener callbacks below
		// map each direction to its own request.
		refreshView.setMode(Mode.BOTH);
		dao = new ShopDao(GuanZhuActivity.this);
		// The (true, false) proxy sets the labels for the top pull and the (false, true) proxy
		// sets those for the bottom pull.
		refreshView.getLoadingLayoutProxy(true, false).setPullLabel("下拉加载更多");
		refreshView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载");
		refreshView.getLoadingLayoutProxy(true, false).setReleaseLabel("释放加载更多");
		refreshView.getLoadingLayoutProxy(false, true).setPullLabel("上拉刷新");
		refreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在刷新");
		refreshView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
		
		if (msgDetail != null) {
			tv_title.setText(msgDetail.shop_name);
		}
		// The adapter gets this same list instance, so notifyDataSetChanged after addAll is enough
		// to show new rows.
		adapter = new MsgItemAdapter(msgDetail.shop_name,list, this);
		refreshView.setAdapter(adapter);
	}

	@Override
	protected void registerListener() {
		refreshView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 上拉
				pullUpToRefresh();

			}

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 下拉
				pullDownToRefresh();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row id is used as the index into list, so this relies on the adapter's ids
				// matching positions in that list.
				Message msg = list.get((int)id);
				Intent intent = new Intent(getApplicationContext(), MessageDetailActivity.class);
				intent.putExtra("msg", msg);
				intent.putExtra("shop_name", msgDetail.shop_name);
				startActivity(intent);
			}
		});
	}

	/**
	 * Builds {"transCode":"getMessage","data":{"shop_id","pages"}} and posts it as the "jsonStr"
	 * form field.
	 */
	private void pullDownToRefresh() {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "getMessage");
			data.put("shop_id", msgDetail.shop_id);
			data.put("pages", pages);
			json.put("data", data);
			RequestParams params = new RequestParams("UTF-8");
			params.addBodyParameter("jsonStr", json.toString());
			System.out.println("pullDownToRefresh:"+json.toString());
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/api/receive.php", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							// Both callbacks end the refresh so the pull indicator stops whether
							// or not the request worked.
							refreshView.onRefreshComplete();
							Toast.makeText(getApplicationContext(), "网络异常",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							refreshView.onRefreshComplete();
							LogUtils.logV("result:"+responseInfo.result);
							int statusCode = responseInfo.statusCode;
							try {
								if (statusCode == 200) {
									// An older page goes above the items already shown.
									list.addAll(0, MessageHelper
											.parser(responseInfo.result));
									adapter.notifyDataSetChanged();
									// On the first page the list scrolls to its end; for example,
									// with 10 parsed rows the selection is 10. Later pages select
									// row 0 so the rows just inserted above stay in view.
									if(pages == 1){
										listView.setSelection(list.size());
									}else{
										listView.setSelection(0);
									}
									// Only reached if the parse and insert did not throw; if the
									// "time" lookup below throws, the rows stay and the page still
									// advances, but lastTime keeps its old value.
									pages ++; 
									JSONObject json = new JSONObject(responseInfo.result);
									lastTime = json.getString("time");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds {"transCode":"getMessage","data":{"shop_id","time","nums"}}, with time taken from the
	 * last parsed response.
	 */
	private void pullUpToRefresh() {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "getMessage");
			data.put("shop_id", msgDetail.shop_id);
			data.put("time", lastTime);
			// The count sent is the running total, the previous response's count included. For
			// example, if the last response had nums 5, numbers becomes 5 and this request sends 5.
			numbers+=pendingNums;
			// Reset so a count is folded in only once, even if this request fails and gets no new
			// value.
			pendingNums=0;
			data.put("nums", numbers);
			json.put("data", data);
			RequestParams params = new RequestParams("UTF-8");
			params.addBodyParameter("jsonStr", json.toString());
			System.out.println("pullUpToRefresh:"+json.toString());
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/api/receive.php", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							refreshView.onRefreshComplete();
							Toast.makeText(getApplicationContext(), "网络异常",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							refreshView.onRefreshComplete();
							System.out.println("result:"+responseInfo.result);
							try {
								JSONObject res = new JSONObject(responseInfo.result);
								// Read before the status check, so any body carrying "nums" sets
								// the count for the next pull; a body without it resets the count
								// to 0.
								pendingNums = res.getInt("nums");
							} catch (JSONException e2) {
								e2.printStackTrace();
								pendingNums = 0;
							}
							int statusCode = responseInfo.statusCode;
							// Only a 200 response adds rows and moves lastTime forward.
							if (statusCode == 200) {
								try {
									list.addAll(MessageHelper
											.parser(responseInfo.result));
									adapter.notifyDataSetChanged();
									JSONObject json = new JSONObject(responseInfo.result);
									lastTime = json.getString("time");
								} catch (Exception e) {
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
	protected void dataInit() {
		// Shop "281" gets its own labels and hides the right image; every other shop shows the
		// shop and contact actions.
		if(msgDetail.shop_id.equals("281")){
			tv_left.setText("关于我们");
			tv_right.setText("问题反馈");
			iv_right.setVisibility(View.GONE);
		}else{
			tv_left.setText("进入商铺");
			tv_right.setText("联系卖家");
			iv_right.setVisibility(View.VISIBLE);
		}
		refreshView.start();
	}	
	public void back(View view){
		finish();
	}
	/**
	 * Asks the server for the shop's details and opens ShopActivity from the answer; shop "281"
	 * only shows a toast.
	 */
	public void enterShop(View view){
		if(msgDetail.shop_id.equals("281")){
			Toast.makeText(GuanZhuActivity.this, "此功能正在完善中..", Toast.LENGTH_SHORT).show();
		}else{
			if(msgDetail!=null){
				getShopInfo(Shophelper.submit("getShopInfo", msgDetail.shop_id));
			}
		}
	}
	/**
	 * Opens ChattingActivity with chatType 1 and the shop's easemob id as the chat partner.
	 */
	public void link(View view){
		if(msgDetail.shop_id.equals("281")){
			Toast.makeText(GuanZhuActivity.this, "此功能正在完善中..", Toast.LENGTH_SHORT).show();
		}else{
			if(msgDetail!=null){
				Intent intent = new Intent(GuanZhuActivity.this,ChattingActivity.class);
				intent.putExtra("chatType", 1);
				intent.putExtra("userId", msgDetail.easemob);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Shows a confirm popup anchored to the tapped view; only its cancel choice starts
	 * removeCollect.
	 */
	public void show(View view){
		CancelPopWindow popWindow = new CancelPopWindow(GuanZhuActivity.this, view);
		popWindow.setOnCancelListener(new CancelPopWindow.OnCancelListener() {
			
			@Override
			public void onCancel() {
				removeCollect();
			}
		});
	}
	@Override
	protected void onDestroy() {
		lastTime = null;
		super.onDestroy();
	}
	/**
	 * Posts the unfollow request built by Shophelper.submitDel on a background thread through
	 * Tools.doHttpPost, then handles the result on the UI thread.
	 */
	public void removeCollect(){
		new AsyncTask<JSONObject, Void, String>() {

			@Override
			protected void onPreExecute() {
				showDialog();
				loadingDialog.setMessage("请稍后..");
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(JSONObject... params) {
				return Tools.doHttpPost(params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				dismiss();
				LogUtils.logV("result=" + result);
				// Any non-empty response counts as success; its content is not checked.
				if (!TextUtils.isEmpty(result)) {
					String easemob = PreferenceUtils.getInstance().getEasemob();
					// The local row is deleted by shop id together with the signed-in user's
					// easemob id taken from preferences.
					dao.deleteShop(msgDetail.shop_id, easemob);
					Intent intent = new Intent();
					intent.putExtra("shop_id", msgDetail.shop_id);
					// Every listener in the shared ActivityManager event list gets a
					// "shop_refresh" event whose intent carries the removed shop_id.
					ArrayList<QuameniaEventListener> listeners = ActivityManager
							.getInstance().eventList;
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).onEvent(intent, "shop_refresh");
					}
					Toast.makeText(getApplicationContext(), "取消成功", Toast.LENGTH_LONG).show();
					// The screen closes only on success; on failure it stays open and shows a
					// network-error toast.
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "取消失败，网络异常",
							Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}
		}.execute(Shophelper.submitDel(msgDetail.shop_id));
	}
	/**
	 * Posts the given request and opens ShopActivity with the parsed Shop; the loading dialog is
	 * dismissed in both callbacks.
	 */
	public void getShopInfo(JSONObject json){		
		showDialog();
		loadingDialog.setMessage("正在初始化..");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/api/receive.php", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							dismiss();
							Toast.makeText(getApplicationContext(), "网络异常",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dismiss();
							int statusCode = responseInfo.statusCode;
							if (statusCode == 200) {
								try {
									Shop shop =  Shophelper.parser(responseInfo.result);
									// If parsing gives null or throws, nothing opens and no
									// message is shown.
									if(shop!=null){
										Intent intent = new Intent(GuanZhuActivity.this, ShopActivity.class);
										intent.putExtra("shop", shop);
										startActivity(intent);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
	}
}
