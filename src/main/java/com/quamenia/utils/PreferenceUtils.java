/*
 * Stores app-wide user, location, shop and message settings in one private SharedPreferences file,
 * through a single process-wide instance. init must run once before getInstance, which throws
 * otherwise; later init calls do nothing. Each setter puts one value through a single shared
 * Editor and commits it at once, and each getter reads its key with a fixed default. Several
 * getters for the search target and for the user's own province and city fall back to other stored
 * values when their own key is empty or zero, so those keys form chains.
 */
package com.quamenia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

public class PreferenceUtils {
    /**
     * Name of the preferences file; changing it leaves every previously stored value unreachable.
     */
    public final static String PREFERENCE_NAME = "saveInfo";
    /**
     * Assigned only inside init and shared by every caller, so all reads and writes go to the same
     * file.
     */
    private static SharedPreferences mSharedPreferences;
    private static PreferenceUtils mPreferenceUtils;
    /**
     * One Editor created at init and reused by every setter; a commit in any setter also writes
     * any other edits still pending on this Editor.
     */
    private static SharedPreferences.Editor editor;
    /**
     * Key names for stored values; changing any of these strings leaves data saved under the old
     * key unread, and the getters then return their defaults.
     */
    private String USER_IS_FIRST_USE = "isFirstUse";
    private String USER_LATITUDE = "lat";
    private String USER_LONGTITUDE = "lng";
    private String USER_NAME_SET = "userName";
    private String HUNXIN_USER_NAME = "huanxin_username";
    private String PASSWORD_SET = "password";
    private String VERIFICTIONCODE = "VerificationCode";
    private String CURRENT_CITY = "currentCity";
    private String SHARED_KEY_SETTING_NOTIFICATION = "shared_key_setting_notification";
    private String SHARED_KEY_SETTING_SOUND = "shared_key_setting_sound";
    private String SHARED_KEY_SETTING_VIBRATE = "shared_key_setting_vibrate";
    private String SHARED_KEY_SETTING_SPEAKER = "shared_key_setting_speaker";
    private String ADD_FRIENDS = "add_friends";

    /**
     * Private, so the only instance is the one init creates.
     */
    private PreferenceUtils() {
    }

    /**
     * Synchronized so two threads calling at the same time still create one instance. Only the
     * first call has any effect; a Context passed to a later call is ignored, and MODE_PRIVATE
     * keeps the file to this app.
     */
    public static synchronized void init(Context cxt) {
        if (mPreferenceUtils == null) {
            mPreferenceUtils = new PreferenceUtils();
            mSharedPreferences = cxt.getSharedPreferences(PREFERENCE_NAME, cxt.MODE_PRIVATE);
            editor = mSharedPreferences.edit();
        }
    }

    /**
     * Creates nothing itself: calling it before init throws a RuntimeException instead of
     * returning null.
     */
    public static PreferenceUtils getInstance() {
        if (mPreferenceUtils == null) {
            throw new RuntimeException("please init first!");
        }
        return mPreferenceUtils;
    }

    /**
     * 设置我的省份
     */
    public void setMyProvince(String province) {
        editor.putString("myprvince", province);
        // commit writes to disk on the calling thread before returning; every setter below follows
        // the same put-then-commit pattern.
        editor.commit();
    }

    /**
     * 设置我的城市
     */
    public void setMyCity(String city) {
        editor.putString("myCity", city);
        editor.commit();
    }

    /**
     * 获取我的省份
     */
    public String getMyProvince() {
        // When no province of its own was saved, this falls back to the value from setProvince.
        // getProvince runs on every read, even when this key exists, because the default argument
        // is evaluated first.
        return mSharedPreferences.getString("myprvince", getProvince());
    }

    /**
     * 获取我的城市
     */
    public String getMyCity() {
        // When no city of its own was saved, this falls back to setCurrentCity's value, which
        // itself defaults to empty.
        return mSharedPreferences.getString("myCity", getCurrentCity());
    }

    /**
     * 设置是否已认证
     */
    public void setHasCert(boolean isCerted) {
        editor.putBoolean("has_cert", isCerted);
        editor.commit();
    }

    public boolean getCert() {
        return mSharedPreferences.getBoolean("has_cert", false);
    }

    /**
     * 店铺名
     */
    public void setShopName(String name) {
        editor.putString("shop_name", name);
        editor.commit();
    }

    /**
     * city编码
     */
    public void setCityCode(String code) {
        editor.putString("cityCode", code);
        editor.commit();
    }

    public String getCityCode() {
        return mSharedPreferences.getString("cityCode", "179");
    }

    public String getShopName() {
        return mSharedPreferences.getString("shop_name", "");
    }

    /**
     * 是否第一次使用
     */
    public void setIsFirstUse(boolean isFirstUse) {
        editor.putBoolean(USER_IS_FIRST_USE, isFirstUse);
        editor.commit();
    }

