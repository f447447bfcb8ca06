/*
 * Builds the JSON request bodies for shop lists, single-shop lookups and shop favorites, and
 * parses shop responses into Shop objects. The list and lookup requests take latitude and
 * longitude, and in most cases the city, from the destination stored in PreferenceUtils; the
 * favorite calls use the stored easemob instead. parserList keeps the response's page count in a
 * static field that getPages reads afterwards, so getPages reflects only the last list parsed.
 * Both parsers throw on empty input, on a resultCode other than 1, or on any missing required
 * field, instead of returning partial data.
 */
package com.quamenia.datahelper;

import com.quamenia.utils.Tools;
import android.text.TextUtils;

import com.quamenia.bean.Shop;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shophelper {
	/**
	 * Shared by all callers; parserList writes it as soon as resultCode is 1, before the shops are
	 * read, so it changes even if that parse then fails.
	 */
	private static int pages;

	public static int getPages() {
		return pages;
	}

	/*****
	 * 解析店铺列表
	 * 
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<Shop> parserList(String str) throws Exception {
		ArrayList<Shop> shopList = new ArrayList<Shop>();

		// Empty or null input and a resultCode other than 1 raise exceptions with different
		// messages, so the two cases can be told apart.
		if (TextUtils.isEmpty(str)) {
			throw new Exception("网络异常");
		}
		LogUtils.logV(str);

		JSONObject json = new JSONObject(str);
		int state = json.getInt("resultCode");

		if (state != 1)
			throw new Exception("没有更多");

		JSONArray array = json.getJSONArray("data");
		pages = json.getInt("pages");
		for (int i = 0; i < array.length(); i++) {
			// Each element is taken as text and parsed into its own JSONObject before its fields
			// are read.
			JSONObject data = new JSONObject(array.getString(i));
			Shop shop = new Shop();
			// These fields are required: a missing one throws out of parserList, so the caller
			// gets no list at all rather than the shops parsed so far.
			shop.Introduction = data.getString("Introduction");
			shop.easemob = data.getString("easemob");
			shop.shop_id = data.getString("shop_id");
			shop.shopAddressProvince = data.getString("province");
			shop.shopAddressCity = data.getString("city");
			shop.shopAddressArea = data.getString("district");
			shop.shop_name = data.getString("shop_name");
			shop.distance = data.getDouble("distance");
			shop.address = data.getString("address");
			shop.lat = data.getDouble("latitude");
			shop.lng = data.getDouble("longtitude");
			try {
				shop.discount = data.getDouble("discount");

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both times fall back together: if sale_start_time parses but sale_end_time is
			// missing, the start is also overwritten with 8:00.
			try {
				shop.sale_start_time = data.getString("sale_start_time");
				shop.sale_end_time = data.getString("sale_end_time");
			} catch (Exception e) {
				shop.sale_start_time = "8:00";
				shop.sale_end_time = "24:00";
			}
			try {
				shop.is_hot = data.getInt("is_hot");
			} catch (Exception e) {
				shop.is_hot = 0;
			}
			shop.is_new = data.getInt("is_new");
			shop.is_promotion = data.getInt("is_promotion");
			shop.is_recommand = data.getInt("is_recommend");
			shop.is_open = data.getInt("is_open");
			shop.telNumber = data.getString("telNumber");
			// Each ad path becomes a full address; for example "x.png" gives Tools.SERVER +
			// "/shop/x.png".
			JSONArray ad = data.getJSONArray("shop_ad");
			shop.url = new String[ad.length()];
			for (int j = 0; j < ad.length(); j++) {
				shop.url[j] = Tools.SERVER + "/shop/" + ad.getString(j);
			}
			// 起送启送范围
			try {
				// As with the sale times, one missing value resets both to 0.
				shop.delivery_distance = data.getDouble("delivery_distance");
				shop.delivery_limit = data.getDouble("delivery_limit");
			} catch (Exception e) {
				shop.delivery_distance = 0;
				shop.delivery_limit = 0;
			}

			try {
				// With an empty shop_ad array this index throws and is caught, leaving shop_ad
				// unset; parser uses an explicit length check instead.
				shop.shop_ad = shop.url[0];
			} catch (Exception e) {
			}
			shopList.add(shop);
		}
		return shopList;
	}

	/****
	 * 解析单一商铺
	 * 
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public static Shop parser(String str) throws Exception {

		if (TextUtils.isEmpty(str)) {
			throw new Exception("网络异常");
		}

		JSONObject json = new JSONObject(str);
		int state = json.getInt("resultCode");
		// data is read before resultCode is checked, so a response without a data field throws
		// JSONException even when resultCode is not 1.
		String data_temp = json.getString("data");

		if (state == 1) {
			Shop shop = new Shop();
			JSONObject data = new JSONObject(data_temp);
			// Unlike parserList, is_hot is required here and has no fallback of 0.
			shop.is_hot = data.getInt("is_hot");
			shop.is_new = data.getInt("is_new");
			shop.is_promotion = data.getInt("is_promotion");
			shop.is_recommand = data.getInt("is_recommend");
			JSONArray ad = data.getJSONArray("shop_ad");
			shop.telNumber = data.getString("telNumber");
			shop.url = new String[ad.length()];
			for (int j = 0; j < ad.length(); j++) {
				shop.url[j] = Tools.SERVER + "/shop/" + ad.getString(j);
			}
			shop.shop_ad = shop.url.length > 0 ? shop.url[0] : null;
			shop.Introduction = data.getString("Introduction");
			shop.easemob = data.getString("easemob");
			shop.shop_id = data.getString("shop_id");
			// telNumber fills both telNumber and phoneNumber.
			shop.phoneNumber = data.getString("telNumber");
			shop.is_open = data.getInt("is_open");
			shop.shop_name = data.getString("shop_name");
			shop.shopAddressProvince = data.getString("province");
			shop.shopAddressCity = data.getString("city");
			shop.shopAddressArea = data.getString("district");
			shop.lat = data.getDouble("latitude");
			shop.lng = data.getDouble("longtitude");
			shop.distance = data.getDouble("distance");
			shop.address = data.getString("address");
			try {
				shop.discount = data.getDouble("discount");

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				shop.delivery_distance = data.getDouble("delivery_distance");
				shop.delivery_limit = data.getDouble("delivery_limit");
			} catch (Exception e) {
				shop.delivery_distance = 0;
				shop.delivery_limit = 0;
			}
			try {
				shop.sale_start_time = data.getString("sale_start_time");
				shop.sale_end_time = data.getString("sale_end_time");
			} catch (Exception e) {
				shop.sale_start_time = "8:00";
				shop.sale_end_time = "24:00";
			}
			return shop;
		}

		// Any resultCode other than 1 ends here with an exception, and no Shop is returned.
		throw new Exception("没有了");
	}

	/********
	 * 
	 * 转码
	 */
	public static class TransCode {
		public static final String GET_SHOP_BY_CAT_ID = "getShopByCatId";
		public static final String GET_NEW_SHOP = "getNewShopList";
		public static final String GET_SHOP_BY_SHOP_ID = "getShopInfo";
		public static final String GET_SHOP_GOODS = "getShopGoods";
		public static final String GET_HOT_SHOP = "hotShop";
		public static final String SHOP_SERCH = "search";
		public static final String SHOP_OPEN = "addShop";
		public static final String SHOP_UPDATE = "upDateShop";
		public static final String GET_PAY_INFO = "getPayInfo";
	}

	/******
	 * 列表请求
	 * 
	 * @param transCode
	 * @param key_words
	 * @param page
	 * @return
	 */
	public static JSONObject submit(String transCode, String key_words,
			int page) {
		// The keyword search body takes district and city from storage rather than from arguments,
		// and always sends type 1 along with key_words.
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		double lat = PreferenceUtils.getInstance().getDstLat();
		double lng = PreferenceUtils.getInstance().getDstLng();
		String area = PreferenceUtils.getInstance().getDstArea();
		String city = PreferenceUtils.getInstance().getDstCity();

		try {
			jo.put("transCode", transCode);
			jb.put("lat", lat);
			jb.put("lng", lng);
			jb.put("district", area);
			jb.put("pages", page);
			jb.put("city", city);
			jb.put("key_words", key_words);
			jb.put("type", 1);
			jo.put("data", jb);

		} catch (JSONException e) {
			// A put failure is only logged, and the possibly incomplete object is still returned;
			// the same holds for the other builders.
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * The category list body has the same location fields as the keyword search, plus cat_id and a
	 * caller-supplied district.
	 */
	public static JSONObject submit(String transCode, int cat_id, int page,
			String area) {
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		double lat = PreferenceUtils.getInstance().getDstLat();
		double lng = PreferenceUtils.getInstance().getDstLng();

		try {
			jo.put("transCode", transCode);
			jb.put("lat", lat);
			jb.put("lng", lng);
			jb.put("cat_id", cat_id);
			jb.put("district", area);
			jb.put("pages", page);
			jb.put("city", PreferenceUtils.getInstance().getDstCity());
			jo.put("data", jb);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * @param transCode
	 * @param page
	 * @param area
	 * @return
	 */
	public static JSONObject submit(String transCode, int page, String area) {
		// The plain paged list body uses a caller-supplied district and sends no category or
		// keywords.
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		double lat = PreferenceUtils.getInstance().getDstLat();
		double lng = PreferenceUtils.getInstance().getDstLng();

		try {
			jo.put("transCode", transCode);
			jb.put("lat", lat);
			jb.put("lng", lng);
			jb.put("district", area);
			jb.put("pages", page);
			jb.put("city", PreferenceUtils.getInstance().getDstCity());
			jo.put("data", jb);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/********
	 * 单一 请求
	 * 
	 * @param transCode
	 * @param shop_id
	 * @return
	 */
	public static JSONObject submit(String transCode, String shop_id) {
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		double lat = PreferenceUtils.getInstance().getDstLat();
		double lng = PreferenceUtils.getInstance().getDstLng();

		try {
			jo.put("transCode", transCode);
			jb.put("lat", lat);
			jb.put("lng", lng);
			// The single-shop body sends all=false with the shop_id and the stored coordinates,
			// but no city or district.
			jb.put("all", false);
			jb.put("shop_id", shop_id);
			jo.put("data", jb);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/*******
	 *******
	 * 
	 * 收藏\关注
	 * 
	 * 
	 ********/
	/**
	 * 添加收藏
	 * 
	 * @param shop_id
	 * @return
	 */
	public static JSONObject submit(String shop_id) {
		// This overload adds the shop to the user's favorites under addShopCollec; it differs from
		// submit(transCode, shop_id) only by argument count, so passing a single string selects
		// this call.
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		String easemob = PreferenceUtils.getInstance().getEasemob();
		try {
			jo.put("transCode", "addShopCollec");
			jb.put("shop_id", shop_id);
			jb.put("easemob", easemob);
			jo.put("data", jb);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * 取消收藏
	 * 
	 * @param shop_id
	 * @return
	 */
	public static JSONObject submitDel(String shop_id) {
		// Same body as submit(shop_id), but with delShopCollec as the code.
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		String easemob = PreferenceUtils.getInstance().getEasemob();
		try {
			jo.put("transCode", "delShopCollec");
			jb.put("shop_id", shop_id);
			jb.put("easemob", easemob);
			jo.put("data", jb);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}
}
