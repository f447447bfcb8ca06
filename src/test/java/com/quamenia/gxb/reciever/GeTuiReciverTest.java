/*
 * Sends JPush broadcasts to the receiver the manifest declares and records what the receiver
 * passes on to QuameniaEventListeners registered with the ActivityManager singleton. Before each
 * test the buyer and seller badge lists are emptied and the recording listener is added. After
 * each test the listener is removed, so it does not record into a later test's lists. Each push
 * idles the main looper, so the receiver has run before anything is asserted.
 */
package com.quamenia.gxb.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.MessageDetail;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes reach the receiver the manifest declares, as the push service sends them. */
@RunWith(RobolectricTestRunner.class)
public class GeTuiReciverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * tags and intents are filled together, so index i in both describes the i-th event a listener
	 * received.
	 */
	private final List<String> tags = new ArrayList<String>();
	private final List<Intent> intents = new ArrayList<Intent>();
	private final QuameniaEventListener listener = new QuameniaEventListener() {
		@Override
		public void onEvent(Intent intent, String tag) {
			tags.add(tag);
			intents.add(intent);
		}
	};

	@Before
	public void listen() {
		ActivityManager.getInstance().buyerList.clear();
		ActivityManager.getInstance().sellerList.clear();
		ActivityManager.getInstance().addQuameniaEventListener(listener);
	}

	@After
	public void stopListening() {
		ActivityManager.getInstance().removeQuameniaEventListener(listener);
	}

	private void push(String action, String extra, String json) {
		Intent intent = new Intent(action);
		// The category and package both name the app, which is what lets the broadcast match the
		// app's receiver.
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra(extra, json);
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shopMessagesMarkTheShopCountNewsAndTellTheListeners() {
		// The four messages: shop_open for shop 5, new_goods_upload for shop 7, shop_msg with
		// details for shop 7, and a shop_close with no shop, which the receiver drops.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "{\"msg\":\"shop_open\",\"shop_id\":\"5\"}");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "{\"msg\":\"new_goods_upload\",\"shop_id\":\"7\"}");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "{\"msg\":\"shop_msg\",\"data\":{\"shop_name\":\"店\","
				+ "\"title\":\"新品\",\"add_time\":\"1433116800\",\"easemob\":\"e1\",\"shop_id\":\"7\",\"shop_ad\":\"ad/7.jpg\"}}");
		// a message without its shop is dropped whole
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "{\"msg\":\"shop_close\"}");

		assertEquals(Arrays.asList("shop_open", "new_goods_upload", "shop_msg"), tags);
		assertEquals("5", intents.get(0).getStringExtra("shop_id"));
		// Only shop 7 is in the stack, and only once, even though two messages named it. The
		// shop_open for shop 5 reached the listeners but not the stack. The single shop_msg
		// accounts for the unread count of 1.
		assertEquals(Arrays.asList("7"), QuameNiaApplication.getInstance().getGetuiStack());
		assertEquals(1, QuameNiaApplication.getInstance().getUnreadShopMsgCount());
		MessageDetail detail = intents.get(2).getParcelableExtra("msgDetail");
		// The detail's shop_url is Tools.SERVER, then "/quamenia/", then the shop_ad path from the
		// message.
		assertEquals(Tools.SERVER + "/quamenia/ad/7.jpg", detail.shop_url);
	}

	@Test
	public void orderNotificationsGoToTheBuyerOrSellerBadges() {
		// Each kind i is sent with trade number "T" + i. Indices 0, 2 and 4 (orderSubmit,
		// paymentFee, confirmOrder) go to the seller list, and 1 and 3 (updateFee, confirmSend) go
		// to the buyer list.
		String[] kinds = { "orderSubmit", "updateFee", "paymentFee", "confirmSend", "confirmOrder" };
		for (int i = 0; i < kinds.length; i++) {
			push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA,
					"{\"msg\":\"" + kinds[i] + "\",\"out_trade_no\":\"T" + i + "\"}");
		}
		assertEquals(Arrays.asList("T0", "T2", "T4"), ActivityManager.getInstance().sellerList);
		assertEquals(Arrays.asList("T1", "T3"), ActivityManager.getInstance().buyerList);
		assertEquals(Arrays.asList(kinds), tags);
		// The trade number reaches listeners in the "trade_no" extra, not under the push's own key
		// out_trade_no.
		assertEquals("T1", intents.get(1).getStringExtra("trade_no"));
	}

	@Test
	public void theRegistrationAtStartBecomesTheClientId() {
		// Idling lets the registration started with the app finish, and its id is then stored as
		// the client id.
		shadowOf(Looper.getMainLooper()).idle();
		String id = JPushInterface.getRegistrationID(context);
		assertFalse(id.isEmpty());
		assertEquals(id, PreferenceUtils.getInstance().getClientId());
	}
}
