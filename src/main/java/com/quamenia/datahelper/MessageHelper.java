/*
 * Parses server replies into lists of Message and MessageDetail. Both methods require resultCode 1
 * and build image URLs as Tools.SERVER + "/shop/" + path.
 */
package com.quamenia.datahelper;

import com.quamenia.utils.Tools;
import android.text.TextUtils;

import com.quamenia.bean.Message;
import com.quamenia.bean.MessageDetail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageHelper {

	/**
	 * Empty or null input returns an empty list, whereas parserDetail throws in that case.
	 */
	public static ArrayList<Message> parser(String result) throws Exception {
		ArrayList<Message> list = new ArrayList<Message>();
		if (!TextUtils.isEmpty(result)) {
			JSONObject json = new JSONObject(result);
			if (json.getInt("resultCode") != 1)
				throw new Exception("没有了");
			JSONArray ja = json.getJSONArray("data");
			for (int i = 0; i < ja.length(); i++) {
				Message msg = new Message();
				JSONObject data = ja.getJSONObject(i);
				msg.title = data.getString("title");
				msg.content = data.getString("content");
				msg.time = data.getString("add_time");
				JSONArray jsa = data.getJSONArray("img_url");
				msg.url = new String[jsa.length()];
				for (int j = 0; j < jsa.length(); j++)
					msg.url[j] = Tools.SERVER + "/shop/"
							+ jsa.getString(j);
				// Inserting at index 0 reverses the server order. For example, A, B, C are
				// returned as C, B, A.
				list.add(0, msg);
			}
		}
		return list;
	}

	public static ArrayList<MessageDetail> parserDetail(String result)
			throws Exception {
		ArrayList<MessageDetail> list = new ArrayList<MessageDetail>();
		if (TextUtils.isEmpty(result))
			throw new Exception("返回值为null");
		JSONObject json = new JSONObject(result);
		if (json.getInt("resultCode") != 1)
			throw new Exception("没有了");
		JSONArray ja = json.getJSONArray("data");
		for (int i = 0; i < ja.length(); i++) {
			MessageDetail msg = new MessageDetail();
			JSONObject data = ja.getJSONObject(i);
			msg.shop_name = data.getString("shop_name");
			msg.title = data.getString("title");
			msg.time = data.getString("add_time");
			msg.easemob = data.getString("easemob");
			msg.shop_id = data.getString("shop_id");
			// shop_ad holds a single relative path. For example, "x.png" becomes Tools.SERVER +
			// "/shop/x.png".
			msg.shop_url = Tools.SERVER + "/shop/"
					+ data.getString("shop_ad");
			list.add(msg);
		}
		return list;
	}

	public class TransCode {
		public static final String GET_MESSAGE = "getMessage";

		public static final String MESSAGE_ADD = "addMessage";
		
		public static final String GET_MESSAGE_SHOP_INFO="getMsgShopInfo";
	}

}
