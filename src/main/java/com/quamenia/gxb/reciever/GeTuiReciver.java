/*
 * Handles three kinds of broadcast from the JPush library: custom messages, received notifications
 * and the registration ID. For the first two, it parses a JSON payload, reads its msg tag and
 * builds an Intent of extras. Only when Tools.isBackground reports the app in the foreground does
 * it update shared counters or lists and pass the Intent and tag to every listener in
 * ActivityManager.eventList. The registration ID is saved through PreferenceUtils.
 */
package com.quamenia.gxb.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.MessageDetail;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;

import org.json.JSONObject;

public class GeTuiReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// 获取当前的action
		String action = intent.getAction();

		/**
		 * 获取透传（payload）数据 根据msg，完成不同的功能
		 */
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			try {
				// The payload must be JSON with a msg key; a missing key or non-JSON text throws,
				// and the catch below drops the whole message, so no listener is told.
				String data = bundle.getString(JPushInterface.EXTRA_MESSAGE);

				// dataIntent starts empty; for an unrecognised msg it is still sent to the
				// listeners, with no extras.
				Intent dataIntent = new Intent();
				JSONObject json = new JSONObject(data);

				String msg = json.getString("msg");

				if (msg.equals("shop_open")) {
					String shop_id = json.getString("shop_id");
					dataIntent.putExtra("shop_id", shop_id);

				} else if (msg.equals("shop_close")) {
					String shop_id = json.getString("shop_id");
					dataIntent.putExtra("shop_id", shop_id);

				} else if (msg.equals("new_goods_upload")) {
					String shop_id = json.getString("shop_id");
					dataIntent.putExtra("shop_id", shop_id);
					// 前台运行
					if (!Tools.isBackground(context)) {
						// shop_id is added to the application's stack only while the app is in the
						// foreground; in the background the event is not recorded.
						QuameNiaApplication.getInstance().addToStack(shop_id);

					}

				} else if (msg.equals("add_promotion")) {
					String shop_id = json.getString("shop_id");
					dataIntent.putExtra("shop_id", shop_id);
					if (!Tools.isBackground(context)) {
						QuameNiaApplication.getInstance().addToStack(shop_id);
					}

				} else if (msg.equals("shop_msg")) {

					JSONObject res = json.getJSONObject("data");
					MessageDetail msgDetail = new MessageDetail();
					msgDetail.shop_name = res.getString("shop_name");
					msgDetail.title = res.getString("title");
					msgDetail.time = res.getString("add_time");
					msgDetail.easemob = res.getString("easemob");
					msgDetail.shop_id = res.getString("shop_id");
					// shop_url is built from the server base, then /quamenia/, then the relative
					// shop_ad value from the payload.
					msgDetail.shop_url = Tools.SERVER + "/quamenia/"
							+ res.getString("shop_ad");

					dataIntent.putExtra("msgDetail", msgDetail);
					if (!Tools.isBackground(context)) {
						int number = QuameNiaApplication.getInstance()
								.getUnreadShopMsgCount();
						// The unread shop-message count rises by one for each message received in
						// the foreground.
						number = number + 1;
						QuameNiaApplication.getInstance().setUnreadShopMsgCount(number);

					}
				}

				if (!Tools.isBackground(context)) {
					ArrayList<QuameniaEventListener> list = ActivityManager
							.getInstance().eventList;
					// Listeners are called in list order, and each gets the same Intent object.
					for (int i = 0; i < list.size(); i++) {
						list.get(i).onEvent(dataIntent, msg);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {

			// Notification data is read from the extras field, not from the message body used
			// above.
			String data = bundle.getString(JPushInterface.EXTRA_EXTRA);

			try {

				Intent dataIntent = new Intent();

				JSONObject json = new JSONObject(data);
				String msg = json.getString("msg");
				if (msg.equals("orderSubmit")) {
					// orderSubmit, paymentFee and confirmOrder add the trade number to the seller
					// list, while updateFee and confirmSend add it to the buyer list; only
					// updateFee and paymentFee also put trade_no into dataIntent.
					String trade_no = json.getString("out_trade_no");
					if (!Tools.isBackground(context)) {
						ActivityManager.getInstance().addSellerList(trade_no);
					}
				}
				else if (msg.equals("updateFee")) {
					String trade_no = json.getString("out_trade_no");
					dataIntent.putExtra("trade_no", trade_no);
					if (!Tools.isBackground(context)) {
						ActivityManager.getInstance().addBuyerList(trade_no);
					}
				}
				else if (msg.equals("paymentFee")) {
					String trade_no = json.getString("out_trade_no");

					dataIntent.putExtra("trade_no", trade_no);

					if (!Tools.isBackground(context)) {
						ActivityManager.getInstance().addSellerList(trade_no);
					}
				}
				else if (msg.equals("confirmSend")) {
					String trade_no = json.getString("out_trade_no");
					if (!Tools.isBackground(context)) {
						ActivityManager.getInstance().addBuyerList(trade_no);
					}
				}
				else if (msg.equals("confirmOrder")) {
					String trade_no = json.getString("out_trade_no");
					if (!Tools.isBackground(context)) {
						ActivityManager.getInstance().addSellerList(trade_no);
					}
				}

				if (!Tools.isBackground(context)) {
					ArrayList<QuameniaEventListener> list = ActivityManager
							.getInstance().eventList;
					for (int i = 0; i < list.size(); i++) {
						list.get(i).onEvent(dataIntent, msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// 获取ClientID(CID)
		else if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
			String cid = JPushInterface.getRegistrationID(context);

			// An empty or null ID is not stored.
			if (!TextUtils.isEmpty(cid)) {
				try {
					// 存储到配置文件
					PreferenceUtils.getInstance().setClientId(cid);
				} catch (Exception e) {
					// If getInstance or setClientId throws, PreferenceUtils is initialised with
					// this context and the save is tried once more; an exception from that retry
					// is not caught.
					PreferenceUtils.init(context);
					PreferenceUtils.getInstance().setClientId(cid);
				}

				LogUtils.logV("clientId:" + cid);
			}

		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		// Runs only when the garbage collector finalizes this instance, so when this is logged
		// cannot be predicted.
		LogUtils.logV("外部推对象已经销毁...");
		super.finalize();
	}

}
