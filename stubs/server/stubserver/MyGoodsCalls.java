/*
 * Part of the backend stand-in (see BackendServer): the seller's goods (addGoods, upDategoods, delGoods, delType),
 * its time-limited promotions (addPromotion, delPromotion) and the shop news it publishes (addMessage).
 * Tables: goods (one row per goods item in the keys DiscoveryCalls lists; its models in "type" as
 * {id, type, price, number}, ids unique over all goods; goods_price is the lowest model price), promotions (one
 * row per promoted goods item: goods_id, shop_id, discount 0-10, start_time and end_time in Unix seconds; the
 * answers of DiscoveryCalls and CartCalls join it through DiscoveryCalls.promotion) and messages (one row per news item: id, shop_id, easemob, title, content (HTML),
 * img_url [path], add_time in Unix seconds).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import static stubserver.BackendServer.done;
import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class MyGoodsCalls {

    private MyGoodsCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("addGoods", r -> {
            JSONObject shop = s.find("shops", "shop_id", r.data.optString("shop_id"));
            if (shop == null) {
                return fail("店铺不存在");
            }
            JSONObject goods = new JSONObject()
                    .put("goods_id", s.nextId("goods"))
                    .put("shop_id", shop.getString("shop_id"))
                    .put("goods_url", new JSONArray())
                    .put("type", new JSONArray())
                    .put("is_sale", 1).put("is_recommend", 0).put("is_promotion", 0).put("discount", 10d).put("collec", 0)
                    .put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            update(s, goods, r);
            s.table("goods").add(goods);
            return ok(new JSONObject().put("goodsinfo", DiscoveryCalls.goodsItem(s, goods, r.data)));
        });
        s.calls.put("upDategoods", r -> {
            JSONObject goods = ownGoods(s, r.data);
            if (goods == null) {
                return fail("商品不存在");
            }
            update(s, goods, r);
            return ok(new JSONObject().put("goodsinfo", DiscoveryCalls.goodsItem(s, goods, r.data)));
        });
        s.calls.put("delGoods", r -> {
            JSONObject goods = ownGoods(s, r.data);
            if (goods == null) {
                return fail("商品不存在");
            }
            s.table("goods").remove(goods);
            for (String table : new String[] {"promotions", "goodsCollects", "carts"}) {
                for (Iterator<JSONObject> rows = s.table(table).iterator(); rows.hasNext();) {
                    JSONObject row = rows.next();
                    if (row.optString("goods_id").equals(goods.getString("goods_id"))
                            || typeIndex(goods, row.optString("type_id")) >= 0) {
                        rows.remove();
                    }
                }
            }
            return done("商品删除成功");
        });
        s.calls.put("delType", r -> {
            String id = r.data.optString("id");
            for (JSONObject goods : s.table("goods")) {
                int at = typeIndex(goods, id);
                if (at >= 0) {
                    goods.getJSONArray("type").remove(at);
                    price(goods);
                    return done("删除成功");
                }
            }
            return fail("该型号不存在");
        });
        s.calls.put("addPromotion", r -> {
            double discount;
            long start;
            long end;
            try {
                discount = Double.parseDouble(r.data.getString("discount"));
                SimpleDateFormat minutes = new SimpleDateFormat("yyyyMMddHHmm");
                minutes.setLenient(false);
                start = minutes.parse(r.data.getString("start_time")).getTime() / 1000;
                end = minutes.parse(r.data.getString("end_time")).getTime() / 1000;
            } catch (Exception e) {
                return fail("活动设置有误");
            }
            JSONArray list = r.data.optJSONArray("list");
            if (list == null || list.length() == 0 || discount <= 0 || discount >= 10 || end < start) {
                return fail("活动设置有误");
            }
            String shopId = r.data.optString("shop_id");
            for (int i = 0; i < list.length(); i++) {
                JSONObject goods = s.find("goods", "goods_id", list.getString(i));
                if (goods == null || !goods.getString("shop_id").equals(shopId) || goods.getInt("is_sale") != 1) {
                    return fail("商品不存在或已下架");
                }
            }
            for (int i = 0; i < list.length(); i++) {
                endPromotion(s, list.getString(i));
                s.table("promotions").add(new JSONObject().put("goods_id", list.getString(i)).put("shop_id", shopId)
                        .put("discount", discount).put("start_time", start).put("end_time", end));
            }
            return ok(new JSONObject().put("start_time", String.valueOf(start)).put("end_time", String.valueOf(end)));
        });
        s.calls.put("delPromotion", r -> {
            JSONObject goods = ownGoods(s, r.data);
            if (goods == null) {
                return fail("商品不存在");
            }
            endPromotion(s, goods.getString("goods_id"));
            return done("操作成功");
        });
        s.calls.put("addMessage", r -> {
            JSONObject shop = s.find("shops", "shop_id", r.data.optString("shop_id"));
            if (shop == null || !shop.getString("easemob").equals(r.data.optString("easemob"))) {
                return fail("店铺不存在");
            }
            JSONArray images = MyShopCalls.pictures(new JSONArray(), r);
            s.table("messages").add(new JSONObject()
                    .put("id", s.nextId("messages"))
                    .put("shop_id", shop.getString("shop_id"))
                    .put("easemob", shop.getString("easemob"))
                    .put("title", r.data.optString("title"))
                    .put("content", r.data.optString("content"))
                    .put("img_url", images)
                    .put("add_time", String.valueOf(System.currentTimeMillis() / 1000)));
            return done("发布成功");
        });
    }

    /** Removes the promotions of a goods item. */
    static void endPromotion(BackendServer s, String goodsId) throws JSONException {
        for (Iterator<JSONObject> rows = s.table("promotions").iterator(); rows.hasNext();) {
            if (rows.next().optString("goods_id").equals(goodsId)) {
                rows.remove();
            }
        }
    }

    /** The goods item of data.goods_id when it belongs to data.shop_id. */
    private static JSONObject ownGoods(BackendServer s, JSONObject data) throws JSONException {
        JSONObject goods = s.find("goods", "goods_id", data.optString("goods_id"));
        return goods != null && goods.getString("shop_id").equals(data.optString("shop_id")) ? goods : null;
    }

    /**
     * Puts the sent texts on the goods, drops the pictures at the indexes in site and appends the uploaded ones
     * (MyShopCalls.pictures), and sets the models of
     * list: one with an id changes that model, one without gets a new id; models not listed stay.
     */
    private static void update(BackendServer s, JSONObject goods, BackendServer.Request r) throws JSONException {
        for (String key : new String[] {"goods_name", "introduction", "is_recommend"}) {
            if (r.data.has(key)) {
                goods.put(key, r.data.get(key));
            }
        }
        goods.put("goods_url", MyShopCalls.pictures(goods.getJSONArray("goods_url"), r));
        JSONArray list = r.data.optJSONArray("list");
        JSONArray types = goods.getJSONArray("type");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject sent = list.getJSONObject(i);
            int at = typeIndex(goods, sent.optString("id"));
            JSONObject type = at >= 0 ? types.getJSONObject(at) : new JSONObject().put("id", s.nextId("types"));
            type.put("type", sent.getString("type")).put("price", sent.getDouble("price"))
                    .put("number", sent.getInt("number"));
            if (at < 0) {
                types.put(type);
            }
        }
        price(goods);
    }

    /** The goods price is its lowest model price. */
    static void price(JSONObject goods) throws JSONException {
        JSONArray types = goods.getJSONArray("type");
        double lowest = types.length() == 0 ? 0 : Double.MAX_VALUE;
        for (int i = 0; i < types.length(); i++) {
            lowest = Math.min(lowest, types.getJSONObject(i).getDouble("price"));
        }
        goods.put("goods_price", lowest);
    }

    private static int typeIndex(JSONObject goods, String id) throws JSONException {
        JSONArray types = goods.getJSONArray("type");
        for (int i = 0; !id.isEmpty() && i < types.length(); i++) {
            if (types.getJSONObject(i).getString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
