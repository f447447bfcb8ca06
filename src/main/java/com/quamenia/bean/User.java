/*
 * Holds a user's profile, login and location fields and moves them between Android components as a
 * Parcelable and to the server as JSON bodies. The Parcel constructor and writeToParcel must read
 * and write the same fields in the same order, so a field added to one has to be added at the same
 * position in the other. The small toJsonChange variants each send easemob plus one changed field,
 * while toJson sends the full registration or login set along with the province and city held in
 * PreferenceUtils.
 */
package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.quamenia.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    public String shopId;
    public int sex;
    public String easemob;// 环信id
    public String clientId;//推送id
    public String wechatAccount;
    public String alipayAccount;
    public String registerDate;
    public String user_name;
    public String password;
    public String address;
    public String area;
    public String photo;
    public String phoneNumber;
    public String verificationCode; // 验证码
    public int forget = 0;
    public int device_type = 3;
    public double lat;
    public double lng;


    public User() {

    }


    /**
     * Reads in the exact sequence that writeToParcel writes: thirteen strings, then forget, sex
     * and device_type as ints, then lat and lng. sex is read after forget even though it is
     * declared second, so this order follows writeToParcel and not the field list.
     */
    public User(Parcel in) {
        shopId = in.readString();
        easemob = in.readString();
        clientId = in.readString();
        wechatAccount = in.readString();
        alipayAccount = in.readString();
        registerDate = in.readString();
        user_name = in.readString();
        password = in.readString();
        address = in.readString();
        area = in.readString();
        photo = in.readString();
        phoneNumber = in.readString();
        verificationCode = in.readString();
        forget = in.readInt();
        sex = in.readInt();
        device_type = in.readInt();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    /**
     * Lets Android rebuild User objects and arrays from a Parcel, and createFromParcel hands off
     * to the Parcel constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(shopId);
        dest.writeString(easemob);
        dest.writeString(clientId);
        dest.writeString(wechatAccount);
        dest.writeString(alipayAccount);
        dest.writeString(registerDate);
        dest.writeString(user_name);
        dest.writeString(password);
        dest.writeString(address);
        dest.writeString(area);
        dest.writeString(photo);
        dest.writeString(phoneNumber);
        dest.writeString(verificationCode);
        dest.writeInt(forget);
        dest.writeInt(sex);
        dest.writeInt(device_type);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }


    public JSONObject toJsonChangeUsername() {
        JSONObject body = new JSONObject();
        // If put throws, the exception is only printed and the body is returned with whatever keys
        // were added before it; the other toJson methods behave the same way.
        try {
            body.put("easemob", easemob);
            body.put("user_name", user_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }


    public JSONObject toJsonChangeUserSex() {
        JSONObject body = new JSONObject();
        try {
            body.put("easemob", easemob);
            body.put("sex", sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    public JSONObject toJsonChangeImage() {
        JSONObject body = new JSONObject();
        try {
            body.put("easemob", easemob);
            body.put("photo", photo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    public JSONObject toJsonChangeAddress() {
        JSONObject body = new JSONObject();
        try {
            body.put("easemob", easemob);
            body.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Builds the full body. shopId, the wechat and alipay accounts, area, photo, lat and lng are
     * left out, and the verification code goes under the key VerificationCode with a capital V,
     * unlike the field name.
     */
    public JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            body.put("user_name", user_name);
            body.put("password", password);
            body.put("phoneNumber", phoneNumber);
            body.put("easemob", easemob);
            body.put("sex", sex);
            body.put("registerDate", registerDate);
            body.put("clientId", clientId);
            body.put("VerificationCode", verificationCode);
            body.put("address", address);
            body.put("device_type", device_type);
            body.put("forget", forget);

            // Province and city come from stored preferences and not from this object, so they
            // reflect whatever PreferenceUtils holds at call time.
            body.put("province", PreferenceUtils.getInstance().getMyProvince());
            body.put("city", PreferenceUtils.getInstance().getMyCity());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
