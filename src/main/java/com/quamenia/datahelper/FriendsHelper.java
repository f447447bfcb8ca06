/*
 * Talks to the friends service in JSON and keeps the app-wide contact map held by
 * QuameNiaApplication in step with it. Request builders wrap a data object under a transCode from
 * TransCode. The parsers check resultCode and build Friends objects, and for the friend list and
 * for a newly added friend they write them into the contact map keyed by easemob. parser rebuilds
 * the map from register, which seeds the signed-in user's own entry from PreferenceUtils plus a
 * new_friends placeholder, while addFriendsPaser puts single entries into whatever map is current.
 */
package com.quamenia.datahelper;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsHelper {
    /**
     * Replaces the app-wide contact list. When resultCode is not 1, nothing is thrown and the list
     * keeps only the own and "new_friends" entries. Entries are keyed by friends_easemob.
     * A missing field in any element throws before the friends are added.
     */
    public static void parser(String jsonStr, Context context) throws Exception {
        if (TextUtils.isEmpty(jsonStr)) {
            throw new Exception("网络异常");
        }
        // the user's own entry and "new_friends" (with its unread count), which other screens read, stay
        Friends newFriends = QuameNiaApplication.getInstance().getContactList().get("new_friends");
        // The saved entry has to be read before this call, because register publishes a map with a
        // blank new_friends in its place.
        register();
        // Working on a copy means the server friends appear all at once, at setContactList; if
        // parsing throws first, the app keeps register's map with the blank new_friends.
        ArrayMap<String, Friends> contactList = new ArrayMap<>(QuameNiaApplication.getInstance().getContactList());
        if (newFriends != null) {
            contactList.put("new_friends", newFriends);
        }
        LogUtils.logV(jsonStr);
        JSONObject jsonobj = new JSONObject(jsonStr);
        if (jsonobj.getInt("resultCode") == 1) {
            JSONArray array = jsonobj.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                String item = array.getString(i);
                JSONObject data = new JSONObject(item);
                Friends friend = new Friends();
                friend.username = data.getString("user_name");
                friend.easemob = data.getString("friends_easemob");
                friend.name = data.getString("remarkname");
                Tools.setUserHearder(friend.easemob, friend);
                friend.photo = data.getString("photo");
                friend.sex = data.getInt("sex");
                // A later element with the same easemob replaces an earlier one, and an easemob
                // equal to the user's own or to new_friends replaces that entry.
                contactList.put(friend.easemob, friend);
            }
        }
        QuameNiaApplication.getInstance().setContactList(contactList);

        System.gc();
    }

    public static void register() {
        ArrayMap<String, Friends> contactList = new ArrayMap<>();
        PreferenceUtils mPreferenceUtils = PreferenceUtils.getInstance();
        Friends friend = new Friends();
        // The own entry uses the user name as both name and username and carries the stored
        // position; friends from parser get no lat or lng.
        friend.easemob = mPreferenceUtils.getEasemob();
        friend.name = mPreferenceUtils.getUserName();
        friend.username = mPreferenceUtils.getUserName();
        friend.sex = mPreferenceUtils.getSex();
        friend.lat = mPreferenceUtils.getLat();
        friend.lng = mPreferenceUtils.getLng();
        Tools.setUserHearder(friend.easemob, friend);
        friend.photo = mPreferenceUtils.getPhoto();
        contactList.put(mPreferenceUtils.getEasemob(), friend);
        Friends newFriend = new Friends();
        newFriend.username = "new_friends";
        newFriend.easemob = "new_friends";
        newFriend.name = "新的朋友";
        newFriend.header = "";
        contactList.put("new_friends", newFriend);
        QuameNiaApplication.getInstance().setContactList(contactList);
    }


    public static JSONObject submit() {
        JSONObject transCodeObj = new JSONObject();
        JSONObject data = new JSONObject();
        String ename = PreferenceUtils.getInstance().getEasemob();
        try {
            transCodeObj.put("transCode", TransCode.GET_FRIENDS);
            data.put("easemob", ename);
            transCodeObj.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.gc();
        return transCodeObj;
    }


    /**
     * Payload fields are the same whatever transCode is given: the friend's easemob, the signed-in
     * user's easemob and the remark name.
     */
    public static JSONObject submit(String transCode, String easemob, String nickName) {
        JSONObject transCodeObj = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            transCodeObj.put("transCode", transCode);
            data.put("friends_easemob", easemob);
            data.put("user_easemob", PreferenceUtils.getInstance().getEasemob());
            data.put("remarkname", nickName);
            transCodeObj.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return transCodeObj;
    }


    public static Friends friendsParser(String jsonStr) throws Exception {
        JSONObject jsonobj;
        JSONObject data;
        Friends friend = new Friends();
        if (TextUtils.isEmpty(jsonStr)) {
            throw new Exception("网络异常..");
        }
        LogUtils.logV(jsonStr);
        jsonobj = new JSONObject(jsonStr);
        if (jsonobj.getInt("resultCode") != 1) {
            throw new Exception("没查询到该用户.");
        }
        // data is read as text and reparsed, so it may arrive as an object or as a string holding
        // one.
        data = new JSONObject(jsonobj.getString("data"));
        friend.easemob = data.getString("easemob");
        friend.lat = data.getDouble("lat");
        friend.lng = data.getDouble("lng");
        friend.photo = data.getString("photo");
        friend.username = data.getString("user_name");
        friend.sex = data.getInt("sex");
        friend.shopId = data.getString("shop_id");
        // If province is missing, the error is printed, city is never read, and parsing goes on.
        try {
            friend.province = data.getString("province");
            friend.city = data.getString("city");
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray array = data.getJSONArray("shop_ad");
        System.out.println("array.length:" + array.length());
        friend.url = new String[array.length()];
        for (int j = 0; j < friend.url.length; j++) {
            // Each shop_ad entry becomes a full address, e.g. a.jpg turns into Tools.SERVER +
            // /quamenia/a.jpg; an empty array gives a zero-length url array.
            friend.url[j] = Tools.SERVER + "/quamenia/" + array.getString(j);
            LogUtils.logV("addr" + friend.url[j]);
        }
        try {
            // The key is searched in the whole response text, not just in data; if it is found
            // elsewhere or is not an int, the failure is swallowed and isFriends keeps its
            // default.
            if (jsonStr.indexOf("isFriends") != -1) {
                friend.isFriends = data.getInt("isFriends");
            }
        } catch (Exception e) {

        }
        return friend;
    }


    public static void addFriendsPaser(String jsonStr) throws Exception {
        JSONObject jsonobj;
        int resultCode = 0;
        String resultString = null;
        if (TextUtils.isEmpty(jsonStr)) {
            throw new Exception("添加好友失败，网络异常!");
        }
        LogUtils.logV(jsonStr);
        jsonobj = new JSONObject(jsonStr);
        resultCode = jsonobj.getInt("resultCode");
        // data is read before the resultCode check, so a failed reply without data throws a
        // JSONException instead of the message below.
        resultString = jsonobj.getString("data");
        if (resultCode != 1) {
            throw new Exception("重复添加");
        }
        // The user sits two string levels deep: data is JSON text holding resultString, which is
        // itself JSON text holding the user object.
        jsonobj = new JSONObject(resultString);
        resultString = jsonobj.getString("resultString");
        jsonobj = new JSONObject(resultString);

        Friends friend = new Friends();
        friend.username = jsonobj.getString("user_name");
        friend.easemob = jsonobj.getString("easemob");
        Tools.setUserHearder(friend.easemob, friend);
        friend.photo = jsonobj.getString("photo");
        friend.sex = jsonobj.getInt("sex");
        // Puts into the live map returned by getContactList rather than publishing a new one, and
        // the entry gets no remark name, unlike entries from parser.
        QuameNiaApplication.getInstance().getContactList().put(friend.easemob, friend);

    }

    public static class TransCode {
        public static final String GET_FRIENDS = "getFriends";
        public static final String FRIENDS_DELETE = "deleteFriend";
        public static final String UPDATE_REMARK = "updateRemark";
        public static final String ADD_FRIENDS = "addFriend";
        public static final String NEAR_FRIENDS = "nearFriends";
    }


}
