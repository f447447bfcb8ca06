/*
 * Keeps one SDK helper for the whole process. The constructor stores each new instance as the one
 * getInstance returns. onInit initializes the chat SDK once, and only in the process whose name
 * matches the app package. Initialization copies user settings into the chat options, loads the
 * notification-disabled users for the current account from DisableDao, and creates the notifier
 * through createNotifier. Subclasses customize the notifier and its text by overriding
 * initHXOptions, createNotifier and getNotificationListener.
 */
package com.quamenia.easemobhelper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quamenia.dao.DisableDao;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 环信的HelperSDk
 */
public abstract class HXSDKHelper {
	private static final String TAG = "HXSDKHelper";
	/**
	 * This is null until a helper is constructed; after that the last one constructed wins.
	 */
	private static HXSDKHelper me = null;
	protected Context appContext = null;
	public boolean sdkInited = false;// sdk是否已经初始化

	private DisableDao dao;

	protected HXNotifier notifier = null;

	public HXSDKHelper() {
		me = this;
	}
	private ArrayList<String> disableUsers;
	/**
	 * The method is synchronized, and sdkInited is checked first, so repeated or concurrent calls
	 * initialize only once.
	 */
	public synchronized boolean onInit(Context context) {
		if (sdkInited) {
			return true;
		}

		// 获取appContext
		appContext = context;
		// 锁屏黑名单联系人
		dao = new DisableDao(context);

		// Other app processes, such as a service process, also run this code; only the process
		// named after the package goes on. A null name, when no process matches, also returns
		// false.
		int pid = android.os.Process.myPid();
		String processAppName = getAppName(pid);
		LogUtils.logV("process app name : " + processAppName);


		// 若是service进程
		if (processAppName == null ||  !processAppName.equalsIgnoreCase(appContext.getPackageName())) {
			// 则此application::onCreate 是被service 调用的，直接返回
			LogUtils.logV("enter the service process!");

			return false;
		}

		// sdk初始化
		EMChat.getInstance().init(context);

		// 初始化选项
		initHXOptions();

		// The flag is set only after init and the options finish; if they throw, it stays false
		// and a later call tries again.
		sdkInited = true;

		LogUtils.logV("huxinInit success");

		return true;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	protected void initHXOptions() {
		LogUtils.logV("init HuanXin Options");
		
		// init options
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setAcceptInvitationAlways(PreferenceUtils.getInstance().getSettingAddFriends());
		options.setNoticeBySound(PreferenceUtils.getInstance().getSettingMsgSound());
		options.setNoticedByVibrate(PreferenceUtils.getInstance().getSettingMsgVibrate());
		options.setUseSpeaker(PreferenceUtils.getInstance().getSettingMsgSpeaker());
		options.setNotificationEnable(PreferenceUtils.getInstance().getSettingMsgNotification());// 设置消息通知是否开启
		options.setUseRoster(true);
		options.setRequireAck(true);
		// At most one history message is loaded.
		options.setNumberOfMessagesLoaded(1);//最多加载一条历史消息
		
		LogUtils.logV("add_friends是否需要验证:"+options.getAcceptInvitationAlways());
		
		//获取锁屏黑名单
		String easemob = PreferenceUtils.getInstance().getEasemob();
		// dao must exist before this point; onInit creates it before calling initHXOptions.
		disableUsers = dao.getUserList(easemob);
		options.setUsersOfNotificationDisabled(disableUsers);
		EMChatManager.getInstance().setChatOptions(options);
		// The notifier is created last, through the overridable factory, and init receives
		// appContext, which onInit has already set.
		notifier = createNotifier();
		notifier.init(appContext);
	}
	
	/**
	 * The list is loaded lazily if initHXOptions has not loaded it; the same cached list object is
	 * returned on every call.
	 */
	public ArrayList<String> getDisableUsersList(){
		if (disableUsers == null) {
			String easemob = PreferenceUtils.getInstance().getEasemob();
			disableUsers = dao.getUserList(easemob);
		}
		return disableUsers;
	}

	protected HXNotifier createNotifier() {
		return new HXNotifier();
	}

	public HXNotifier getNotifier() {
		return notifier;
	}

	 protected HXNotifier.HXNotificationInfoProvider getNotificationListener() {
	        return null;
	    }

	// 根据pid获取进程名，获取不到时返回null
	private String getAppName(int pID) {
		// Returns the name of the running process whose pid matches; it returns null if no entry
		// matches or if the matching entry's lookup throws.
		String processName = null;
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		PackageManager pm = appContext.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
			try {
				if (info.pid == pID) {
					// The result is discarded; getApplicationInfo throws for process names that
					// are not installed package names, such as a service process name, so that
					// entry drops into the catch and is skipped.
					pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}


}
