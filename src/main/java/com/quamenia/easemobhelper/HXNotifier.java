/*
 * Turns incoming chat messages into one status-bar notification plus a vibration and a sound, each
 * gated by EMChatManager's chat options. init must run first to set the context and, on Android O
 * and later, the channel. A provider must be set before the first message, since sendNotification
 * asks it for every text, icon and intent. fromUsers and notificationNum accumulate across
 * messages so the text can say how many users sent how many messages.
 */
package com.quamenia.easemobhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;

import java.util.HashSet;

/**
 * 新消息通知：状态栏通知、振动和提示音，按聊天设置（通知、声音、振动）进行
 */
public class HXNotifier {

	/**
	 * One fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFY_ID = 341;
	private static final String CHANNEL_ID = "chat_message";

	protected Context appContext;
	protected NotificationManager notificationManager;
	protected HXNotificationInfoProvider notificationInfoProvider;
	// 自上次应用在前台以来发来消息的用户和消息数
	protected HashSet<String> fromUsers = new HashSet<String>();
	protected int notificationNum = 0;

	public void init(Context context) {
		appContext = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 声音和振动由viberateAndPlayTone按设置给出
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public void setNotificationInfoProvider(HXNotificationInfoProvider provider) {
		notificationInfoProvider = provider;
	}

	/**
	 * Synchronized because it updates the shared counters; silent messages skip both the
	 * notification and the tone. It always passes false, so along this path the counters only
	 * grow.
	 */
	public synchronized void onNewMsg(EMMessage message) {
		if (EMChatManager.getInstance().isSlientMessage(message)) {
			return;
		}
		sendNotification(message, false);
		viberateAndPlayTone(message);
	}

	/**
	 * 应用在后台时发状态栏通知；在前台时不发，计数重新开始
	 */
	protected void sendNotification(EMMessage message, boolean isForeground) {
		if (!EMChatManager.getInstance().getChatOptions().getNotificationEnable()) {
			return;
		}
		if (isForeground) {
			fromUsers.clear();
			notificationNum = 0;
			return;
		}
		// A set, so three messages from two users give fromUsers size 2 and notificationNum 3 for
		// getLatestText.
		fromUsers.add(message.getFrom());
		notificationNum++;
		String title = notificationInfoProvider.getTitle(message);
		if (title == null) {
			title = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
		}
		int icon = notificationInfoProvider.getSmallIcon(message);
		// Request code NOTIFY_ID with FLAG_UPDATE_CURRENT keeps a single pending intent, whose
		// extras are replaced by the latest message's launch intent. NEW_TASK lets it start from
		// outside an activity.
		PendingIntent intent = PendingIntent.getActivity(appContext, NOTIFY_ID,
				notificationInfoProvider.getLaunchIntent(message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// From Android O a notification must name a channel to be shown, so the channel
		// constructor is used there and the old one below.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(appContext, CHANNEL_ID) : new Notification.Builder(appContext);
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setTicker(notificationInfoProvider.getDisplayedText(message))
				.setContentText(notificationInfoProvider.getLatestText(message, fromUsers.size(), notificationNum))
				.setWhen(message.getMsgTime())
				.setContentIntent(intent)
				.setAutoCancel(true);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * 按设置振动和播放提示音
	 */
	public void viberateAndPlayTone(EMMessage message) {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		if (!options.getNotificationEnable()) {
			return;
		}
		// The vibration pattern is no delay, 180 ms on, 80 ms off, 120 ms on, and -1 plays it once
		// without repeating.
		if (options.getNoticedByVibrate()) {
			((Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 180, 80, 120 }, -1);
		}
		if (options.getNoticedBySound()) {
			Ringtone ringtone = RingtoneManager.getRingtone(appContext,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// getRingtone can return null, for example when no default notification sound is
			// available.
			if (ringtone != null) {
				ringtone.play();
			}
		}
	}

	/**
	 * 通知栏显示的内容
	 */
	public interface HXNotificationInfoProvider {
		/** 通知栏的提示文字 */
		String getDisplayedText(EMMessage message);

		/** 通知栏的内容：fromUsersNum个用户发来messageNum条消息 */
		String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

		/** 标题，null为应用名 */
		String getTitle(EMMessage message);

		/** 小图标，0为系统的聊天图标 */
		int getSmallIcon(EMMessage message);

		/** 点击通知打开的界面 */
		Intent getLaunchIntent(EMMessage message);
	}
}
