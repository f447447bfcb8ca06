/*
 * Builds the JSON request bodies for cart and order calls, and turns the server's cart and order
 * JSON into ShopCart objects that each hold a list of GoodsCarts. Every request has the shape
 * {transCode, data:{...}}. The user's easemob and, for sellers, shop_id are read from
 * PreferenceUtils. The parsers read fields one at a time: each optional field sits in its own try
 * block and leaves the object unchanged when absent, while a missing required field stops parsing
 * and the method returns whatever it has built so far.
 */
package com.quamenia.datahelper;

import com.quamenia.utils.Tools;
import com.quamenia.bean.Address;
import com.quamenia.bean.GoodsCarts;
import com.quamenia.bean.ShopCart;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 订单处理
 * 
 */
public class ShopCartHelper {
	/*********
	 * 请求接口
	 */
	public static final class TransCode {
		/**
		 * Values written to a request's transCode field; buyerSubmit and sellerSubmit use the two
		 * list codes, while submit takes any code as an argument.
		 */
		public static final String GET_SHOP_CART = "getShopCart";// 购物车列表
		public static final String GET_ORDER_DETAIL = "getOrderDetail";// 订单详情
		public static final String GET_SELLER_LIST = "getSellerOrderlist";// 卖家订单列表
		public static final String GET_BUYER_LIST = "getBuyerOrderList";// 买家订单列表
		public static final String GOODS_DELIVERED = "confirmSend";// 商家确认配送
		public static final String FEE_UPDATE = "updateOrder";// 商家改价
		public static final String CLOSE_ORDER = "closeOrder";// 卖家关闭订单
		public static final String ORDER_COMFIRM = "confirmOrder";// 买家确认

	}

	/**** 类型 */
	public static final class Status {
		/**
		 * GET_ALL is a filter meaning no status restriction rather than a status an order carries,
		 * and ON_TRADING widens to both 2 and 3 in the list requests.
		 */
		public static final int GET_ALL = 0;// 所有订单
		public static final int NOT_PAY = 1;// 等待支付
		public static final int ON_TRADING = 2;// 交易中
		public static final int DELIVERED = 3;// 已配送
		public static final int FINISHED = 4;// 已完成
		public static final int TRADE_CLOSE = 5;// 交易关闭

	}

	/*********** 卖家买家 请求 **********/
	// 买家 订单请求
	public static JSONObject buyerSubmit(int page, int status) {
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		JSONArray js = new JSONArray();// 状态处理
		try {
			jo.put("transCode", TransCode.GET_BUYER_LIST);
			jb.put("easemob", PreferenceUtils.getInstance().getEasemob());
			// Turns the filter into the array sent as data.status: GET_ALL sends an empty array,
			// ON_TRADING sends [2, 3] so delivered orders are included, and any other value, for
			// example FINISHED, sends just [4].
			switch (status) {
			case Status.GET_ALL:
				break;
			case Status.ON_TRADING:
				js.put(2);
				js.put(3);
				break;
			default:
				js.put(status);
				break;
			}
			jb.put("status", js);
			jb.put("pages", page);
			jo.put("data", jb);
		} catch (Exception e) {
		}
		// A failed put is dropped silently, so the returned object holds only the keys written
		// before the failure.
		return jo;
	}

	// 卖家 订单请求
	public static JSONObject sellerSubmit(int page, int status) {
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		JSONArray js = new JSONArray();// 状态处理
		try {
			jo.put("transCode", TransCode.GET_SELLER_LIST);
			jb.put("easemob", PreferenceUtils.getInstance().getEasemob());
			// Unlike buyerSubmit, the seller body also carries the stored shop_id; the status
			// mapping below is the same.
			jb.put("shop_id", PreferenceUtils.getInstance().getShopId());
			switch (status) {
			case Status.GET_ALL:
				break;
			case Status.ON_TRADING:
				js.put(2);
				js.put(3);
				break;
			default:
				js.put(status);
				break;
			}
			jb.put("status", js);
			jb.put("pages", page);
			jo.put("data", jb);
		} catch (Exception e) {
		}
		return jo;
	}

	/*********************
	 * 合并请求
	 **/
	public static JSONObject submit(String trade_no, String transCode) {
		// The body is keyed only by out_trade_no and the call is chosen by the transCode argument,
		// so one builder covers any single-order call.
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		try {
			jo.put("transCode", transCode);
			jb.put("out_trade_no", trade_no);
			jo.put("data", jb);
		} catch (Exception e) {
		}
		return jo;
	}

	/**********************
	 * 购物车 处理
	 */

