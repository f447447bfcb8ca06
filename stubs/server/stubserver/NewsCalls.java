/*
 * Part of the backend stand-in (see BackendServer): the shop news a user reads. getMsgShopInfo lists, for each
 * shop the user collected (shopCollects) that has news, its latest item, newest first; getMessage lists one shop's
 * news. Table messages (rows as addMessage stores them): id, shop_id, easemob, title, content, img_url [path],
 * add_time in Unix seconds. The app reads a shop's news times (getMessage) in milliseconds and the inbox times in
 * seconds. getMessage with pages answers that page, newest first, and in "time" the time of the shop's newest item;
 * with time and nums it answers the items added after that time, less the first nums of them, and echoes the time.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class NewsCalls {

    private NewsCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("getMsgShopInfo", r -> {
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject collect : s.table("shopCollects")) {
                JSONObject shop = s.find("shops", "shop_id", collect.optString("shop_id"));
                List<JSONObject> news = news(s, collect.optString("shop_id"));
                if (shop == null || news.isEmpty() || !collect.optString("easemob").equals(r.data.getString("easemob"))) {
                    continue;
                }
                JSONArray ad = shop.optJSONArray("shop_ad");
                JSONObject item = new JSONObject().put("shop_id", shop.getString("shop_id"))
                        .put("shop_name", shop.getString("shop_name")).put("easemob", shop.getString("easemob"))
                        .put("shop_ad", ad == null || ad.length() == 0 ? "" : ad.getString(0))
                        .put("title", news.get(0).getString("title")).put("add_time", news.get(0).getString("add_time"));
                newestFirst(items, item);
            }
            return DiscoveryCalls.page(items, r.data);
        });
        s.calls.put("getMessage", r -> {
            List<JSONObject> news = news(s, r.data.getString("shop_id"));
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject message : news) {
                items.add(new JSONObject().put("title", message.getString("title"))
                        .put("content", message.getString("content")).put("img_url", message.getJSONArray("img_url"))
                        .put("add_time", String.valueOf(time(message) * 1000)));
            }
            if (!r.data.has("time")) {
                String newest = news.isEmpty() ? "0" : news.get(0).getString("add_time");
                return DiscoveryCalls.page(items, r.data).put("time", newest);
            }
            long after = Long.parseLong("0" + r.data.getString("time").trim());
            int newer = 0;
            while (newer < news.size() && time(news.get(newer)) > after) {
                newer++;
            }
            int skip = Math.max(r.data.optInt("nums"), 0);
            if (skip >= newer) {
                return fail("没有了");
            }
            List<JSONObject> rows = items.subList(Math.max(newer - skip - DiscoveryCalls.PAGE_SIZE, 0), newer - skip);
            return ok(new JSONArray(rows)).put("time", r.data.getString("time")).put("nums", rows.size());
        });
    }

    /** A shop's news, newest first. */
    private static List<JSONObject> news(BackendServer s, String shopId) throws JSONException {
        List<JSONObject> news = new ArrayList<JSONObject>();
        for (JSONObject message : s.table("messages")) {
            if (message.optString("shop_id").equals(shopId)) {
                newestFirst(news, message);
            }
        }
        return news;
    }

    /** Puts the row into rows, which stay newest first by add_time. */
    private static void newestFirst(List<JSONObject> rows, JSONObject row) throws JSONException {
        int at = 0;
        while (at < rows.size() && time(rows.get(at)) >= time(row)) {
            at++;
        }
        rows.add(at, row);
    }

    private static long time(JSONObject row) throws JSONException {
        return Long.parseLong(row.getString("add_time"));
    }
}
