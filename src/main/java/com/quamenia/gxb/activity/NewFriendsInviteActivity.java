/*
 * Lists stored invitation messages (friend requests and group applications), lets the user accept
 * pending ones, delete a row from its long-press menu, and open a sender's profile by tapping a
 * row. `initView` loads the list from `InviteMessgeDao`, zeroes the unread count on the
 * "new_friends" contact entry and broadcasts "chat_action" so listeners can refresh. Each row gets
 * its name and avatar from the application's contact map, then from the image cache, and otherwise
 * from a server lookup whose result is added to that cache. Accepting calls the chat SDK on a
 * worker thread, then marks the message AGREED on the UI thread, stores it and broadcasts again.
 */
package com.quamenia.gxb.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.Image;
import com.quamenia.bean.InviteMessage;
import com.quamenia.dao.InviteMessgeDao;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewFriendsInviteActivity extends BaseActivity {

	private ListView listView;
	private InviteMessgeDao dao;
	private ArrayList<InviteMessage> dataList;
	private NewFriendsAdapter adapter;
	private Context context;
	/**
	 * These hold the maps returned by the application singleton when the activity is built; the
	 * adapter reads both, and `UserInfoGet` adds fetched users to `imageMap` so later rows find
	 * them without a new request.
	 */
	private ArrayMap<String, Friends> map = QuameNiaApplication.getInstance().getContactList();
	private ArrayMap<String, Image> imageMap = QuameNiaApplication.getInstance().getImageList();

	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.context_delete_iten, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.delete) {
				// The long-pressed position indexes the adapter; the message is deleted from the
				// store by its sender and from the list, then the list redraws. Any exception is
				// only printed, and the superclass is still called.
				InviteMessage msg = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
				dao.deleteMessage(msg.from);
				dataList.remove(msg);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onContextItemSelected(item);
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_new_friends_invite);
	}

	@Override
	protected void initView() {
		context = this;
		listView = (ListView) findViewById(R.id.chat_list);
		dao = new InviteMessgeDao(this);
		dataList = dao.getMessagesList();
		adapter = new NewFriendsAdapter();
		listView.setAdapter(adapter);
		// This expects the contact map to hold a "new_friends" entry; its unread count is cleared
		// because the user is now viewing these invitations.
		QuameNiaApplication.getInstance().getContactList().get("new_friends").unReaderMsg = 0;
		Intent intent = new Intent("chat_action");
		intent.putExtra("action", "new_friends");
		intent.putExtra("from", "NewFriendsInviteActivity");
		sendBroadcast(intent);
		// Without this registration a long press would not open the delete menu built in
		// `onCreateContextMenu`.
		registerForContextMenu(listView);
	}

	@Override
	protected void dataInit() {

	}

	@Override
	protected void registerListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// `getItemId` returns the position, so the id can index `dataList` directly.
				InviteMessage msg = dataList.get((int) id);
				// A sender already in the contact map opens the profile at once; a sender with no
				// group id is first fetched from the server by `GetUserInfoAsync`.
				if (map.containsKey(msg.from)) {
					Friends friends = map.get(msg.from);
					Intent intent = new Intent(NewFriendsInviteActivity.this, FriendsMsgActivity.class);
					intent.putExtra("friends", friends);
					startActivity(intent);
				} else {
					if (!TextUtils.isEmpty(msg.groupId)) {
					} else {
						GetUserInfoAsync task = new GetUserInfoAsync();
						task.execute(UserHelper.submit("getUserInfo", msg.from));
					}
				}

			}
		});
	}

	/**
	 * Shows the loading dialog, posts the request off the UI thread and then opens
	 * `FriendsMsgActivity` with the parsed `Friends`. An empty response shows a network-error
	 * toast, and a parse failure is only printed.
	 */
	class GetUserInfoAsync extends AsyncTask<JSONObject, Void, String> {
		@Override
		protected void onPreExecute() {
			showDialog();
			loadingDialog.setMessage("正在获取好友信息");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			dismiss();
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			} else {
				try {
					Friends friends = FriendsHelper.friendsParser(result);
					Intent intent = new Intent(NewFriendsInviteActivity.this, FriendsMsgActivity.class);
					intent.putExtra("friends", friends);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}

	}

	public class NewFriendsAdapter extends BaseAdapter {

		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		public InviteMessage getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.new_friends_adapter, null);
				holder.header = (ImageView) convertView.findViewById(R.id.iv_header);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.reason = (TextView) convertView.findViewById(R.id.reason);
				holder.button = (Button) convertView.findViewById(R.id.button);
				holder.background = holder.button.getBackground();

				// Special phones size the avatar to 100/720 of the screen width, so a
				// 1080-pixel-wide screen gives a 150-pixel square; other phones use the size of
				// the `chat_head` drawable as measured by `Tools`.
				if (Tools.isSpecialPhone(context)) {
					ViewGroup.LayoutParams params = holder.header.getLayoutParams();
					params.width = getResources().getDisplayMetrics().widthPixels * 100 / 720;
					params.height = getResources().getDisplayMetrics().widthPixels * 100 / 720;
					holder.header.setLayoutParams(params);
				} else {
					ViewGroup.LayoutParams params = holder.header.getLayoutParams();
					params.width = Tools.getWidth(R.drawable.chat_head, context);
					params.height = Tools.getHeight(R.drawable.chat_head, context);
					holder.header.setLayoutParams(params);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final InviteMessage msg = dataList.get(position);
			String username = msg.from;
			// A row bound to another user no longer waits for the lookup it started.
			if (!username.equals(holder.header.getTag())) {
				holder.header.setTag(null);
			}
			// The raw sender id is shown first and is replaced below when a contact or cached
			// image supplies a name.
			holder.name.setText(username);
			if (map.containsKey(username)) {
				Friends friends = map.get(username);
				holder.name.setText(Tools.getDisplayName(friends));
				String path = friends.photo;
				if (!TextUtils.isEmpty(path)) {
					PicassoUtils.getInstance(context).load(path).placeholder(R.drawable.contact_head)
							.into(holder.header);
				} else {
					PicassoUtils.getInstance(context).load(R.drawable.contact_head).placeholder(R.drawable.contact_head)
							.into(holder.header);
				}
			} else if (imageMap.containsKey(username)) {
				Image image = imageMap.get(username);
				if (!TextUtils.isEmpty(image.path)) {
					PicassoUtils.getInstance(context).load(image.path).placeholder(R.drawable.chat_head)
							.into(holder.header);
				}
				holder.name.setText(image.user_name);
			} else {
				PicassoUtils.getInstance(context).load(R.drawable.contact_head).placeholder(R.drawable.contact_head)
						.into(holder.header);
				// A row still waiting for this user's lookup starts no other.
				if (holder.header.getTag() == null) {
					// The constructor tags the header with this username, and that tag is what
					// makes the check above skip a second lookup while this one is pending.
					UserInfoGet task = new UserInfoGet(holder.name, holder.header, username);
					task.execute(UserHelper.submit("getUserPhoto", username));
				}
			}
			// The default label, state, look and click are set before the status branches so that a
			// recycled row does not keep those of its previous item.
			holder.button.setText("请求添加你为好友");
			holder.button.setEnabled(true);
			holder.button.setBackgroundDrawable(holder.background);
			holder.button.setOnClickListener(null);

			// An agreed-by-the-other-side row broadcasts "chat_action" each time it is drawn, not
			// just once.
			if (msg.status == InviteMessage.InviteMesageStatus.BEAGREED) {
				holder.button.setText("已同意");
				holder.reason.setText("已同意你的好友请求");
				Intent intent = new Intent("chat_action");
				intent.putExtra("action", "new_friends");
				intent.putExtra("from", "newFriendsInviteActivity");
				sendBroadcast(intent);
			} else if (msg.status == InviteMessage.InviteMesageStatus.BEINVITEED
					|| msg.status == InviteMessage.InviteMesageStatus.BEAPPLYED) {
				holder.button.setText("同意");
				// Friend invitations show the message's reason or a default request text; group
				// applications show the group name only when no reason is stored.
				if (msg.status == InviteMessage.InviteMesageStatus.BEINVITEED) {
					if (msg.reason == null) {
						holder.reason.setText("请求加你为好友");
					} else {
						holder.reason.setText(msg.reason + "");
					}
				} else {
					if (TextUtils.isEmpty(msg.reason)) {
						holder.reason.setText("申请加入群：" + msg.groupName);
					}
				}
				// The click listener captures this row's message, so a recycled row gets a new
				// listener bound to its current item.
				holder.button.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Button button = (Button) v;
						acceptInvitation(button, msg);
					}
				});
			} else if (msg.status == InviteMessage.InviteMesageStatus.AGREED) {
				holder.button.setText("已同意");
				holder.button.setEnabled(false);
			} else if (msg.status == InviteMessage.InviteMesageStatus.REFUSED) {
				holder.button.setText("已拒绝");
				holder.button.setBackgroundDrawable(null);
				holder.button.setEnabled(false);
			}
			return convertView;
		}

		/**
		 * A null group id means a friend invitation, and any other value means a request to join
		 * that group, which is approved for the sender. The SDK call runs on a new thread, and the
		 * view and database updates are posted back to the UI thread because views may only be
		 * changed there.
		 */
		private void acceptInvitation(final Button button, final InviteMessage msg) {
			new Thread(new Runnable() {
				public void run() {
					try {
						if (msg.groupId == null) {
							EMChatManager.getInstance().acceptInvitation(msg.from);
						} else {
							EMGroupManager.getInstance().acceptApplication(msg.from, msg.groupId);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								button.setText("已同意");
								msg.status = InviteMessage.InviteMesageStatus.AGREED;
								ContentValues values = new ContentValues();
								// The status is stored by its enum ordinal, so reordering
								// `InviteMesageStatus` would change how stored rows read back.
								values.put("status", msg.status.ordinal());
								dao.updateMessage(msg.id, values);
								button.setEnabled(false);
								Intent intent = new Intent("chat_action");
								intent.putExtra("action", "new_friends");
								intent.putExtra("from", "newFriendsInviteActivity");
								sendBroadcast(intent);
							}
						});
					} catch (final Exception e) {
						// On failure the message keeps its old status and the button stays
						// enabled, so the user can try again.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context, "同意失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();
		}

		/**
		 * `background` keeps the button's original drawable so a recycled row can restore it after
		 * a REFUSED row has cleared it.
		 */
		class ViewHolder {
			ImageView header;
			TextView name;
			TextView reason;
			Button button;
			Drawable background;
		}

		/**
		 * Fetches the photo and display name for a sender found in neither map, and writes the
		 * result into the given row views only if the header is still tagged with the same user.
		 */
		class UserInfoGet extends AsyncTask<JSONObject, Void, String> {
			private TextView textView;
			private ImageView imageView;
			private String easemob;

			public UserInfoGet(TextView textView, ImageView imageView, String easemob) {
				this.textView = textView;
				this.imageView = imageView;
				this.easemob = easemob;
				imageView.setTag(easemob);
			}

			@Override
			protected String doInBackground(JSONObject... params) {
				return Tools.doHttpPost(params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				// Only a row still waiting for this user takes the result; untagged, a later draw of
				// it may look the user up again.
				if (!easemob.equals(imageView.getTag())) {
					return;
				}
				imageView.setTag(null);
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
					// A failed request falls back to the default head image so the row does not
					// keep the placeholder set earlier.
					PicassoUtils.getInstance(context).load(R.drawable.chat_head).placeholder(R.drawable.chat_head)
							.into(imageView);
				} else {
					LogUtils.logV(result);
					try {
						Image image = Tools.getImage(result);
						if (!TextUtils.isEmpty(image.path)) {
							PicassoUtils.getInstance(context).load(image.path).placeholder(R.drawable.chat_head)
									.into(imageView);
						} else {
							PicassoUtils.getInstance(context).load(R.drawable.chat_head).placeholder(R.drawable.chat_head)
									.into(imageView);
						}
						// Caching the parsed image lets later rows for this user take the
						// `imageMap` branch in `getView`.
						textView.setText(image.user_name);
						// 缓存到内存中
						imageMap.put(easemob, image);
					} catch (Exception e) {
						// An exception whose message is "0" is only printed; any other parse
						// failure also shows a network-error toast.
						if (!"0".equals(e.getMessage())) {
							Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
						}
						e.printStackTrace();
					}
					super.onPostExecute(result);
				}
			}

		}
	}

}
