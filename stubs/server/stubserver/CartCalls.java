/*
 * Part of the backend stand-in (see BackendServer): the shopping cart (addShopCart, getShopCart, updateShopCart,
 * delFromShopCart). Table carts: {id, easemob (buyer), type_id, goods_id, count_no}. A cart line points at one
 * model of a goods row: goods rows hold their models as type [{id, type, price, number (stock)}] and goods_url
 * [paths]; a goods item's discount in 折 (0-10) is that of its promotion that has not ended (DiscoveryCalls.promotion,
 * over the promotions table); the seller is the owner (easemob) of the goods' shop.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.BackendServer.done;
import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class CartCalls {

    private CartCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("addShopCart", r -> {
            String typeId = r.data.getString("type_id");
            JSONObject goods = goodsOfType(s, typeId);
            if (goods == null || goods.optInt("is_sale", 1) == 0) {
                return fail("该商品已下架");
            }
            JSONObject line = null;
            for (JSONObject row : s.table("carts")) {
                if (row.getString("easemob").equals(r.data.getString("easemob")) && row.getString("type_id").equals(typeId)) {
                    line = row;
                }
            }
            int count = r.data.getInt("count_no") + (line == null ? 0 : line.getInt("count_no"));
            if (count > type(goods, typeId).getInt("number")) {
                return fail("库存不足");
            }
            if (line == null) {
                line = new JSONObject().put("id", s.nextId("carts")).put("easemob", r.data.getString("easemob"))
                        .put("type_id", typeId).put("goods_id", goods.getString("goods_id"));
                s.table("carts").add(line);
            }
            line.put("count_no", count);
            return done("加入购物车成功");
        });
        s.calls.put("getShopCart", r -> {
            Map<String, JSONObject> shops = new LinkedHashMap<String, JSONObject>();
            for (Iterator<JSONObject> lines = s.table("carts").iterator(); lines.hasNext();) {
                JSONObject line = lines.next();
                if (!line.getString("easemob").equals(r.data.getString("easemob"))) {
                    continue;
                }
                JSONObject goods = goodsOfType(s, line.getString("type_id"));
                if (goods == null) {
                    lines.remove();
                    continue;
                }
                JSONObject type = type(goods, line.getString("type_id"));
                JSONObject shop = s.find("shops", "shop_id", goods.getString("shop_id"));
                JSONObject group = shops.get(goods.getString("shop_id"));
                if (group == null) {
                    group = new JSONObject().put("shop_id", shop.getString("shop_id")).put("shop_name", shop.getString("shop_name"))
                            .put("easemob", shop.getString("easemob")).put("delivery_fee", 0d).put("total_count", 0)
                            .put("total", 0d).put("list", new JSONArray());
                    shops.put(goods.getString("shop_id"), group);
                }
                double discount = discount(s, goods) / 10;
                double price = type.getDouble("price");
                int count = line.getInt("count_no");
                group.getJSONArray("list").put(new JSONObject().put("id", line.getString("id"))
                        .put("goods_id", goods.getString("goods_id")).put("goods_name", goods.getString("goods_name"))
                        .put("goods_url", firstImage(goods)).put("is_promotion", discount < 1 ? 1 : 0)
                        .put("discount", discount).put("number", type.getInt("number")).put("price", price)
                        .put("nowprice", price * discount).put("type", type.getString("type"))
                        .put("type_id", type.getString("id")).put("count_no", count));
                group.put("total_count", group.getInt("total_count") + count)
                        .put("total", group.getDouble("total") + price * discount * count);
            }
            if (shops.isEmpty() || r.data.optInt("pages", 1) > 1) {
                return fail("没有更多");
            }
            JSONArray data = new JSONArray();
            for (JSONObject group : shops.values()) {
                data.put(group.put("total_fee", money((Double) group.remove("total"))));
            }
            return ok(data);
        });
        s.calls.put("updateShopCart", r -> {
            JSONObject line = s.find("carts", "id", r.data.getString("id"));
            if (line == null) {
                return fail("购物车中没有该商品");
            }
            line.put("count_no", r.data.getInt("count_no"));
            return done("修改成功");
        });
        s.calls.put("delFromShopCart", r -> {
            JSONObject line = s.find("carts", "id", r.data.getString("id"));
            if (line == null) {
                return fail("购物车中没有该商品");
            }
            s.table("carts").remove(line);
            return done("删除成功");
        });
    }

    /** The goods row that holds the model with this id, or null. */
    static JSONObject goodsOfType(BackendServer s, String typeId) throws JSONException {
        for (JSONObject goods : s.table("goods")) {
            if (type(goods, typeId) != null) {
                return goods;
            }
        }
        return null;
    }

    /** The model of a goods row with this id, or null. */
    static JSONObject type(JSONObject goods, String typeId) throws JSONException {
        JSONArray types = goods.optJSONArray("type");
        for (int i = 0; types != null && i < types.length(); i++) {
            if (types.getJSONObject(i).getString("id").equals(typeId)) {
                return types.getJSONObject(i);
            }
        }
        return null;
    }

    /** The goods' discount in 折 (0-10): that of its promotion that has not ended, else 10. */
    static double discount(BackendServer s, JSONObject goods) throws JSONException {
        JSONObject promotion = DiscoveryCalls.promotion(s, goods);
        return promotion == null ? 10 : promotion.getDouble("discount");
    }

    static String firstImage(JSONObject goods) {
        JSONArray urls = goods.optJSONArray("goods_url");
        return urls == null || urls.length() == 0 ? "" : urls.optString(0);
    }

    static String money(double amount) {
        return String.format("%.2f", amount);
    }

    /** The rows of a table whose key has this value. */
    static List<JSONObject> all(BackendServer s, String table, String key, String value) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : s.table(table)) {
            if (row.optString(key).equals(value)) {
                rows.add(row);
            }
        }
        return rows;
    }
}
