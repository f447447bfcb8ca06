/*
 * Holds one shop's goods and a category table for the screens that show them. initType fills a
 * fixed map of fifteen categories keyed "1" to "15". intData posts a getShopGoods request for the
 * stored shop id and sorts each returned item into on-sale and off-sale lists, plus recommended
 * and promotion maps keyed by goods_id. The request is asynchronous, so the collections read as
 * empty until the OnLoadingListner's OnSuccess fires. Failures reach onFailure with a message.
 */
package com.quamenia.lct;

import com.quamenia.utils.Tools;
import android.support.v4.util.ArrayMap;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsType;
import com.quamenia.bean.Type;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	商家商品信息管理类
 */
public class MyShopHelper {
	/**
	 * Goods whose is_sale is 1, in the order the server sent them.
	 */
	private ArrayList<Goods> saleList = new ArrayList<Goods>();
	/**
	 * Goods with any other is_sale value.
	 */
	private ArrayList<Goods> unSaleList = new ArrayList<Goods>();
	/**
	 * On-sale goods whose is_recommend is 1. A repeated goods_id replaces the earlier entry.
	 */
	private ArrayMap<String, Goods> recommandList = new ArrayMap<String, Goods>();
	/**
	 * Goods with is_promotion 1, whether on sale or not.
	 */
	private ArrayMap<String, Goods> timeLimitList = new ArrayMap<String, Goods>();
	private ArrayMap<String, Type> typeList = new ArrayMap<String, Type>();
	/**
	 * May stay null; every callback checks for null before using it.
	 */
	private OnLoadingListner onLoadingListner;
	
	/**
	 * Each category gets a string id, a display name and resId, the drawable shown for it.
	 * Clearing first removes any entries put there through setTypeList.
	 */
	public void initType() {
		typeList.clear();
		Type type1 = new Type();
		type1.id = "1";
		type1.name = "精品服饰";
		type1.resId = R.drawable.home_fushi;
		typeList.put(type1.id, type1);
		Type type2 = new Type();
		type2.id = "2";
		type2.name = "时尚鞋靴";
		type2.resId = R.drawable.home_xiexue;
		typeList.put(type2.id, type2);
		Type type3 = new Type();
		type3.id = "3";
		type3.name = "箱包配件";
		type3.resId = R.drawable.home_xiangbao;
		typeList.put(type3.id, type3);
		Type type4 = new Type();
		type4.id = "4";
		type4.name = "手机数码";
		type4.resId = R.drawable.home_shuma;
		typeList.put(type4.id, type4);
		Type type5 = new Type();
		type5.id = "5";
		type5.name = "妈咪宝贝";
		type5.resId = R.drawable.home_mami;
		typeList.put(type5.id, type5);
		Type type6 = new Type();
		type6.id = "6";
		type6.name = "日用百货";
		type6.resId = R.drawable.home_baihuo;
		typeList.put(type6.id, type6);
		Type type7 = new Type();
		type7.id = "7";
		type7.name = "珠宝配饰";
		type7.resId = R.drawable.home_zhubao;
		typeList.put(type7.id, type7);
		Type type8 = new Type();
		type8.id = "8";
		type8.name = "运动户外";
		type8.resId = R.drawable.home_yundong;
		typeList.put(type8.id, type8);
		Type type9 = new Type();
		type9.id = "9";
		type9.name = "家电办公";
		type9.resId = R.drawable.home_jiadian;
		typeList.put(type9.id, type9);
		Type type10 = new Type();
		type10.id = "10";
		type10.name = "美食茶铺";
		type10.resId = R.drawable.home_chajiu;
		typeList.put(type10.id, type10);
		Type type11 = new Type();
		type11.id = "11";
		type11.name = "护肤彩妆";
		type11.resId = R.drawable.home_hufu;
		typeList.put(type11.id, type11);
		Type type12 = new Type();
		type12.id = "12";
		type12.name = "家具建材";
		type12.resId = R.drawable.home_jiancai;
		typeList.put(type12.id, type12);
		Type type13 = new Type();
		type13.id = "13";
		type13.name = "家居家纺";
		type13.resId = R.drawable.home_jiafang;
		typeList.put(type13.id, type13);
		Type type14 = new Type();
		type14.id = "14";
		type14.name = "花鸟文娱";
		type14.resId = R.drawable.home_wenyu;
		typeList.put(type14.id, type14);
		Type type15 = new Type();
		type15.id = "15";
		type15.name = "动漫游戏";
		type15.resId = R.drawable.home_dongman;
		typeList.put(type15.id, type15);
	}

