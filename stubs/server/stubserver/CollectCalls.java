/*
 * Part of the backend stand-in (see BackendServer): a user's collected shops and goods. addShopCollec,
 * delShopCollec, getShopCollec, addGoodsCollec, delGoodsCollec, getGoodsCollec. Tables shopCollects {easemob,
 * shop_id} and goodsCollects {easemob, goods_id}; adding twice keeps one row, and the collec count of the shop or
 * goods row follows. The lists show the newest collected first, as DiscoveryCalls renders shops and goods, paged
 * the same way.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.BackendServer.done;
import static stubserver.BackendServer.fail;

final class CollectCalls {

    private CollectCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("addShopCollec", r -> collect(s, r.data, "shopCollects", "shops", "shop_id", true));
        s.calls.put("delShopCollec", r -> collect(s, r.data, "shopCollects", "shops", "shop_id", false));
        s.calls.put("addGoodsCollec", r -> collect(s, r.data, "goodsCollects", "goods", "goods_id", true));
        s.calls.put("delGoodsCollec", r -> collect(s, r.data, "goodsCollects", "goods", "goods_id", false));
        s.calls.put("getShopCollec", r -> {
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject shop : collected(s, r.data, "shopCollects", "shops", "shop_id")) {
                items.add(DiscoveryCalls.shopItem(s, shop, r.data));
            }
            return DiscoveryCalls.page(items, r.data);
        });
        s.calls.put("getGoodsCollec", r -> {
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject goods : collected(s, r.data, "goodsCollects", "goods", "goods_id")) {
                if (goods.optInt("is_sale", 1) == 1) {
                    items.add(DiscoveryCalls.goodsItem(s, goods, r.data));
                }
            }
            return DiscoveryCalls.page(items, r.data);
        });
    }

    /** Adds or removes the user's row for the item and keeps the item's collec count. */
    private static JSONObject collect(BackendServer s, JSONObject data, String table, String items, String key,
            boolean add) throws JSONException {
        String easemob = data.getString("easemob");
        String id = data.getString(key);
        JSONObject item = s.find(items, key, id);
        if (easemob.isEmpty() || item == null) {
            return fail(easemob.isEmpty() ? "请先登录" : "没有找到");
        }
        JSONObject row = null;
        for (JSONObject each : s.table(table)) {
            if (each.optString("easemob").equals(easemob) && each.optString(key).equals(id)) {
                row = each;
            }
        }
        if (add && row == null) {
            s.table(table).add(new JSONObject().put("easemob", easemob).put(key, id));
            item.put("collec", item.optInt("collec") + 1);
        } else if (!add && row != null) {
            s.table(table).remove(row);
            item.put("collec", Math.max(item.optInt("collec") - 1, 0));
        }
        return done(add ? "收藏成功" : "删除成功");
    }

    /** The user's collected rows of the items table, newest first. */
    private static List<JSONObject> collected(BackendServer s, JSONObject data, String table, String items, String key)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject each : s.table(table)) {
            JSONObject item = s.find(items, key, each.optString(key));
            if (each.optString("easemob").equals(data.getString("easemob")) && item != null) {
                rows.add(0, item);
            }
        }
        return rows;
    }
}
