/*
 * Builds JSON request bodies and turns server JSON replies into Goods objects, each with its
 * GoodsType list. Each submit overload reads the stored location from PreferenceUtils and returns
 * an envelope of the form {"transCode": ..., "data": {...}}. The parsers throw an Exception on a
 * resultCode other than 1, and listParser and parser also throw on empty input. All three turn
 * relative image paths into full URLs under Tools.SERVER. newGoodsParser also updates the
 * recommend map held by MyShop.myShopHelper, so that shared object must exist before it is called.
 */
package com.quamenia.datahelper;

import android.text.TextUtils;

import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsType;
import com.quamenia.lct.activity.MyShop;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsHelper {

	private static int pages;

	public static int getPages() {
		return pages;
	}

	/**
	 * Operation names. A submit overload writes whichever transcode string it is given, unchanged,
	 * to the top-level transCode key.
	 */
	public static class TransCode {
		public static final String GET_GOODS_LIST_SEARCH = "search";
		public static final String GET_GOODS_BY_ID = "getGoodsInfo";
		public static final String GET_SHOP_GOODS = "getShopGoods";
		public static final String GET_RECOMMAND = "getRecommend";
		public static final String GET_SPECAILGOODS="getSpecialOfferGoods";
	}

	/**
	 * 按商品ID构建请求数据（含当前用户和位置）
	 */
	public static JSONObject submit(String transcode, String goodsId) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		double lat = PreferenceUtils.getInstance().getDstLat();
		double lng = PreferenceUtils.getInstance().getDstLng();
		// If a put fails, the stack trace is printed and the partly filled envelope is still
		// returned. org.json throws JSONException here only for a NaN or infinite lat or lng.
		try {
			json.put("transCode", transcode);
			data.put("goods_id", goodsId);
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());
			data.put("lat", lat);
			data.put("lng", lng);
			json.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Search request: keyWords is sent as key_words rather than goods_id, and type is always 2. The
	 * pages argument shadows the static field, which this method leaves unchanged.
	 */
	public static JSONObject submit(String transcode, String keyWords, int pages) {
		JSONObject json = new JSONObject();
		double lat = PreferenceUtils.getInstance().getDstLat();
		double lng = PreferenceUtils.getInstance().getDstLng();
		String district = PreferenceUtils.getInstance().getDstArea();
		JSONObject data = new JSONObject();

		try {
			json.put("transCode", transcode);
			data.put("lat", lat);
			data.put("lng", lng);
			data.put("key_words", keyWords);
			data.put("district", district);
			data.put("type", 2);
			data.put("pages", pages);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Paged listing request: district and pages are sent as given, with the stored city added.
	 * Unlike the search overload, it sends no key_words or type.
	 */
	public static JSONObject submit(String transcode, int pages,
			String district) {
		JSONObject json = new JSONObject();
		double lat = PreferenceUtils.getInstance().getDstLat();
		double lng = PreferenceUtils.getInstance().getDstLng();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", transcode);
			data.put("lat", lat);
			data.put("lng", lng);
			data.put("district", district);
			data.put("pages", pages);
			data.put("city", PreferenceUtils.getInstance().getDstCity());
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 解析商品列表数据，只保留在售商品
	 */
	public static ArrayList<Goods> listParser(String str) throws Exception {
		ArrayList<Goods> goodsList = new ArrayList<Goods>();
		if (TextUtils.isEmpty(str))
			throw new Exception("网络异常..");
		LogUtils.logV("result:" + str);
		JSONObject json = new JSONObject(str);
		// Any resultCode other than 1 ends the listing with a "no more" message, so callers paging
		// through results see an exception rather than an empty list.
		if (json.getInt("resultCode") != 1)
			throw new Exception("没有更多");

		JSONArray array = json.getJSONArray("data");
		for (int i = 0; i < array.length(); i++) {
			// Each element is read as a string and parsed again, so both nested objects and
			// JSON-encoded strings are accepted.
			JSONObject data = new JSONObject(array.getString(i));
			Goods goods = new Goods();
			goods.goods_id = data.getString("goods_id");
			goods.goods_name = data.getString("goods_name");
			goods.goods_price = data.getDouble("goods_price");
			goods.shop_id = data.getString("shop_id");
			goods.introduction = data.getString("introduction");
			goods.discount = data.getDouble("discount");
			goods.shop_name = data.getString("shop_name");

			// Paths are relative. For example, "a.jpg" becomes Tools.SERVER + "/shop/a.jpg", and
			// an empty array gives a zero-length url array.
			JSONArray ja = data.getJSONArray("goods_url");
			goods.url = new String[ja.length()];
			for (int j = 0; j < goods.url.length; j++)
				goods.url[j] = Tools.SERVER + "/shop/" + ja.getString(j);
			goods.phoneNumber = data.getString("telNumber");
			goods.is_promotion = data.getInt("is_promotion");
			// is_recommend is optional. If it is missing or not an int, the item counts as not
			// recommended.
			try {
				goods.is_recommand = data.getInt("is_recommend");
			} catch (Exception e) {
				goods.is_recommand = 0;
			}
			// Promotion fields are required only when is_promotion is 1. Otherwise the price is
			// set to 0 and start_time and end_time keep their defaults.
			if (1 == goods.is_promotion) {
				goods.promotion_price = data.getDouble("promotion_price");
				goods.start_time = data.getString("start_time");
				goods.end_time = data.getString("end_time");
			} else {
				goods.promotion_price = 0;
			}
			// Both delivery fields are optional. If delivery_distance is missing, delivery_limit
			// is skipped as well, because the first failure leaves the block.
			try {
				goods.delivery_distance = data.getDouble("delivery_distance");
				goods.delivery_limit = data.getDouble("delivery_limit");
			} catch (Exception e) {
			}
			// A missing type array, or any other required key, throws and discards the whole list,
			// not just this element.
			JSONArray type = data.getJSONArray("type");
			for (int j = 0; j < type.length(); j++) {
				JSONObject typeJs = new JSONObject(type.getString(j));
				GoodsType goodsType = new GoodsType();
				goodsType.id = typeJs.getString("id");
				goodsType.count = typeJs.getInt("number");
				goodsType.price = typeJs.getDouble("price");
				goodsType.type = typeJs.getString("type");
				goods.list.add(goodsType);
			}

			goods.easemob = data.getString("easemob");
			try {
				goods.distance = data.getDouble("distance");
			} catch (Exception e1) {
			}
			// Items not on sale are fully parsed and then dropped. For example, three entries with
			// is_sale 1, 0, 1 yield two goods.
			goods.is_sale = data.getInt("is_sale");
			if (goods.is_sale == 1) {
				goodsList.add(goods);
			}
		}
		return goodsList;
	}

	/**
	 * Single-item counterpart of listParser. Here distance is required, is_sale is neither read
	 * nor filtered, and the error text comes from Tools.getResultString.
	 */
	public static Goods parser(String str) throws Exception {
		if (TextUtils.isEmpty(str))
			throw new Exception("网络异常...");
		JSONObject json = new JSONObject(str);
		int resultCode = json.getInt("resultCode");
		if (resultCode != 1)
			throw new Exception(Tools.getResultString(str));
		Goods goods = new Goods();
		JSONObject data = new JSONObject(json.getString("data"));
		goods.goods_id = data.getString("goods_id");
		goods.easemob = data.getString("easemob");
		goods.shop_name = data.getString("shop_name");
		goods.goods_name = data.getString("goods_name");
		goods.goods_price = data.getDouble("goods_price");
		goods.shop_id = data.getString("shop_id");
		goods.discount = data.getDouble("discount");
		goods.introduction = data.getString("introduction");
		goods.distance = data.getDouble("distance");
		JSONArray array = data.getJSONArray("goods_url");
		goods.url = new String[array.length()];
		for (int i = 0; i < goods.url.length; i++)
			goods.url[i] = Tools.SERVER + "/shop/" + array.getString(i);
		try {
			goods.delivery_distance = data.getDouble("delivery_distance");
			goods.delivery_limit = data.getDouble("delivery_limit");
		} catch (Exception e) {
		}
		JSONArray ja = data.getJSONArray("type");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject typeJs = new JSONObject(ja.getString(i));
			GoodsType goodsType = new GoodsType();
			goodsType.id = typeJs.getString("id");
			goodsType.count = typeJs.getInt("number");
			goodsType.price = typeJs.getDouble("price");
			goodsType.type = typeJs.getString("type");
			goods.list.add(goodsType);
		}
		goods.phoneNumber = data.getString("telNumber");
		goods.is_promotion = data.getInt("is_promotion");

		try {
			goods.is_recommand = data.getInt("is_recommend");
		} catch (Exception e) {
			goods.is_recommand = 0;
		}

		if (1 == goods.is_promotion) {
			goods.promotion_price = data.getDouble("promotion_price");
			goods.start_time = data.getString("start_time");
			goods.end_time = data.getString("end_time");
		} else {
			goods.promotion_price = 0;
		}

		return goods;
	}

	/**
	 * 新的Goods接口参数解析，同时更新店铺的推荐列表
	 */
	public static Goods newGoodsParser(String str) throws Exception {
		// A JSONException is printed and passed on, so every parse failure, like a resultCode
		// other than 1, reaches the caller.
		Goods goods = null;
		try {
			// An empty or null str makes this constructor throw a JSONException, which the catch
			// below prints and rethrows.
			JSONObject result_data = new JSONObject(str);
			int resultCode = result_data.getInt("resultCode");
			if (resultCode != 1)
				throw new Exception(Tools.getResultString(str));
			String data = result_data.getString("data");
			goods = new Goods();
			// This response nests the item under data.goodsinfo. Its images use the "/quamenia/"
			// prefix rather than "/shop/".
			JSONObject curgoods = new JSONObject(data)
					.getJSONObject("goodsinfo");
			goods.goods_name = curgoods.getString("goods_name");
			goods.is_promotion = curgoods.getInt("is_promotion");

			JSONArray path = curgoods.getJSONArray("goods_url");
			goods.url = new String[path.length()];
			// get returns the raw element, so a non-string path is concatenated using its toString
			// form.
			for (int i = 0; i < path.length(); i++)
				goods.url[i] = Tools.SERVER + "/quamenia/"
						+ path.get(i);

			JSONArray ja = curgoods.getJSONArray("type");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject typeJs = new JSONObject(ja.getString(i));
				GoodsType goodsType = new GoodsType();
				goodsType.id = typeJs.getString("id");
				goodsType.count = typeJs.getInt("number");
				goodsType.price = typeJs.getDouble("price");
				goodsType.type = typeJs.getString("type");
				goods.list.add(goodsType);
			}
			try {
				goods.delivery_distance = curgoods
						.getDouble("delivery_distance");
				goods.delivery_limit = curgoods.getDouble("delivery_limit");
			} catch (Exception e) {
			}

			// Unlike listParser and parser, this has no else branch. promotion_price keeps the
			// Goods default when the item is not on promotion.
			if (1 == goods.is_promotion) {
				goods.promotion_price = curgoods.getDouble("promotion_price");
				goods.start_time = curgoods.getString("start_time");
				goods.end_time = curgoods.getString("end_time");
			}

			goods.goods_price = curgoods.getDouble("goods_price");
			goods.goods_id = curgoods.getString("goods_id");
			goods.collection_num = curgoods.getInt("collec");
			try {
				goods.is_recommand = curgoods.getInt("is_recommend");
			} catch (Exception e) {
				goods.is_recommand = 0;
			}

			goods.add_time = curgoods.getString("add_time");
			goods.introduction = curgoods.getString("introduction");
			goods.is_sale=curgoods.getInt("is_sale");

			// Runs only after every field has parsed, so a failed parse never touches the shared
			// map. A goods_id already in the map whose is_recommand is 0 is removed. An
			// is_recommand of 1 inserts or replaces the entry. A 0 for an absent id changes
			// nothing.
			if (MyShop.myShopHelper.getRecommandList().containsKey(
					goods.goods_id)
					&& goods.is_recommand == 0) {
				MyShop.myShopHelper.getRecommandList().remove(goods.goods_id);
			} else if (goods.is_recommand == 1) {
				MyShop.myShopHelper.getRecommandList().put(goods.goods_id,
						goods);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return goods;
	}

}
