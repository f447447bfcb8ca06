/*
 * Part of the backend stand-in (see BackendServer): the account calls (login, registration, verification codes,
 * password reset, QQ and WeChat sign-in, profile and location), the city and district lists, and the home
 * banners. Tables: users, codes (verification codes waiting to be used), and from the seed cities and activities.
 * A user's chat account is its easemob id with its password (the hash the app sends), created in ChatServer when
 * the user is created and renewed at each login.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;

import static stubserver.BackendServer.done;
import static stubserver.BackendServer.fail;
import static stubserver.BackendServer.ok;

final class AccountCalls {

    /** The registration call; the app's registration screen sends User.toJson() under this name. */
    static final String REGISTER = "userRegister";
    /** Profile keys that upDateUserInfo/updateUserInfo may change. */
    private static final String[] PROFILE_KEYS = {"user_name", "sex", "province", "city", "address"};

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountCalls() {
    }

    static void register(final BackendServer s) {
        s.calls.put("userLogin", r -> {
            JSONObject user = s.find("users", "phoneNumber", r.data.getString("phoneNumber"));
            if (user == null || !user.getString("password").equals(r.data.getString("password"))) {
                return fail("用户名或者密码不正确");
            }
            return login(s, user);
        });
        s.calls.put("VerificationCode", r -> {
            String phone = r.data.getString("phoneNumber");
            boolean known = s.find("users", "phoneNumber", phone) != null;
            if (r.data.optInt("forget") == 1 && !known) {
                return fail("该手机号尚未注册");
            }
            if (r.data.optInt("forget") != 1 && known) {
                return fail("该手机号已注册");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            s.table("codes").remove(s.find("codes", "phoneNumber", phone));
            s.table("codes").add(new JSONObject().put("phoneNumber", phone).put("code", code));
            return ok(new JSONObject().put("resultString", "验证码已发送").put("code", code));
        });
        s.calls.put("passwordUpdate", r -> {
            JSONObject user = s.find("users", "phoneNumber", r.data.getString("phoneNumber"));
            if (user == null) {
                // the app shows data itself here (UserHelper.pwdUpdateParser)
                return new JSONObject().put("resultCode", 0).put("data", "该手机号尚未注册");
            }
            user.put("password", r.data.getString("password"));
            s.chat.ensureAccount(user.getString("easemob"), user.getString("password"));
            return done("密码修改成功");
        });
        s.calls.put(REGISTER, r -> {
            String phone = r.data.getString("phoneNumber");
            if (s.find("users", "phoneNumber", phone) != null) {
                return fail("该手机号已注册");
            }
            JSONObject code = s.find("codes", "phoneNumber", phone);
            if (code == null || !code.getString("code").equals(r.data.optString("VerificationCode"))) {
                return fail("验证码错误");
            }
            s.table("codes").remove(code);
            JSONObject user = newUser(s, r.data.getString("password"), r.data.optString("user_name", phone), r.data);
            user.put("phoneNumber", phone);
            return login(s, user);
        });
        s.calls.put("qqLogin", r -> {
            JSONObject user = s.find("users", "qqAccount", r.data.getString("qqAccount"));
            if (user == null) {
                user = newUser(s, randomPassword(), r.data.optString("user_name"), r.data);
                user.put("qqAccount", r.data.getString("qqAccount")).put("photo", r.data.optString("photo"));
            }
            return login(s, user.put("clientId", r.data.optString("clientId")));
        });
        s.calls.put("weixinLogin", r -> {
            // A WeChat sign-in code is single-use and new each time, while WeChat's openid stays
            // the same for a user. Because this stub takes the code as the openid, each sign-in
            // that brings a fresh code finds no user and creates another one.
            String openId = openId(r.data.getString("code"));
            JSONObject user = s.find("users", "wxOpenId", openId);
            if (user == null) {
                user = newUser(s, randomPassword(), "微信用户", r.data).put("wxOpenId", openId);
            }
            return login(s, user.put("clientId", r.data.optString("clientId")));
        });
        s.calls.put("getOpenId", r -> ok(openId(r.data.getString("code"))));
        s.calls.put("sendLocation", r -> {
            JSONObject user = s.find("users", "easemob", r.data.getString("easemob"));
            if (user == null) {
                return fail("没查询到该用户.");
            }
            user.put("lat", r.data.getDouble("lat")).put("lng", r.data.getDouble("lng"));
            return done("位置已更新");
        });
        s.calls.put("getUserInfo", r -> userInfo(s, s.find("users", "easemob", r.data.getString("easemob")), null));
        s.calls.put("getUserInfoByPhoneNumber", r -> {
            String key = r.data.getString("phoneNumber");
            JSONObject user = s.find("users", "phoneNumber", key);
            return userInfo(s, user == null ? s.find("users", "easemob", key) : user, r.data.optString("easemob"));
        });
        s.calls.put("getUserPhoto", r -> {
            JSONObject user = s.find("users", "easemob", r.data.getString("easemob"));
            if (user == null) {
                return fail("没查询到该用户.");
            }
            return ok(new JSONObject().put("photo", user.getString("photo")).put("user_name", user.getString("user_name")));
        });
        BackendServer.Call updateUser = r -> {
            JSONObject user = s.find("users", "easemob", r.data.getString("easemob"));
            if (user == null) {
                return fail("没查询到该用户.");
            }
            for (String key : PROFILE_KEYS) {
                if (r.data.has(key)) {
                    user.put(key, r.data.get(key));
                }
            }
            if (r.files.containsKey("imageFile")) {
                user.put("photo", s.url(r.files.get("imageFile")));
            }
            return ok(new JSONObject().put("resultString", "修改成功").put("photo", user.getString("photo")));
        };
        s.calls.put("upDateUserInfo", updateUser);
        s.calls.put("updateUserInfo", updateUser);
        s.calls.put("getCityList", r -> {
            JSONArray hot = new JSONArray();
            JSONArray all = new JSONArray();
            for (JSONObject city : s.table("cities")) {
                JSONObject item = new JSONObject();
                for (String key : new String[] {"cityName", "cityCode", "center_lat", "center_lng", "center_district"}) {
                    item.put(key, city.get(key));
                }
                all.put(item);
                if (city.optBoolean("hot")) {
                    hot.put(item);
                }
            }
            return ok(new JSONObject().put("hot", hot).put("city", all));
        });
        s.calls.put("getDistrictsList", r -> {
            String name = r.data.getString("cityName");
            for (JSONObject city : s.table("cities")) {
                JSONArray districts = city.getJSONArray("districts");
                if (!name.isEmpty() && city.getString("cityName").startsWith(name) && districts.length() > 0) {
                    JSONArray data = new JSONArray();
                    for (int i = 0; i < districts.length(); i++) {
                        data.put(new JSONObject().put("district", districts.getString(i)));
                    }
                    return ok(data);
                }
            }
            return fail("没有获取到");
        });
        s.calls.put("getActivity", r -> {
            String district = r.data.optString("district");
            JSONArray data = new JSONArray();
            for (JSONObject banner : s.table("activities")) {
                String only = banner.optString("district");
                if (only.isEmpty() || only.equals(district)) {
                    JSONObject item = new JSONObject();
                    for (String key : new String[] {"activity_id", "content", "image_url", "type", "jump_id"}) {
                        item.put(key, banner.get(key));
                    }
                    data.put(item);
                }
            }
            return data.length() == 0 ? fail("暂无活动") : ok(data);
        });
    }

    /** A new user with a new chat account; shop_id "0" means no shop. */
    private static JSONObject newUser(BackendServer s, String password, String name, JSONObject data)
            throws JSONException {
        JSONObject user = new JSONObject()
                .put("easemob", "qm" + s.nextId("users"))
                .put("password", password)
                .put("user_name", name)
                .put("photo", "")
                .put("sex", data.optInt("sex", 1))
                .put("shop_id", "0")
                .put("province", data.optString("province"))
                .put("city", data.optString("city"))
                .put("clientId", data.optString("clientId"))
                .put("lat", 0d)
                .put("lng", 0d);
        s.table("users").add(user);
        s.chat.ensureAccount(user.getString("easemob"), password);
        return user;
    }

    /** The login answer; the app then logs into chat with easemob and password. */
    private static JSONObject login(BackendServer s, JSONObject user) throws JSONException {
        s.chat.ensureAccount(user.getString("easemob"), user.getString("password"));
        JSONObject data = new JSONObject();
        for (String key : new String[] {"easemob", "photo", "password", "shop_id", "user_name", "province", "city"}) {
            data.put(key, user.get(key));
        }
        return ok(data.put("phoneNumber", user.optString("phoneNumber")));
    }

    /** The profile another user sees, with the images of the user's shop and, for a requester, isFriends. */
    private static JSONObject userInfo(BackendServer s, JSONObject user, String requester) throws JSONException {
        if (user == null) {
            return fail("没查询到该用户.");
        }
        JSONObject data = new JSONObject();
        for (String key : new String[] {"easemob", "lat", "lng", "photo", "user_name", "sex", "shop_id", "province", "city"}) {
            data.put(key, user.get(key));
        }
        JSONObject shop = s.find("shops", "shop_id", user.getString("shop_id"));
        data.put("shop_ad", shop == null || !shop.has("shop_ad") ? new JSONArray() : shop.getJSONArray("shop_ad"));
        if (requester != null) {
            List<String> contacts = s.chat.contacts(requester);
            data.put("isFriends", contacts.contains(user.getString("easemob")) ? 1 : 0);
        }
        return ok(data);
    }

    /** WeChat's openid for a sign-in code: the stand-in uses the code itself. */
    private static String openId(String code) {
        return code;
    }

    private static String randomPassword() {
        return Long.toHexString(RANDOM.nextLong());
    }
}
