/*
 * Extends the chat SDK helper with a notification text provider, a message event listener and a
 * contact listener. New messages that arrive while the app is in the background go to the
 * notifier. Friend invitations are stored in the invite table and counted on the new_friends
 * contact entry. Newly added friends are fetched from the server on a worker thread. Both contact
 * paths end by broadcasting a chat_action intent with action new_friends. The custom notifier
 * drops silent messages and chats on the disabled list before posting.
 */
package com.quamenia.easemobhelper;

import android.content.Intent;

import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.InviteMessage;
import com.quamenia.dao.InviteMessgeDao;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.gxb.activity.QuameniaActivity;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.Tools;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;

import java.util.List;

/**
 * 环信SDKHelper
 * 
 */
public class DemoHXSDKHelper extends HXSDKHelper {

	private static final String TAG = "DemoHXSDKHelper";

	protected EMEventListener eventListener = null;

	/**
	 * 设置通知栏提示内容并注册消息监听
	 */
	@Override
	protected void initHXOptions() {
		// The base call has to run first, because it creates the notifier that getNotifier()
		// returns on the next line.
		super.initHXOptions();

		getNotifier().setNotificationInfoProvider(getNotificationListener());


		// 设置监听事件
		initEventListener();
	}
	protected void initEventListener() {
		eventListener = new EMEventListener() {
			@Override
			public void onEvent(EMNotifierEvent event) {
				switch (event.getEvent()) {
				case EventNewMessage:
					// 应用在后台，不需要刷新UI,通知栏提示新消息
					EMMessage message = (EMMessage) event.getData();
					// Only background arrival triggers a notification; messages that arrive in the
					// foreground get nothing from this listener.
					if(Tools.isBackground(appContext)){
						LogUtils.logV("DemoHXSDKHelper app运行于后台，通知。。。");
						// This goes through the static singleton, which the base constructor
						// points at the most recently built helper.
						HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
					}
					break;
				case EventOfflineMessage:
					
					break;
				default:
					break;
				}

			}
		};
		EMChatManager.getInstance().registerEventListener(eventListener);

		// 收到的好友邀请存入InviteMessgeDao，由NewFriendsInviteActivity显示；新加的好友放入好友列表
		EMContactManager.getInstance().setContactListener(new EMContactListener() {
			@Override
			public void onContactInvited(String username, String reason) {
				InviteMessage msg = new InviteMessage();
				msg.from = username;
				msg.reason = reason;
				msg.status = InviteMessage.InviteMesageStatus.BEINVITEED;
				InviteMessgeDao dao = new InviteMessgeDao(appContext);
				// Any earlier invite from the same username is deleted before the new one is
				// saved.
				dao.deleteMessage(username);
				dao.saveMessage(msg);
				// If the contact list has a new_friends entry, its unReaderMsg counter is raised
				// by one per invite; without that entry the count is skipped, but the broadcast is
				// still sent.
				Friends newFriends = QuameNiaApplication.getInstance().getContactList().get("new_friends");
				if (newFriends != null) {
					newFriends.unReaderMsg++;
				}
				Intent intent = new Intent("chat_action");
				intent.putExtra("action", "new_friends");
				appContext.sendBroadcast(intent);
			}

			// 新加的好友（同意对方的邀请或对方同意了邀请）取回资料放入好友列表，通讯录收到广播后刷新
			@Override
			public void onContactAdded(final List<String> usernames) {
				// The HTTP requests run synchronously inside run(), so they are moved to a new
				// thread to let the callback return at once.
				new Thread() {
					public void run() {
						for (String username : usernames) {
							// Each username is requested and parsed on its own; a failure is
							// printed and the loop continues, and the broadcast below is sent even
							// if every request failed.
							try {
								FriendsHelper.addFriendsPaser(Tools.doHttpPost(UserHelper.submit(FriendsHelper.TransCode.ADD_FRIENDS, username)));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Intent intent = new Intent("chat_action");
						intent.putExtra("action", "new_friends");
						appContext.sendBroadcast(intent);
					}
				}.start();
			}
		});

	}



	/**
	 * 自定义通知栏提示内容
	 * 
	 */
	@Override
	protected HXNotifier.HXNotificationInfoProvider getNotificationListener() {

		return new HXNotifier.HXNotificationInfoProvider() {

			@Override
			public String getTitle(EMMessage message) {
				return null;
			}

			@Override
			public int getSmallIcon(EMMessage message) {
				return 0;
			}

			@Override
			public String getDisplayedText(EMMessage message) {
				String ticker = Tools.getMessageDigest(message, appContext);
				if (message.getType() == EMMessage.Type.TXT) {
					// Bracketed tokens of two or three characters are replaced by the emoticon
					// label, so a digest like "ok[ab]" from user u is shown as "u: ok" followed by
					// that label.
					ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
				}
				return message.getFrom()+": " + ticker;
			}

			@Override
			public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
				// The count of senders and the count of messages are spliced into the text, for
				// example 2 senders and 5 messages.
				return fromUsersNum + "个好友，发来了" + messageNum + "条消息";
			}

			@Override
			public Intent getLaunchIntent(EMMessage message) {
				// 设置点击通知栏跳转事件
				return new Intent(appContext, QuameniaActivity.class);
			}
		};
	}

	/**
	 * 结束通话
	 */
	void endCall(){
		try {
			EMChatManager.getInstance().endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public HXNotifier createNotifier() {
		return new HXNotifier(){
			@Override
			public synchronized void onNewMsg(final EMMessage message) {
				// Messages the chat manager reports as silent end here, with no notification,
				// vibration or tone.
				if (EMChatManager.getInstance().isSlientMessage(message)) {
					return;
				}

				String chatUsename = null;
				List<String> notNotifyIds = null;
				// 单聊取发送者，否则取接收方
				if (message.getChatType() == EMMessage.ChatType.Chat) {
					// A single chat is matched against the disabled list by its sender; every
					// other chat type is matched by getTo().
					chatUsename=message.getFrom();
					notNotifyIds = getDisableUsersList();
					LogUtils.logV(""+notNotifyIds);
				} else {
					chatUsename=message.getTo();
					notNotifyIds = getDisableUsersList();
					LogUtils.logV(""+notNotifyIds);
				}

				LogUtils.logV(""+getDisableUsersList());
				boolean muted=false;

				// This is a linear scan; an exact string match with the chat name mutes the
				// message.
				for (int i = 0; i < notNotifyIds.size(); i++) {
					if (notNotifyIds.get(i).equals(chatUsename)) {
						muted=true;
						break;
					}
				}

				if (notNotifyIds != null && muted) {
					return;
				}

				// 判断app是否在后台
				if (Tools.isBackground(appContext)) {
					LogUtils.logV("app is running in backgroud");
					// The second argument is false when the app is in the background and true when
					// it is in the foreground.
					sendNotification(message, false);
				} else {
					sendNotification(message, true);
					LogUtils.logV("app is running in foreground");
				}
				// Vibration and tone follow both branches, but only for messages that were not
				// muted.
				viberateAndPlayTone(message);
			}
		};
	}

}