    /**
     * 设置省份
     */
    public void setProvince(String province) {
        editor.putString("province", province);
        editor.commit();
    }

    public boolean getIsFirstUse() {
        // Defaults to true, so a fresh install reads as first use until setIsFirstUse(false) has
        // been stored.
        return mSharedPreferences.getBoolean(USER_IS_FIRST_USE, true);
    }

    public String getProvince() {
        return mSharedPreferences.getString("province", "");
    }

    public double getLat() {
        String result = mSharedPreferences.getString(USER_LATITUDE, "");
        // Coordinates are stored as strings. An unset key yields -360, which lies outside any
        // valid latitude, so callers can test for it. A non-numeric stored string makes
        // Double.valueOf throw NumberFormatException. Example: setLat(31.5) stores "31.5", which
        // reads back as 31.5.
        return "".equals(result) ? -360 : Double.valueOf(result);
    }

    public void setLat(double lat) {
        // String.valueOf writes the double as text that Double.valueOf in getLat parses back to
        // the same value.
        editor.putString(USER_LATITUDE, String.valueOf(lat));
        editor.commit();
    }

    public double getLng() {
        String result = mSharedPreferences.getString(USER_LONGTITUDE, "");
        // Same scheme as getLat: -360 when unset.
        return "".equals(result) ? -360 : Double.valueOf(result);
    }

    public void setLng(double lng) {
        editor.putString(USER_LONGTITUDE, String.valueOf(lng));
        editor.commit();
    }

    public void setUserName(String userName) {
        editor.putString(USER_NAME_SET, userName);
        editor.commit();
    }

    public String getUserName() {
        return mSharedPreferences.getString(USER_NAME_SET, "");
    }

    public void setPhoneNumber(String phoneNumber) {
        editor.putString("phoneNumber", phoneNumber);
        editor.commit();
    }

    public String getPhoneNumber() {
        return mSharedPreferences.getString("phoneNumber", "");
    }

    public void setEasemob(String huanxinUserName) {
        editor.putString(HUNXIN_USER_NAME, huanxinUserName);
        editor.commit();
    }

    public String getEasemob() {
        return mSharedPreferences.getString(HUNXIN_USER_NAME, "");
    }

    public void setPassword(String password) {
        editor.putString(PASSWORD_SET, password);
        editor.commit();
    }

    public String getPassword() {
        return mSharedPreferences.getString(PASSWORD_SET, "1234");
    }

    public void setVerificationCode(String verificationCode) {
        editor.putString(VERIFICTIONCODE, verificationCode);
        editor.commit();
    }

    public String getVerificationCode() {
        return mSharedPreferences.getString(VERIFICTIONCODE, "");
    }

    public void setCurrentCity(String currentCity) {
        editor.putString(CURRENT_CITY, currentCity);
        editor.commit();
    }

    public String getCurrentCity() {
        return mSharedPreferences.getString(CURRENT_CITY, "");
    }

    public void setPaySuccess(boolean isSuccess) {
        editor.putBoolean("paySuccess", isSuccess);
        editor.commit();
    }

    public boolean getSuccess() {
        return mSharedPreferences.getBoolean("paySuccess", false);
    }

    /**
     * 设置个人头像地址
     */
    public void setPhoto(String imagePath) {
        editor.putString("imagePath", imagePath);
        editor.commit();
    }

    public String getPhoto() {
        return mSharedPreferences.getString("imagePath", "");
    }

    /**
     * 设置个人所在地区
     */
    public void setUserArea(String area) {
        editor.putString("area", area);
        editor.commit();
    }

    public String getUserArea() {
        return mSharedPreferences.getString("area", "");
    }

    /**
     * 设置个人性别
     */
    public void setSex(int sex) {
        editor.putInt("sex", sex);
        editor.commit();
    }

    public int getSex() {
        // Defaults to 1 when never set.
        return mSharedPreferences.getInt("sex", 1);
    }

    /**
     * 设置商户号
     */
    public void setShopId(String id) {
        editor.putString("shopId", id);
        editor.commit();
    }

    public String getShopId() {
        return mSharedPreferences.getString("shopId", "");
    }

    /**
     * 设置我的所在地地址
     */
    public void setMyLocationAddress(String address) {
        // Uses the key "address", which is separate from setAddress's "address_addr"; the two
        // values are independent.
        editor.putString("address", address);
        editor.commit();
    }

    public String getMyLocationAddress() {
        return mSharedPreferences.getString("address", "");
    }

    /**
     * 设置个人信息标志
     */
    public void setInfo(boolean tag) {
        editor.putBoolean("tag", tag);
        editor.commit();
    }

    public boolean getInfo() {
        return mSharedPreferences.getBoolean("tag", false);
    }

    /**
     * 配送地址
     */
    public void setAddress(String address) {
        editor.putString("address_addr", address);
        editor.commit();
    }

    public String getAddress() {
        return mSharedPreferences.getString("address_addr", "");
    }

