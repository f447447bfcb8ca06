/*
 * Part of the backend stand-in (see BackendServer): the seller's calls about the own shop (addShop, upDateShop,
 * setSale taking goods off sale and back, getPayInfo) and the shop certificates (getLicense, upLicense,
 * updateLicense). Tables: shops (one row per shop in the keys DiscoveryCalls lists; opening hours "HH:mm"; a new
 * shop stands where its owner was last located, else in the centre of its city), goods (is_sale, is_recommend),
 * promotions (ended by setSale), users (shop_id of the owner) and licences (one row per easemob: name, address,
 * idNumber and the paths of idCard_A, idCard_B, businessLicense, healthLicense). The dashboard reads the shop and all
 * its goods through DiscoveryCalls' getShopInfo and getShopGoods (seller "1", all "true").
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.BackendServer.done;
import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class MyShopCalls {

    /** What addShop and upDateShop may set, as sent; a key that is absent keeps the stored value. */
    private static final String[] SHOP_KEYS = {"shop_name", "province", "city", "district", "address", "phoneNumber",
            "telNumber", "Introduction", "delivery_distance", "delivery_limit", "cat_id", "wchat_pay", "ali_pay",
            "sale_start_time", "sale_end_time", "is_open"};
    private static final String[] LICENCE_TEXTS = {"name", "address", "idNumber"};
    private static final String[] LICENCE_FILES = {"idCard_A", "idCard_B", "businessLicense", "healthLicense"};

    private MyShopCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("addShop", r -> {
            JSONObject owner = s.find("users", "easemob", r.data.optString("easemob"));
            if (owner == null) {
                return fail("没查询到该用户.");
            }
            JSONObject shop = new JSONObject()
                    .put("shop_id", s.nextId("shops"))
                    .put("easemob", owner.getString("easemob"))
                    .put("shop_ad", new JSONArray())
                    .put("is_open", 1).put("sale_start_time", "08:00").put("sale_end_time", "24:00")
                    .put("is_new", 1).put("is_hot", 0).put("is_recommend", 0).put("collec", 0).put("view", 0)
                    .put("wchat_pay", "").put("ali_pay", "");
            update(s, shop, r);
            double[] place = place(s, owner, shop);
            shop.put("latitude", place[0]).put("longtitude", place[1]);
            s.table("shops").add(shop);
            owner.put("shop_id", shop.getString("shop_id"));
            return ok(new JSONObject().put("shop_id", shop.getString("shop_id")));
        });
        s.calls.put("upDateShop", r -> {
            JSONObject shop = s.find("shops", "shop_id", r.data.optString("shop_id"));
            if (shop == null) {
                return fail("店铺不存在");
            }
            update(s, shop, r);
            return done("修改成功");
        });
        s.calls.put("setSale", r -> {
            JSONObject goods = s.find("goods", "goods_id", r.data.optString("goods_id"));
            if (goods == null || !goods.getString("shop_id").equals(r.data.optString("shop_id"))) {
                return fail("商品不存在");
            }
            // as the app shows it: the goods leaves its promotion and the recommendations
            goods.put("is_sale", r.data.getInt("is_sale")).put("is_recommend", 0);
            MyGoodsCalls.endPromotion(s, goods.getString("goods_id"));
            return done("操作成功");
        });
        s.calls.put("getPayInfo", r -> {
            JSONObject shop = s.find("shops", "shop_id", r.data.optString("shop_id"));
            if (shop == null) {
                return fail("店铺不存在");
            }
            return ok(new JSONObject().put("wchat_pay", shop.optString("wchat_pay"))
                    .put("ali_pay", shop.optString("ali_pay")));
        });
        s.calls.put("getLicense", r -> {
            JSONObject licence = s.find("licences", "easemob", r.data.optString("easemob"));
            if (licence == null) {
                return fail("您还没有上传证件");
            }
            JSONObject data = new JSONObject();
            for (String key : LICENCE_TEXTS) {
                data.put(key, licence.optString(key));
            }
            for (String key : LICENCE_FILES) {
                data.put(key, licence.optString(key));
            }
            return ok(data);
        });
        BackendServer.Call saveLicence = r -> {
            String easemob = r.data.optString("easemob");
            if (s.find("users", "easemob", easemob) == null) {
                return fail("没查询到该用户.");
            }
            JSONObject licence = s.find("licences", "easemob", easemob);
            if (licence == null) {
                licence = new JSONObject().put("easemob", easemob);
                s.table("licences").add(licence);
            }
            for (String key : LICENCE_TEXTS) {
                licence.put(key, r.data.optString(key));
            }
            // an image that is not sent again stays
            for (String key : LICENCE_FILES) {
                if (r.files.containsKey(key)) {
                    licence.put(key, r.files.get(key));
                }
            }
            return done("上传成功");
        };
        s.calls.put("upLicense", saveLicence);
        s.calls.put("updateLicense", saveLicence);
    }

    /** Puts the sent shop keys on the row and sets its photos (pictures). */
    private static void update(BackendServer s, JSONObject shop, BackendServer.Request r) throws JSONException {
        for (String key : SHOP_KEYS) {
            if (r.data.has(key)) {
                shop.put(key, r.data.get(key));
            }
        }
        // opening hours are kept as the screens show them, "HH:mm" (the edit screen sends "HH:mm:00")
        for (String key : new String[] {"sale_start_time", "sale_end_time"}) {
            shop.put(key, shop.getString(key).replaceAll("^(\\d+:\\d+)(:\\d+)*$", "$1"));
        }
        shop.put("shop_ad", pictures(shop.getJSONArray("shop_ad"), r));
    }

    /**
     * The stored picture paths less those at the indexes the request lists in site, then the pictures it uploaded as
     * imageFile0..length-1: how the shop, goods and news calls keep their pictures.
     */
    static JSONArray pictures(JSONArray stored, BackendServer.Request r) throws JSONException {
        JSONArray kept = new JSONArray();
        JSONArray removed = r.data.optJSONArray("site");
        for (int i = 0; i < stored.length(); i++) {
            if (!contains(removed, i)) {
                kept.put(stored.get(i));
            }
        }
        for (int i = 0; i < r.data.optInt("length"); i++) {
            if (r.files.containsKey("imageFile" + i)) {
                kept.put(r.files.get("imageFile" + i));
            }
        }
        return kept;
    }

    /** Where a new shop is: its owner's last location, else the centre of its city, else 0,0. */
    private static double[] place(BackendServer s, JSONObject owner, JSONObject shop) throws JSONException {
        if (owner.optDouble("lat", 0) != 0 || owner.optDouble("lng", 0) != 0) {
            return new double[] {owner.getDouble("lat"), owner.getDouble("lng")};
        }
        String name = shop.optString("city");
        for (JSONObject city : s.table("cities")) {
            if (!name.isEmpty() && city.getString("cityName").startsWith(name)) {
                return new double[] {city.getDouble("center_lat"), city.getDouble("center_lng")};
            }
        }
        return new double[] {0, 0};
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i, -1) == value) {
                return true;
            }
        }
        return false;
    }
}
