/*
 * Shows the user's contacts as a sortable, pull-to-refresh list with side-index navigation, live
 * text search, tap-to-open details and long-press deletion. The rows are rebuilt from the contact
 * map held by QuameNiaApplication: onResume, pull-down, a "chat_action" broadcast and a finished
 * server download all funnel into refresh(), which repopulates contactList on the UI thread. A
 * pull-down downloads the list from the server only when the in-memory map has two entries or
 * fewer. Deletion runs on a worker thread and updates the remote service, the shared map, the
 * visible list and stored invite messages in that order.
 */
package com.quamenia.gxb.activity;

import com.quamenia.utils.Tools;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.dao.InviteMessgeDao;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.gxb.adapter.ContactAdapter;
import com.quamenia.gxb.adapter.ContactSearchList;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.view.Sidebar;
import com.easemob.chat.EMContactManager;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//联系人列表页面
public class ConstactListActivity extends BaseActivity {

	private PullToRefreshListView	refreshView;
	private ListView							listView;
	private Sidebar								sideBar;
	private EditText							et_search;														// 搜索框
	private ListView							searchList;														// 搜索结果列表
	private ContactSearchList			searchAdapter;
	private ContactAdapter				adapter;																			// 联系人列表适配器
	private ArrayList<Friends>		contactList;																		// 联系人列表
	private List<Friends>					searchResults;

	private FriendsBroadCast			reciever;
	private String								cur_easemob;

	/**
	 * Whatever message arrives, it only ends the pull-to-refresh spinner, so the spinner stops on
	 * a later pass of the main looper rather than inside the refresh listener.
	 */
	private Handler								handler				= new Handler() {
																					@Override
																					public void handleMessage(
																							Message msg) {
																						refreshView.onRefreshComplete();
																					}
																				};

	@Override
	public void initView() {
		refreshView = (PullToRefreshListView) findViewById(R.id.contact_list);
		listView = (ListView) findViewById(android.R.id.list);
		sideBar = (Sidebar) findViewById(R.id.sideBar);
		et_search = (EditText) findViewById(R.id.search);
		searchList = (ListView) findViewById(R.id.search_list);
		contactList = new ArrayList<Friends>();
		searchResults = new ArrayList<>();
		adapter = new ContactAdapter(this, contactList);
		refreshView.setAdapter(adapter);
		sideBar.setListView(listView);
		searchAdapter = new ContactSearchList(searchList, this, 0, 0,
				searchResults);
		searchList.setAdapter(searchAdapter);
		searchList.setVisibility(View.GONE);
		//只开启下拉刷新
		refreshView.setMode(Mode.PULL_FROM_START);
		// The receiver is registered here and unregistered in onDestroy, so it lives for the
		// activity's whole lifetime.
		reciever = new FriendsBroadCast();
		IntentFilter filter = new IntentFilter("chat_action");
		registerReceiver(reciever, filter);
		// 注册长按事件
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.delete_contact, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_contact) {
			// 获取item的id
			long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
			LogUtils.logV("id:" + id);
			// The row id is used directly as an index into contactList.
			Friends tobeDeleteUser = contactList.get((int) id);
			// 删除此联系人
			if (!tobeDeleteUser.easemob.equals("new_friends")
					&& !tobeDeleteUser.easemob.equals("item_groups")
					&& !tobeDeleteUser.easemob.equals("phone_search")
					&& !tobeDeleteUser.easemob.equals(cur_easemob)) {
				System.out.println("name:" + tobeDeleteUser.username);
				deleteContact(tobeDeleteUser);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(reciever);
		handler.removeCallbacks(null);
		super.onDestroy();
	}

	@Override
	protected void dataInit() {
		refreshView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_constact_list);
	}

	@Override
	protected void setAfterContentView() {

	}