	public static ShopCart parserShopCart(String result) {
		// Created before parsing so the caller gets a non-null ShopCart even when result is not
		// valid JSON.
		ShopCart shopCart = new ShopCart();
		try {
			JSONObject ja = new JSONObject(result);
			shopCart = new ShopCart();
			// delivery_type, and every other field read without its own try, is required: a
			// missing one throws JSONException to the outer catch, and the partly filled shopCart
			// is returned, including any goods already added.
			shopCart.delivery_number = ja.getInt("delivery_type");
			try {
				// The address is all or nothing: if consigneeAddress or any of its six fields is
				// missing, ads is discarded and shopCart.address is never assigned.
				JSONObject add = ja.getJSONObject("consigneeAddress");
				Address ads = new Address();
				ads.linkman = add.getString("linkman");
				ads.phoneNumber = add.getString("phoneNumber");
				ads.province = add.getString("province");
				ads.city = add.getString("city");
				ads.district = add.getString("district");
				ads.address = add.getString("address");
				shopCart.address = ads;
			} catch (Exception e) {
				e.printStackTrace();
			}
			shopCart.payment_type = ja.getInt("payment_type");
			try {
				shopCart.seller_easemob = ja.getString("seller_easemob");

			} catch (Exception e) {
			}
			try {
				shopCart.buyer_easemob = ja.getString("buyer_easemob");

			} catch (Exception e) {
			}
			shopCart.shop_id = ja.getString("shop_id");
			shopCart.trade_no = ja.getString("out_trade_no");
			shopCart.introduction = ja.getString("introduction");
			shopCart.shop_name = ja.getString("shop_name");
			shopCart.total_fee = ja.getString("total_fee");
			shopCart.total_no = ja.getInt("count_no");
			shopCart.yun_fee = ja.getDouble("delivery_fee");
			try {
				shopCart.old_total_fee = ja.getString("old_total_fee");
			} catch (Exception e) {
			}
			try {
				// Unlike the list parsers, a missing status here gets no fallback value.
				shopCart.status = ja.getInt("status");
			} catch (Exception e) {
			}
			shopCart.trade_time = ja.getString("add_time");
			JSONArray list = ja.getJSONArray("list");
			for (int j = 0; j < list.length(); j++) {
				JSONObject jb = list.getJSONObject(j);
				GoodsCarts gc = new GoodsCarts();
				// In order details the item quantity comes from number and is stored in count_no.
				gc.count_no = jb.getInt("number");
				gc.goods_id = jb.getString("goods_id");
				gc.goods_name = jb.getString("goods_name");
				gc.type = jb.getString("type_name");
				try {
					gc.nowPrice = jb.getDouble("nowprice");
				} catch (Exception e) {
				}
				gc.price = jb.getDouble("price");
				// Image paths are relative: goods_url "a.jpg" becomes Tools.SERVER +
				// "/shop/a.jpg".
				gc.image_url = Tools.SERVER + "/shop/"
						+ jb.getString("goods_url");
				System.out.println("carts.image_url:" + gc.image_url);
				shopCart.list.add(gc);
			}
			return shopCart;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shopCart;
	}

	// 购物车
	public static ArrayList<ShopCart> listParserCarts(JSONObject json) {
		// Expects {data:[...]}, with one entry per shop in the cart and each entry holding its own
		// goods list; a missing data array yields an empty list.
		ArrayList<ShopCart> dataList = new ArrayList<ShopCart>();
		try {
			JSONArray js = json.getJSONArray("data");
			for (int i = 0; i < js.length(); i++) {
				JSONObject data = js.getJSONObject(i);
				ShopCart sc = new ShopCart();
				sc.shop_name = data.getString("shop_name");
				sc.easemob = data.getString("easemob");
				sc.total_fee = data.getString("total_fee");
				sc.total_no = data.getInt("total_count");
				sc.shop_id = data.getString("shop_id");
				try {
					sc.old_total_fee = data.getString("old_total_fee");
				} catch (Exception e) {
				}
				try {
					sc.yun_fee = data.getDouble("delivery_fee");
				} catch (Exception e) {
				}
				// A shop is appended to dataList only after all its goods parse, so a
				// JSONException drops that shop and every later one but keeps earlier ones; a
				// failure in the third shop returns the first two.
				JSONArray jas = data.getJSONArray("list");
				for (int j = 0; j < jas.length(); j++) {
					JSONObject cur = jas.getJSONObject(j);
					GoodsCarts gc = new GoodsCarts();
					gc.discount = cur.getDouble("discount");
					gc.goods_id = cur.getString("goods_id");
					gc.goods_name = cur.getString("goods_name");
					gc.image_url = Tools.SERVER + "/shop/"
							+ cur.getString("goods_url");
					gc.id = cur.getString("id");
					gc.is_promotion = cur.getInt("is_promotion");
					// Cart items carry number and count_no as separate fields, unlike order items,
					// where number fills count_no.
					gc.number = cur.getInt("number");
					gc.price = cur.getDouble("price");
					try {
						gc.nowPrice = cur.getDouble("nowprice");
					} catch (Exception e) {
					}
					gc.type = cur.getString("type");
					gc.type_id = cur.getString("type_id");
					gc.count_no = cur.getInt("count_no");

					sc.list.add(gc);
				}
				dataList.add(sc);
			}
			return dataList;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	public static ArrayList<ShopCart> getBuyerParserList(JSONArray js, int status) {

		// js is the order array itself, not a wrapped response; status is the fallback for orders
		// that lack their own status field.
		ArrayList<ShopCart> dataList = new ArrayList<ShopCart>();
		try {
			for (int i = 0; i < js.length(); i++) {
				JSONObject ja = js.getJSONObject(i);
				ShopCart sc = new ShopCart();
				// In the buyer list, easemob holds seller_easemob, the mirror of the seller list.
				sc.easemob = ja.getString("seller_easemob");
				sc.shop_id = ja.getString("shop_id");
				sc.trade_no = ja.getString("out_trade_no");
				sc.introduction = ja.getString("introduction");
				sc.shop_name = ja.getString("shop_name");
				sc.total_fee = ja.getString("total_fee");
				sc.total_no = ja.getInt("count_no");
				try {
					sc.yun_fee = ja.getDouble("delivery_fee");
				} catch (Exception e) {
				}
				try {
					sc.status = ja.getInt("status");
				} catch (Exception e) {
					// If the caller passes the filter it requested, for example NOT_PAY, orders
					// without a status are marked 1.
					sc.status = status;
				}
				try {
					sc.old_total_fee = ja.getString("old_total_fee");
				} catch (Exception e) {
				}
				sc.trade_time = ja.getString("add_time");
				JSONArray list = ja.getJSONArray("list");
				for (int j = 0; j < list.length(); j++) {
					JSONObject jb = list.getJSONObject(j);
					GoodsCarts gc = new GoodsCarts();
					gc.count_no = jb.getInt("number");
					gc.goods_id = jb.getString("goods_id");
					gc.goods_name = jb.getString("goods_name");
					gc.type = jb.getString("type_name");
					gc.price = jb.getDouble("price");
					try {
						gc.nowPrice = jb.getDouble("nowprice");
					} catch (Exception e) {

					}
					gc.image_url = Tools.SERVER + "/shop/"
							+ jb.getString("goods_url");
					sc.list.add(gc);
				}
				// As in listParserCarts, an order is appended only after its goods parse, so a
				// failure returns just the orders before it.
				dataList.add(sc);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	public static ArrayList<ShopCart> getSellerParserList(JSONArray json,
			int status) {

		// Unlike getBuyerParserList, this reads no shop_id or shop_name, and delivery_fee is
		// required here, so an order without it ends the parse.
		ArrayList<ShopCart> dataList = new ArrayList<ShopCart>();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject jo = json.getJSONObject(i);
				ShopCart shopCarts = new ShopCart();
				shopCarts.trade_no = jo.getString("out_trade_no");
				shopCarts.total_fee = jo.getString("total_fee");
				shopCarts.introduction = jo.getString("introduction");
				shopCarts.trade_time = jo.getString("add_time");
				// easemob holds the buyer's id here.
				shopCarts.easemob = jo.getString("buyer_easemob");
				shopCarts.total_no = jo.getInt("count_no");
				shopCarts.yun_fee = jo.getDouble("delivery_fee");
				try {
					shopCarts.old_total_fee = jo.getString("old_total_fee");
				} catch (Exception e) {
				}
				try {
					shopCarts.status = jo.getInt("status");
				} catch (Exception e) {
					shopCarts.status = status;
				}
				JSONArray js = jo.getJSONArray("list");
				for (int j = 0; j < js.length(); j++) {
					JSONObject je = js.getJSONObject(j);
					GoodsCarts carts = new GoodsCarts();
					carts.count_no = je.getInt("number");
					carts.goods_id = je.getString("goods_id");
					try {
						carts.nowPrice = je.getDouble("nowprice");
					} catch (Exception e) {
					}
					carts.image_url = Tools.SERVER + "/shop/"
							+ je.getString("goods_url");
					carts.goods_name = je.getString("goods_name");
					carts.price = je.getDouble("price");
					carts.type = je.getString("type_name");
					shopCarts.list.add(carts);
				}
				dataList.add(shopCarts);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
