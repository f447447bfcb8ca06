/*
 * Shows and sends the messages of one SDK conversation with userId. refresh is the single path
 * that redraws: it reloads every message of the conversation and scrolls to the end. It runs on
 * start, after each send (at once and again when the SDK reports the outcome), on any SDK event,
 * and on the two broadcasts. Every message goes out through sendMessage, which sets the receiver
 * and the goods tag, whether it is typed text from send or a location returned by
 * LocationMessageActivity.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.SmileUtils;
import com.quamenia.utils.Tools;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;

/**
 * One-to-one chat with the user "userId" (extra chatType 1, the only kind). Opened about a goods
 * item (extras goods_id and url) it shows the goods' picture and tags what is sent with goods_id.
 * Only one chat screen stays open.
 */
public class ChattingActivity extends BaseActivity {

	/**
	 * Request code for the location picker, matched in onActivityResult.
	 */
	private static final int REQUEST_LOCATION = 1;

	private String userId;
	private String goodsId;
	private ListView listView;
	private EditText et_content;
	private ArrayList<EMMessage> messages = new ArrayList<EMMessage>();
	private MessageAdapter adapter;

	/**
	 * Posted to the UI thread because the SDK can call back from another thread, and the adapter
	 * and list may only be changed on the UI thread.
	 */
	private EMEventListener eventListener = new EMEventListener() {
		@Override
		public void onEvent(EMNotifierEvent event) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	};

	/** "chat_action" and "msg_adapter_refresh": the conversation was cleared in its settings. */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_chatting);
	}

	@Override
	protected void setAfterContentView() {
		userId = getIntent().getStringExtra("userId");
		goodsId = getIntent().getStringExtra("goods_id");
	}

	@Override
	protected void initView() {
		// Finishes every other chat screen in the app's activity stack, leaving only this one.
		for (int i = 0; i < ActivityManager.getInstance().activityStack.size(); i++) {
			Activity activity = ActivityManager.getInstance().activityStack.get(i);
			if (activity != this && activity instanceof ChattingActivity) {
				activity.finish();
			}
		}
		TextView title = (TextView) findViewById(R.id.navigation_title_bar);
		// The title falls back from the contact's display name, to the user_name in the image
		// list, to the raw userId.
		if (QuameNiaApplication.getInstance().getContactList().containsKey(userId)) {
			title.setText(Tools.getDisplayName(QuameNiaApplication.getInstance().getContactList().get(userId)));
		} else if (QuameNiaApplication.getInstance().getImageList().containsKey(userId)) {
			title.setText(QuameNiaApplication.getInstance().getImageList().get(userId).user_name);
		} else {
			title.setText(userId);
		}
		String url = getIntent().getStringExtra("url");
		ImageView goodsImage = (ImageView) findViewById(R.id.goods_image);
		// The goods picture is shown only when a url came with the intent.
		if (!TextUtils.isEmpty(url)) {
			goodsImage.setVisibility(View.VISIBLE);
			PicassoUtils.getInstance(this).load(url).placeholder(R.drawable.goods_pic_loading).into(goodsImage);
		}
		listView = (ListView) findViewById(R.id.listView);
		et_content = (EditText) findViewById(R.id.content);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void registerListener() {
		EMChatManager.getInstance().registerEventListener(eventListener);
		IntentFilter filter = new IntentFilter("chat_action");
		filter.addAction("msg_adapter_refresh");
		registerReceiver(refreshReceiver, filter);
	}

	@Override
	protected void dataInit() {
		refresh();
	}

	/**
	 * Needs listView and adapter from initView. Resetting the unread count here means an open chat
	 * leaves no badge for messages it displays. For example, five messages become five rows and
	 * selection 4, the last one.
	 */
	private void refresh() {
		EMConversation conversation = EMChatManager.getInstance().getConversation(userId);
		conversation.resetUnreadMsgCount();
		messages.clear();
		messages.addAll(conversation.getAllMessages());
		adapter.notifyDataSetChanged();
		listView.setSelection(messages.size() - 1);
	}

	public void send(View view) {
		String content = et_content.getText().toString();
		// Blank or whitespace-only input is ignored, but non-blank text is sent untrimmed.
		if (TextUtils.isEmpty(content.trim())) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		sendMessage(message);
		et_content.setText("");
	}

	private void sendMessage(EMMessage message) {
		// Every outgoing message goes to userId, and goods_id is attached only when the chat was
		// opened about a goods item.
		message.setReceipt(userId);
		if (!TextUtils.isEmpty(goodsId)) {
			message.setAttribute("goods_id", goodsId);
		}
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void onError(int code, String msg) {
				// A failed send refreshes the list the same way as a successful one.
				onSuccess();
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// Refreshes at once so the new message shows before the SDK answers.
		refresh();
	}

	/** Opens the map to pick a location to send. */
	public void location(View view) {
		startActivityForResult(new Intent(this, LocationMessageActivity.class), REQUEST_LOCATION);
	}

	public void setting(View view) {
		Intent intent = new Intent(this, SingleSettingActivity.class);
		// The settings screen takes the chat partner's id as "easemob".
		intent.putExtra("easemob", userId);
		startActivity(intent);
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns its choice as address, lat and lng extras; a missing coordinate reads
		// as 0.
		if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.LOCATION);
			message.addBody(new LocationMessageBody(data.getStringExtra("address"),
					data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)));
			sendMessage(message);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations from registerListener, so neither the SDK nor the system keeps
		// calling back into a destroyed screen.
		EMChatManager.getInstance().unregisterEventListener(eventListener);
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled; each holds only a text view that is reset for every position.
				convertView = LayoutInflater.from(ChattingActivity.this).inflate(R.layout.text_item, parent, false);
			}
			EMMessage message = messages.get(position);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			CharSequence digest = Tools.getMessageDigest(message, ChattingActivity.this);
			// A location message's digest has its address appended, taken from the cast location
			// body.
			if (message.getType() == EMMessage.Type.LOCATION) {
				digest = digest + ((LocationMessageBody) message.getBody()).getAddress();
			}
			text.setText(SmileUtils.getSmiledText(ChattingActivity.this, digest));
			// what I sent on the right, what I received on the left
			text.setGravity(message.direct == EMMessage.Direct.SEND ? Gravity.RIGHT : Gravity.LEFT);
			return convertView;
		}
	}
}
