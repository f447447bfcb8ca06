/*
 * Lists chat conversations, one row per EMConversation, with avatar, display name, unread badge,
 * time and a one-line preview of the last message. The name and avatar are resolved in a fixed
 * order: the literal "admin" user, then the contact map, then the imageMap cache, and otherwise a
 * background UserInfoGet request. That request parses the reply, updates the row and stores the
 * Image in imageMap, so later binds for the same user take the cached branch. Rows are recycled
 * through ViewHolder, and the avatar's tag carries the bound username so a late reply can tell
 * whether its row has moved on.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.Image;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.SmileUtils;
import com.quamenia.utils.Tools;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ChatAllHistoryAdapter extends BaseAdapter {
	/**
	 * Contacts keyed by conversation user name, taken from the application once when the adapter
	 * is built and read on every bind.
	 */
	private ArrayMap<String , Friends> map = QuameNiaApplication.getInstance().getContactList();
	/**
	 * Cache of looked-up user info keyed by user name; UserInfoGet adds entries here after a
	 * successful parse.
	 */
	private ArrayMap<String , Image> imageMap = QuameNiaApplication.getInstance().getImageList();
	private Context context;
	private ArrayList<EMConversation> conversationList;
	private LayoutInflater inflater;

	public ChatAllHistoryAdapter(Context context, ArrayList<EMConversation> conversationList){
		this.context = context;
		this.conversationList = conversationList;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return conversationList == null ? 0 : conversationList.size();
	}

	@Override
	public EMConversation getItem(int position) {
		return conversationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			// Inflated with no parent, and the holder is built only for new rows, so the avatar
			// sizing below runs once per row view.
			convertView = inflater.inflate(R.layout.row_chat_history, null);
			holder.iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
			holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_number = (TextView) convertView.findViewById(R.id.number);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			// On special phones the avatar is scaled to screen width, 100 px per 720 px; a 1080 px
			// wide screen gives a 150 px square.
			if(Tools.isSpecialPhone(context)){
				ViewGroup.LayoutParams params = holder.iv_header.getLayoutParams();
				params.width = context.getResources().getDisplayMetrics().widthPixels * 100 / 720;
				params.height = context.getResources().getDisplayMetrics().widthPixels * 100 / 720;
				holder.iv_header.setLayoutParams(params);
			}else{
				ViewGroup.LayoutParams params = holder.iv_header.getLayoutParams();
				// Otherwise the avatar takes the size Tools reports for the chat_head drawable.
				params.width = Tools.getWidth(R.drawable.chat_head, context);
				params.height = Tools.getHeight(R.drawable.chat_head, context);
				holder.iv_header.setLayoutParams(params);
			}
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		EMConversation conversation = conversationList.get(position);
		String username = conversation.getUserName();
		// Tagged on every bind, so a late lookup for the row's previous user is recognised.
		holder.iv_header.setTag(username);
		// Order matters: an unknown user falls through to the network branch only after both maps
		// miss.
		if (username.equals("admin")){
			PicassoUtils.getInstance(context).load(R.drawable.ic_launcher).placeholder(R.drawable.chat_head).into(holder.iv_header);
			holder.tv_name.setText("代忙");
		}else if(map.containsKey(username)){
			Friends friends = map.get(username);
			if(!TextUtils.isEmpty(friends.photo)){
				PicassoUtils.getInstance(context).load(friends.photo).placeholder(R.drawable.chat_head).into(holder.iv_header);
			}else{
				PicassoUtils.getInstance(context).load(R.drawable.chat_head).placeholder(R.drawable.chat_head).into(holder.iv_header);
			}
			holder.tv_name.setText(Tools.getDisplayName(friends));
		}else if(imageMap.containsKey(username)){
			Image image = imageMap.get(username);
			if (!TextUtils.isEmpty(image.path)) {
				PicassoUtils.getInstance(context).load(image.path).placeholder(R.drawable.chat_head).into(holder.iv_header);
			}else{
				PicassoUtils.getInstance(context).load(R.drawable.chat_head).placeholder(R.drawable.chat_head).into(holder.iv_header);
			}
			holder.tv_name.setText(image.user_name);
		}else{
			// The raw user name stays visible until the task replies, and each bind that reaches
			// this branch starts its own request.
			holder.tv_name.setText(username);
			UserInfoGet task = new UserInfoGet(holder.tv_name, holder.iv_header, username);
			task.execute(UserHelper.submit("getUserPhoto", username));
		}
		//显示未读消息数量
		if(conversation.getUnreadMsgCount() > 0){
			// The badge shows only for a positive count; GONE hides it and frees its space on
			// recycled rows.
			holder.tv_number.setText(String.valueOf(conversation.getUnreadMsgCount()));
			holder.tv_number.setVisibility(View.VISIBLE);
		}else{
			holder.tv_number.setVisibility(View.GONE);
		}
		// Time and preview are written only when the conversation has at least one message.
		if (conversation.getMsgCount() != 0) {
			// 把最后一条消息的内容作为item的message内容
			EMMessage lastMessage = conversation.getLastMessage();
			// The last message time is in milliseconds and is formatted by the chat SDK's
			// DateUtils.
			holder.tv_time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
			holder.tv_msg.setText(SmileUtils.getSmiledText(context,
					getMessageDigest(lastMessage, context)));
		}
		return convertView;
	}
	/**
	 * Builds the preview from string resources by message type. A received location returns early
	 * with the sender's id formatted in, a sent location gets only a prefix, and an image appends
	 * its file name. Text returns its body, prefixed with the voice_call string when flagged. Any
	 * other type logs to stderr and yields an empty string.
	 */
	private String getMessageDigest(EMMessage message, Context context){
		String digest = "";
		switch (message.getType()) {
		case LOCATION: // 位置消息
			if (message.direct == EMMessage.Direct.RECEIVE) {
				digest = getStrng(context, R.string.location_recv);
				// location_recv is used as a format string, and message.getFrom() fills its
				// placeholder.
				digest = String.format(digest, message.getFrom());
				return digest;
			} else {
				digest = getStrng(context, R.string.location_prefix);
			}
			break;
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			digest = getStrng(context, R.string.picture) + imageBody.getFileName();
			break;
		case VOICE:// 语音消息
			digest = getStrng(context, R.string.voice);
			break;
		case VIDEO: // 视频消息
			digest = getStrng(context, R.string.video);
			break;
		case TXT: // 文本消息
			// A missing is_voice_call attribute defaults to false, so plain text messages show
			// their body unchanged.
			if (!message.getBooleanAttribute("is_voice_call", false)){
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = txtBody.getMessage();
			}else{
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = getStrng(context, R.string.voice_call)+txtBody.getMessage();
			}
			break;
		case FILE: // 普通文件消息
			digest = getStrng(context, R.string.file);
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}

	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}
	class ViewHolder{
		ImageView iv_header;
		TextView tv_msg;
		TextView tv_name;
		TextView tv_number;
		TextView tv_time;
	}
	/**
	 * Runs the user lookup: doInBackground posts the JSON built by UserHelper, and onPostExecute
	 * applies the reply on the UI thread.
	 */
	class UserInfoGet extends AsyncTask<JSONObject , Void, String> {
		private TextView textView;
		private ImageView imageView;
		private String easemob;

		public UserInfoGet(TextView textView, ImageView imageView, String easemob) {
			this.textView = textView;
			this.imageView = imageView;
			this.easemob = easemob;
			// Tags the avatar again, so the check in onPostExecute compares against the user this
			// task was created for.
			imageView.setTag(easemob);
		}

		@Override
		protected String doInBackground(JSONObject... params) {

			// Only the first JSON argument is sent.
			return Tools.doHttpPost(params[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// An empty reply for a row still showing this user resets the avatar to the default
			// head.
			if ((TextUtils.isEmpty(result)) && (imageView.getTag().equals(easemob))) {
				PicassoUtils.getInstance(context).load(R.drawable.chat_head).placeholder(R.drawable.chat_head).into(imageView);
			}else{
				LogUtils.logV(result);
				try {
					// Parse failures go to the catch below.
					Image image = Tools.getImage(result);
					// Every avatar load and the name check the tag, because the row may now belong
					// to another conversation.
					if (!TextUtils.isEmpty(image.path) && imageView.getTag().equals(easemob)) {
						PicassoUtils.getInstance(context).load(image.path).placeholder(R.drawable.chat_head).into(imageView);
					}else if (imageView.getTag().equals(easemob)){
						PicassoUtils.getInstance(context).load(R.drawable.chat_head).placeholder(R.drawable.chat_head).into(imageView);
					}
					if (imageView.getTag().equals(easemob)) {
						textView.setText(image.user_name);
					}
					// The result is cached even if the row now shows someone else, so the next
					// bind of this user skips the network.
					imageMap.put(easemob, image);
				} catch (Exception e) {
					// An exception whose message is "0" is only logged; any other shows a long
					// toast.
					if (!"0".equals(e.getMessage())){
						Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
					}
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
}
