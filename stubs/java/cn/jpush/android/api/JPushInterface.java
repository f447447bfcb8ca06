// Stand-in for the JPush SDK (cn.jpush.android.api): a plain stand-in of a push service.
// There is no push server here: init registers this device under a local registration id and
// announces it to the app's receiver, as the service does; pushes reach the app's receivers only
// as broadcasts with the actions and extras below.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	/** Registers this device (once) and broadcasts its registration id to the app's receivers. */
	public static void init(Context context) {
		String id = getRegistrationID(context);
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString("registration_id", id).commit();
		}
		// The broadcast carries no registration id extra, while JPush's does, so receivers here
		// must call getRegistrationID.
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** The id init gave this device, or "" before init. */
	public static String getRegistrationID(Context context) {
		return prefs(context).getString("registration_id", "");
	}

	/** Keeps the alias and tells the callback on the main thread. */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		prefs(context).edit().putString("alias", alias).commit();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The code is always 0 with null tags; JPush passes its server's result code,
				// which is non-zero when setting fails.
				callback.gotResult(0, alias, null);
			}
		});
	}

	/** Usage statistics hooks: a stand-in has no statistics to keep. */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