	/**
	 * Returns as soon as the request is sent. Because the collections are cleared synchronously
	 * first, anything reading them before the callback sees them empty.
	 */
	public void intData() { 
		// The lists and the recommend and time-limit maps are refilled from the answer.
		saleList.clear();
		unSaleList.clear();
		recommandList.clear();
		timeLimitList.clear();

		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("shop_id", PreferenceUtils.getInstance().getShopId());
			// "all" is sent as the string "true", not as a JSON boolean.
			data.put("all", "true");
			json.put("data", data);
			json.put("transCode", "getShopGoods");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("jsonStr", json.toString());
		LogUtils.logV(json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php",
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						if(getOnLoadingListner()!=null){
							getOnLoadingListner().onFailure("网络异常");
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.logV(responseInfo.result);
						if (responseInfo.statusCode == 200) {
							try {
								LogUtils.logV(responseInfo.result);
								JSONObject result_data = new JSONObject(
										responseInfo.result);
								// A resultCode other than 1 is reported through onFailure with the
								// "请上传商品" message, and the lists stay empty.
								if (result_data.getInt("resultCode") == 1) {
									JSONArray array = result_data
											.getJSONArray("data");
									// A missing required key in any item throws into the outer
									// catch. That stops the whole load with the items parsed
									// before it already placed in the lists, and OnSuccess is not
									// called.
									for (int i = 0; i < array.length(); i++) {
										JSONObject curgoods = array
												.getJSONObject(i);
										Goods goods = new Goods();
										goods.goods_name = curgoods
												.getString("goods_name");
										goods.is_promotion = curgoods
												.getInt("is_promotion");
										goods.discount = curgoods
												.getDouble("discount");
										goods.goods_price = curgoods
												.getDouble("goods_price");
										// Promotion price and times are read only for promotion
										// goods; for others these fields keep their Goods
										// defaults.
										if (goods.is_promotion == 1) {
											goods.promotion_price = curgoods
													.getDouble("promotion_price");
											goods.start_time = curgoods
													.getString("start_time");
											goods.end_time = curgoods
													.getString("end_time");

										}

										JSONArray urlArrays = curgoods
												.getJSONArray("goods_url");
										String[] urls = new String[urlArrays
												.length()];
										// Each relative path is made absolute: "upload/a.jpg"
										// becomes Tools.SERVER + "/quamenia/upload/a.jpg".
										for (int j = 0; j < urlArrays.length(); j++) {
											urls[j] = Tools.SERVER + "/quamenia/"
													+ urlArrays.get(j);
										}
										JSONArray typearry = curgoods
												.getJSONArray("type");// 规格
										for (int j = 0; j < typearry.length(); j++) {
											// Each element is read with getString and parsed
											// again, so it may be either a JSON object or a string
											// holding one.
											JSONObject object = new JSONObject(
													typearry.getString(j));
											GoodsType type = new GoodsType();
											type.id = object.getString("id");
											type.count = object.getInt("number");
											type.price = object
													.getDouble("price");
											type.type = object.getString("type");
											goods.list.add(type);
										}
										goods.url = urls;
										goods.goods_id = curgoods
												.getString("goods_id");
										goods.collection_num = curgoods
												.getInt("collec");
										// is_recommend is optional: a missing or non-numeric value
										// counts as 0.
										try {
											goods.is_recommand = curgoods.getInt("is_recommend");
										} catch (Exception e) {
											goods.is_recommand=0;
										}
										goods.add_time = curgoods
										.getString("add_time");
										goods.introduction = curgoods
												.getString("introduction");
										goods.is_sale = curgoods
												.getInt("is_sale");
										// Recommendation is only considered for goods on sale. An
										// item with is_sale 0 and is_recommend 1 lands only in
										// unSaleList.
										if (goods.is_sale == 1) {
											if(goods.is_recommand==1){
												recommandList.put(goods.goods_id, goods);
											}
											saleList.add(goods);
										} else {
											unSaleList.add(goods);
										}
										// This is checked apart from sale state, so one item can
										// sit in saleList, recommandList and timeLimitList at
										// once.
										if(goods.is_promotion==1){
											timeLimitList.put(goods.goods_id, goods);
										}
									}
									// Reached only after every item has been parsed and placed.
									if(getOnLoadingListner()!=null){
										getOnLoadingListner().OnSuccess();
									}
								} else {
									if(getOnLoadingListner()!=null){
										getOnLoadingListner().onFailure("请上传商品");
									}
								}
							} catch (Exception e) {
								if(getOnLoadingListner()!=null){
									getOnLoadingListner().onFailure("后台数据返回有误");
								}
								e.printStackTrace();
							}
						}else{
							if(getOnLoadingListner()!=null){
								getOnLoadingListner().onFailure("网络异常");
							}
						}
					}
				});
	}

	/**
	 * The getters hand out the live collections that intData fills, not copies.
	 */
	public ArrayList<Goods> getSaleList() {
		return saleList;
	}

	/**
	 * The setters swap the reference; the next intData clears and refills whatever collection was
	 * set.
	 */
	public void setSaleList(ArrayList<Goods> saleList) {
		this.saleList = saleList;
	}

	public ArrayList<Goods> getUnSaleList() {
		return unSaleList;
	}

	public void setUnSaleList(ArrayList<Goods> unSaleList) {
		this.unSaleList = unSaleList;
	}

	public ArrayMap<String, Goods> getRecommandList() {
		return recommandList;
	}

	public void setRecommandList(ArrayMap<String, Goods> recommandList) {
		this.recommandList = recommandList;
	}

	public ArrayMap<String, Goods> getTimeLimitList() {
		return timeLimitList;
	}

	public void setTimeLimitList(ArrayMap<String, Goods> timeLimitList) {
		this.timeLimitList = timeLimitList;
	}

	public ArrayMap<String, Type> getTypeList() {
		return typeList;
	}

	public void setTypeList(ArrayMap<String, Type> typeList) {
		this.typeList = typeList;
	}

	public OnLoadingListner getOnLoadingListner() {
		return onLoadingListner;
	}

	public void setOnLoadingListner(OnLoadingListner onLoadingListner) {
		this.onLoadingListner = onLoadingListner;
	}

	public interface OnLoadingListner {
		public void OnSuccess();

		public void onFailure(String msg);
	}
	
	public void clear() {
		saleList.clear();
		unSaleList.clear();
		timeLimitList.clear();
		recommandList.clear();
		typeList.clear();
		// System.gc only asks the runtime to collect; it does not force it.
		System.gc();
	}
	/**
	 * After this every getter returns null. intData or clear must not be called again on this
	 * instance.
	 */
	public void setNull(){
		clear();
		saleList = null;
		unSaleList =null;
		timeLimitList = null;
		recommandList = null;
		typeList = null;
	}
	@Override
	protected void finalize() throws Throwable {
		// Logs when the runtime finalizes this object, before the memory is reclaimed.
		LogUtils.logV("单利模式已经销毁了...");
		super.finalize();
	}
}