    /**
     * 记录当前时间
     */
    public void setDate() {
        // Stores milliseconds since the epoch. getDate() returns 0 until this has been called
        // once.
        editor.putLong("date", new Date().getTime());
        editor.commit();
    }

    public long getDate() {
        return mSharedPreferences.getLong("date", 0);
    }

    /**
     * 调试
     */
    public void setDebug(boolean debug) {
        editor.putBoolean("debug", debug);
        editor.commit();
    }

    public boolean getDebug() {
        return mSharedPreferences.getBoolean("debug", false);
    }

    /**
     * 搜索的目标纬度
     */
    public void setDstLat(double lat) {
        // Stored as a string, like the user's own coordinates, so that getDstLat can parse it.
        editor.putString("center_lat", String.valueOf(lat));
        editor.commit();
    }

    /**
     * 搜索的目标经度
     */
    public void setDstLng(double lng) {
        editor.putString("center_lng", String.valueOf(lng));
        editor.commit();
    }

    /**
     * 搜索的目标城市
     */
    public void setDstCity(String city) {
        editor.putString("position_city", city);
        editor.commit();
    }

    /**
     * 搜索的目标纬度
     */
    public double getDstLat() {
        // The default "0" parses to 0.0, which counts as unset and is replaced by getLat; an
        // explicitly saved 0.0 is treated the same way. Example: with nothing saved, 0.0 leads to
        // getLat(), which is itself -360 if setLat was never called. A non-numeric stored string
        // throws NumberFormatException.
        double lat = Double.valueOf(mSharedPreferences.getString("center_lat", "0"));
        return lat == 0 ? getLat() : lat;
    }

    /**
     * 搜索的目标经度
     */
    public double getDstLng() {
        // Same fallback as getDstLat, but to getLng.
        double lng = Double.valueOf(mSharedPreferences.getString("center_lng", "0"));
        return lng == 0 ? getLng() : lng;
    }

    /**
     * 搜索的目标城市
     */
    public String getDstCity() {
        String city = mSharedPreferences.getString("position_city", "");
        // TextUtils.isEmpty is true for both null and empty, so a saved empty city also falls back
        // to getCurrentCity.
        return TextUtils.isEmpty(city) ? getCurrentCity() : city;
    }

    /**
     * 搜索的目标地区
     */
    public void setDstArea(String area) {
        editor.putString("dst_area", area);
        editor.commit();
    }

    /**
     * 我的位置
     */
    public void setMyAddr(String addr) {
        editor.putString("my_addr", addr);
        editor.commit();
    }

    public String getMyAddr() {
        return mSharedPreferences.getString("my_addr", "");
    }

    /**
     * 搜索的目标地区
     */
    public String getDstArea() {
        String area = mSharedPreferences.getString("dst_area", "");
        // Falls back to the user's own area from setUserArea when no target area was saved or the
        // saved one is empty.
        return TextUtils.isEmpty(area) ? getUserArea() : area;
    }

    /**
     * 页面刷新标志
     */
    public void setRefresh(boolean refresh) {
        editor.putBoolean("refresh", refresh);
        editor.commit();
    }

    public boolean getRefresh() {
        return mSharedPreferences.getBoolean("refresh", false);
    }

    /**
     * 客户端id
     */
    public void setClientId(String clientId) {
        editor.putString("clientId", clientId);
        editor.commit();
    }

    public String getClientId() {
        return mSharedPreferences.getString("clientId", "");
    }

    /**
     * 消息设置
     */
    public void setSettingMsgNotification(boolean enabled) {
        editor.putBoolean(SHARED_KEY_SETTING_NOTIFICATION,enabled);
        editor.commit();
    }

    public boolean getSettingMsgNotification() {
        // The notification, sound, vibrate and speaker settings all default to true when never
        // set.
        return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_NOTIFICATION, true);
    }

    public void setSettingMsgSound(boolean enabled) {
        editor.putBoolean(SHARED_KEY_SETTING_SOUND,enabled);
        editor.commit();
    }

    public boolean getSettingMsgSound() {
        return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_SOUND, true);
    }

    public void setSettingMsgVibrate(boolean enabled) {
        editor.putBoolean(SHARED_KEY_SETTING_VIBRATE,enabled);
        editor.commit();
    }

    public boolean getSettingMsgVibrate() {
        return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_VIBRATE, true);
    }

    public void setSettingMsgSpeaker(boolean enabled) {
        editor.putBoolean(SHARED_KEY_SETTING_SPEAKER,enabled);
        editor.commit();
    }

    public boolean getSettingMsgSpeaker() {
        return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_SPEAKER, true);
    }

    public void setSettingAddFriends(boolean enabled) {
        editor.putBoolean(ADD_FRIENDS,enabled);
        editor.commit();
    }

    public boolean getSettingAddFriends() {
        // Defaults to false, unlike the four message settings above.
        return mSharedPreferences.getBoolean(ADD_FRIENDS, false);
    }
}
