/*
 * Part of the backend stand-in (see BackendServer): what a buyer finds and sees. The shop lists (getShopByCatId,
 * hotShop, getNewShopList, search type 1), the goods lists (getRecommend, getSpecialOfferGoods, search type 2),
 * a shop's goods (getShopGoods) and one shop or goods item (getShopInfo, getGoodsInfo).
 * Tables, rows keyed by the names the answers use:
 * - shops: shop_id, easemob (owner), shop_name, Introduction, province, city, district, address, latitude,
 *   longtitude, telNumber, phoneNumber, shop_ad [path], cat_id ["1".."15"], is_open, sale_start_time,
 *   sale_end_time, delivery_distance, delivery_limit, wchat_pay, ali_pay, is_hot, is_new, is_recommend, collec, view;
 * - goods: goods_id, shop_id, goods_name, introduction, goods_price, goods_url [path], is_sale, is_recommend,
 *   type [{id, number, price, type}], collec, add_time;
 * - promotions: goods_id, shop_id, discount (折, 0-10), start_time and end_time (Unix seconds).
 * A goods item joins its shop and its promotion that has not ended; a shop's is_promotion and discount come from
 * the running promotions of its goods. distance is in metres from the coordinates sent. Lists are paged by
 * pages, PAGE_SIZE rows a page; a page past the end answers resultCode 0 "没有更多", which ends the app's list.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class DiscoveryCalls {

    static final int PAGE_SIZE = 10;
    /** Shop keys an answer never shows: the payout accounts (getPayInfo's). */
    private static final String[] PRIVATE = {"wchat_pay", "ali_pay"};
    private static final String[] SHOP_JOIN = {"shop_name", "telNumber", "easemob", "delivery_distance", "delivery_limit"};

    private interface Filter {
        boolean keep(JSONObject row) throws JSONException;
    }

    private DiscoveryCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("getShopByCatId", r -> shopPage(s, r.data, shop -> has(shop.optJSONArray("cat_id"),
                r.data.getString("cat_id")) && inArea(shop, r.data)));
        s.calls.put("hotShop", r -> shopPage(s, r.data, shop -> shop.optInt("is_hot") == 1 && inArea(shop, r.data)));
        s.calls.put("getNewShopList", r -> shopPage(s, r.data,
                shop -> shop.optInt("is_new") == 1 && inArea(shop, r.data)));
        s.calls.put("getRecommend", r -> goodsPage(s, r.data,
                goods -> goods.optInt("is_recommend") == 1 && inArea(shopOf(s, goods), r.data)));
        s.calls.put("getSpecialOfferGoods", r -> goodsPage(s, r.data,
                goods -> promotion(s, goods) != null && inArea(shopOf(s, goods), r.data)));
        s.calls.put("search", r -> {
            final String words = r.data.optString("key_words").trim().toLowerCase();
            if (r.data.optInt("type") == 2) {
                return goodsPage(s, r.data, goods -> goods.optString("goods_name").toLowerCase().contains(words)
                        && inArea(shopOf(s, goods), r.data));
            }
            return shopPage(s, r.data, shop -> shop.optString("shop_name").toLowerCase().contains(words)
                    && inArea(shop, r.data));
        });
        s.calls.put("getShopInfo", r -> {
            JSONObject shop = s.find("shops", "shop_id", r.data.getString("shop_id"));
            if (shop == null) {
                return fail("该店铺不存在");
            }
            if (!"1".equals(r.data.optString("seller"))) {
                shop.put("view", shop.optInt("view") + 1);
            }
            return ok(shopItem(s, shop, r.data));
        });
        s.calls.put("getGoodsInfo", r -> {
            JSONObject goods = s.find("goods", "goods_id", r.data.getString("goods_id"));
            return goods == null ? fail("该商品不存在") : ok(goodsItem(s, goods, r.data));
        });
        s.calls.put("getShopGoods", r -> {
            boolean all = "true".equals(r.data.optString("all"));
            JSONArray data = new JSONArray();
            for (JSONObject goods : s.table("goods")) {
                if (goods.optString("shop_id").equals(r.data.getString("shop_id"))
                        && (all || goods.optInt("is_sale", 1) == 1)) {
                    data.put(goodsItem(s, goods, r.data));
                }
            }
            return data.length() == 0 ? fail("请上传商品") : ok(data);
        });
    }

    // ---- items ----

    /** A shop as the app reads it: the stored keys less the payout accounts, distance and promotion. */
    static JSONObject shopItem(BackendServer s, JSONObject shop, JSONObject at) throws JSONException {
        JSONObject item = new JSONObject(shop.toString());
        for (String key : PRIVATE) {
            item.remove(key);
        }
        for (String flag : new String[] {"is_hot", "is_new", "is_recommend", "collec", "view"}) {
            item.put(flag, shop.optInt(flag));
        }
        item.put("is_open", shop.optInt("is_open", 1));
        double discount = 10;
        boolean running = false;
        for (JSONObject goods : s.table("goods")) {
            JSONObject promotion = goods.optString("shop_id").equals(shop.optString("shop_id"))
                    && goods.optInt("is_sale", 1) == 1 ? promotion(s, goods) : null;
            if (promotion != null) {
                running = true;
                discount = Math.min(discount, promotion.getDouble("discount"));
            }
        }
        item.put("is_promotion", running ? 1 : 0).put("discount", discount);
        return item.put("distance", distance(shop, at));
    }

    /** A goods item as the app reads it: the stored keys, its shop's name, phone, owner and delivery, its promotion. */
    static JSONObject goodsItem(BackendServer s, JSONObject goods, JSONObject at) throws JSONException {
        JSONObject item = new JSONObject(goods.toString());
        JSONObject shop = shopOf(s, goods);
        for (String key : SHOP_JOIN) {
            item.put(key, shop.opt(key));
        }
        if (!item.has("goods_price")) {
            MyGoodsCalls.price(item);
        }
        JSONObject promotion = promotion(s, goods);
        item.put("is_sale", goods.optInt("is_sale", 1)).put("is_recommend", goods.optInt("is_recommend"))
                .put("collec", goods.optInt("collec")).put("is_promotion", promotion == null ? 0 : 1)
                .put("discount", promotion == null ? 10 : promotion.getDouble("discount"));
        if (promotion != null) {
            double price = Math.round(item.getDouble("goods_price") * promotion.getDouble("discount") * 10) / 100d;
            item.put("promotion_price", price).put("start_time", String.valueOf(promotion.getLong("start_time")))
                    .put("end_time", String.valueOf(promotion.getLong("end_time")));
        }
        return item.put("distance", distance(shop, at));
    }

    /** The goods item's last promotion that has not ended, or null. */
    static JSONObject promotion(BackendServer s, JSONObject goods) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject found = null;
        for (JSONObject promotion : s.table("promotions")) {
            if (promotion.optString("goods_id").equals(goods.optString("goods_id")) && promotion.getLong("end_time") > now) {
                found = promotion;
            }
        }
        return found;
    }

    static JSONObject shopOf(BackendServer s, JSONObject goods) {
        JSONObject shop = s.find("shops", "shop_id", goods.optString("shop_id"));
        return shop == null ? new JSONObject() : shop;
    }

    // ---- lists ----

    /** One page of the matching shops, nearest first, with the page count. */
    static JSONObject shopPage(BackendServer s, JSONObject data, Filter filter) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject shop : s.table("shops")) {
            if (filter.keep(shop)) {
                items.add(shopItem(s, shop, data));
            }
        }
        return page(nearestFirst(items), data);
    }

    /** One page of the matching goods on sale, nearest first. */
    static JSONObject goodsPage(BackendServer s, JSONObject data, Filter filter) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject goods : s.table("goods")) {
            if (goods.optInt("is_sale", 1) == 1 && filter.keep(goods)) {
                items.add(goodsItem(s, goods, data));
            }
        }
        return page(nearestFirst(items), data);
    }

    static List<JSONObject> nearestFirst(List<JSONObject> items) {
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
            }
        });
        return items;
    }

    /** The rows of page data.pages (from 1), or "没有更多" past the end; pages in the answer is the page count. */
    static JSONObject page(List<JSONObject> items, JSONObject data) throws JSONException {
        int first = (Math.max(data.optInt("pages", 1), 1) - 1) * PAGE_SIZE;
        if (first >= items.size()) {
            return fail("没有更多");
        }
        JSONArray rows = new JSONArray(items.subList(first, Math.min(first + PAGE_SIZE, items.size())));
        return ok(rows).put("pages", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    // ---- place ----

    /** In the city sent (when one is) and the district sent (unless none or "全城"); "北京" matches "北京市". */
    static boolean inArea(JSONObject shop, JSONObject data) {
        String city = data.optString("city").replace("市", "");
        String district = data.optString("district");
        return (city.isEmpty() || shop.optString("city").replace("市", "").equals(city))
                && (district.isEmpty() || "全城".equals(district) || shop.optString("district").equals(district));
    }

    /** Metres between the shop and the lat/lng sent, on a sphere of the earth's mean radius. */
    static double distance(JSONObject shop, JSONObject at) {
        double lat1 = Math.toRadians(shop.optDouble("latitude", 0));
        double lat2 = Math.toRadians(at.optDouble("lat", 0));
        double dLng = Math.toRadians(shop.optDouble("longtitude", 0) - at.optDouble("lng", 0));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }

    static boolean has(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
