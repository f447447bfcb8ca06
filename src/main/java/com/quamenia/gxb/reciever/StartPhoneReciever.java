/*
 * Broadcast receiver that starts the JPush push service with the application context, but only
 * when Tools reports a connected network and Tools.isBackground returns true.
 */
package com.quamenia.gxb.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.quamenia.utils.Tools;

public class StartPhoneReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Tools.isNetWorkConnected(context) && Tools.isBackground(context)){
			//注册极光推送服务
			JPushInterface.init(context.getApplicationContext());
		}
	}

}