	/**
	 * Shows a dialog, deletes remotely on a worker thread, then updates local state on the UI
	 * thread; on any exception only a failure toast is shown and contactList and the shared map
	 * are left as they were.
	 */
	public void deleteContact(final Friends tobeDeleteUser) {
		showDialog();
		new Thread(new Runnable() {
			public void run() {
				try {
					EMContactManager.getInstance().deleteContact(
							tobeDeleteUser.easemob);
					// 刷新内存中好友列表
					QuameNiaApplication.getInstance().getContactList().remove(tobeDeleteUser.easemob);
					runOnUiThread(new Runnable() {
						public void run() {
							dismiss();
							Toast.makeText(getApplicationContext(), "删除成功!",
									Toast.LENGTH_LONG).show();
							contactList.remove(tobeDeleteUser);
							adapter.notifyDataSetChanged();
							// 删除db中此用户的邀请消息
							InviteMessgeDao dao = new InviteMessgeDao(
									getApplicationContext());
							dao.deleteMessage(tobeDeleteUser.easemob);
						}
					});

				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							dismiss();
							Toast.makeText(getApplicationContext(),
									"删除失败" + e.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					});

				}

			}
		}).start();
	}

	/**
	 * Posting through runOnUiThread lets the broadcast receiver and the worker thread in getData
	 * call this safely; on the UI thread the runnable runs at once.
	 */
	public void refresh() {
		LogUtils.logV("contact is refresh");
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					getContactList();
					adapter.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every map value except the three special keys, sorts them by header, then puts the
	 * new friends entry, if present, at position 0, so that row always stays on top. For example,
	 * the values of keys {new_friends, a, b, item_groups} give [new_friends, a, b] with a and b
	 * ordered by header.
	 */
	private void getContactList() {
		contactList.clear();
		// The adapter is notified of the empty list before it is refilled.
		adapter.notifyDataSetChanged();
		ArrayMap<String, Friends> users = QuameNiaApplication
				.getInstance().getContactList();
		Iterator<Map.Entry<String, Friends>> iterator = users
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Friends> entry = iterator.next();
			if (!entry.getKey().equals("new_friends")
					&& !entry.getKey().equals("item_groups")
					&& !entry.getKey().equals("phone_search"))
				contactList.add(entry.getValue());
		}
		Collections.sort(contactList, new Comparator<Friends>() {
			@Override
			public int compare(Friends lhs, Friends rhs) {
				return lhs.header.compareTo(rhs.header);
			}
		});
		if (users.get("new_friends") != null)
			contactList.add(0, users.get("new_friends"));
	}

	// 点击关闭
	public void back(View view) {
		this.finish();
	}

	@Override
	protected void registerListener() {
		// 点击联系人列表item条目事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row whose easemob is "new_friends" opens the invite screen; any other row
				// passes its Friends object to the detail screen.
				Friends user = contactList.get((int) id);
				// 提示个人信息
				if (user.easemob.equals("new_friends")) {
					Intent intent = new Intent(ConstactListActivity.this,
							NewFriendsInviteActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(ConstactListActivity.this,
							FriendsMsgActivity.class);
					intent.putExtra("friends", user);
					startActivity(intent);
				}
			}
		});
		// Read here, so it is set before any long-press delete can compare against it.
		cur_easemob = PreferenceUtils.getInstance().getEasemob();
		searchList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The results list is hidden before the detail screen opens, so it is gone
						// when the user comes back.
						searchList.setVisibility(View.GONE);
						// The row id is used as the index into searchResults, which holds only the current
						// search results.
						Friends friend = searchResults.get((int) id);
						Intent intent = new Intent(
								ConstactListActivity.this,
								FriendsMsgActivity.class);
						intent.putExtra("friends", friend);
						startActivity(intent);

					}
				});

		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String key = et_search.getText().toString().trim();
				// searchResults backs searchAdapter, so it is cleared and notified before it is refilled.
				searchResults.clear();
				searchAdapter.notifyDataSetChanged();
				// A non-blank key shows the results list and a blank one hides it.
				if (!TextUtils.isEmpty(key))
					searchList.setVisibility(View.VISIBLE);
				else
					searchList.setVisibility(View.GONE);
				for (int i = 0; i < contactList.size(); i++) {
					Friends friend = contactList.get(i);
					// A contact is added at most once: name is tried first, then username, then
					// easemob, which is searched only when it is not all digits.
					if (!TextUtils.isEmpty(friend.name) && friend.name.contains(key)) {
						searchResults.add(friend);
					} else if (!TextUtils.isEmpty(friend.username) && friend.username.contains(key)) {
						searchResults.add(friend);
					} else if (!TextUtils.isDigitsOnly(friend.easemob) && (friend.easemob).contains(key)) {
						searchResults.add(friend);
					}
				}
				searchAdapter.notifyDataSetChanged();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Jumps the main list to the contacts matching the key. Because the loop runs on
				// after a match, the last matching index wins: with matches at 3 and 7, the list
				// ends on row 7.
				String key = et_search.getText().toString().trim();
				for (int i = 0; i < contactList.size(); i++) {
					Friends friend = contactList.get(i);
					// When a name is present only the name is checked; username and easemob are
					// tried only for contacts without a name.
					if (!TextUtils.isEmpty(friend.name)) {
						if (friend.name.contains(key)) {
							listView.setSelection(i);
						}
					} else if (!TextUtils.isEmpty(friend.username) && friend.username.contains(key)) {
						listView.setSelection(i);
					} else {
						if ((friend.easemob).contains(key)) {
							listView.setSelection(i);

						}
					}

				}

			}
		});
		refreshView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						ArrayMap<String, Friends> users = QuameNiaApplication
								.getInstance().getContactList();
						// With more than two entries in the map the list is rebuilt from memory
						// and the spinner is stopped via handler; with two or fewer, getData
						// fetches from the server and its callback stops the spinner.
						if (users.size() > 2) {
							refresh();
							handler.sendEmptyMessage(0);
						} else
							getData();

					}
				});
	}

	/**
	 * Posts the request built by FriendsHelper.submit() to the server; only a 200 response leads
	 * to parsing and a list refresh.
	 */
	private void getData() {
		// 联网获取好友列表
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", FriendsHelper
				.submit().toString());

		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// The spinner is stopped on failure as well as on success, so the pull
						// gesture never stays stuck.
						refreshView.onRefreshComplete();
						Toast.makeText(getApplicationContext(), "网络异常..",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(final ResponseInfo<String> res) {
						refreshView.onRefreshComplete();
						int code = res.statusCode;
						if (code == 200) {
							// Parsing runs off the UI thread; refresh() then moves the list update
							// back to it. Any exception thrown while parsing ends the thread
							// without a refresh.
							new Thread() {
								@Override
								public void run() {
									try {
										FriendsHelper.parser(res.result,
												ConstactListActivity.this);
										refresh();
									} catch (Exception e) {
									}
								};
							}.start();

						}

					}
				});
	}

	/**
	 * Listens on the "chat_action" filter and reloads the list only when the "action" extra equals
	 * "new_friends".
	 */
	class FriendsBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("action");
			if (type.equals("new_friends"))
				refresh();
		}

	}

}
