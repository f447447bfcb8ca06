/*
 * Builds the getActivity request from the stored lat, lng and district, and parses the reply into
 * ScrollImage entries. These carry a full image URL and, depending on type, a shop or goods id to
 * jump to.
 */
package com.quamenia.datahelper;

import com.quamenia.utils.Tools;
import android.text.TextUtils;

import com.quamenia.bean.ScrollImage;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollImageHelper {

	private static final String TRANSCODE = "getActivity";

	public static ArrayList<ScrollImage> parserStr(String str) throws Exception {
		ArrayList<ScrollImage> list = new ArrayList<ScrollImage>();
		if (TextUtils.isEmpty(str))
			throw new Exception("网络连接异常....");

		LogUtils.logV(str);

		JSONObject json = new JSONObject(str);
		if (json.getInt("resultCode") != 1)
			throw new Exception("没有活动");
		JSONArray jsonArray = json.getJSONArray("data");
		for (int i = 0; i < jsonArray.length(); i++) {
			String result = jsonArray.getString(i);
			JSONObject data = new JSONObject(result);
			ScrollImage scrollImage = new ScrollImage();
			scrollImage.activity_id = data.getInt("activity_id");
			// The content field is stored as subject.
			scrollImage.subject = data.getString("content");
			scrollImage.image_url = Tools.SERVER + "/shop/"
					+ data.getString("image_url");
			scrollImage.type = data.getInt("type");
			// type 2 jumps to a shop, type 3 to a goods item
			if (scrollImage.type == 2)
				scrollImage.shopId = data.getString("jump_id");
			// For any other type, jump_id is not read, and shopId and goods_id keep their
			// defaults.
			if (scrollImage.type == 3)
				scrollImage.goods_id = data.getString("jump_id");

			list.add(scrollImage);
		}
		System.gc();
		return list;
	}

	public static JSONObject submit() {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		double lat = PreferenceUtils.getInstance().getDstLat();
		double lng = PreferenceUtils.getInstance().getDstLng();
		String area = PreferenceUtils.getInstance().getDstArea();
		try {
			json.put("transCode", TRANSCODE);
			data.put("lat", lat);
			data.put("lng", lng);
			data.put("district", area);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.gc();
		return json;
	}

}
