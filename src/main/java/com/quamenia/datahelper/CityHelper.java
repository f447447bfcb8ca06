/*
 * Builds request objects for the city and district lists and turns the matching JSON responses
 * into City objects or district names. Each request has the shape {"transCode": ..., "data":
 * {...}}; each response must carry resultCode 1 and a data array, or the parser throws an
 * Exception whose message is meant for display. Nothing is kept between calls, so callers pair
 * submit with parser and getArea with parserArea.
 */
package com.quamenia.datahelper;

import android.text.TextUtils;

import com.quamenia.bean.City;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityHelper {
    public static JSONObject submit() {
        JSONObject transObject = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            transObject.put("transCode", "getCityList");
            transObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return transObject;
    }

    public static ArrayList<City> parser(String jsonStr) throws Exception {
        City city;
        ArrayList<City> cities = new ArrayList<>();
        if (TextUtils.isEmpty(jsonStr)) {
            throw new Exception("网络异常");
        }
        JSONObject jsonobj = new JSONObject(jsonStr);
        int resultCode = jsonobj.getInt("resultCode");
        // The message for a failed city lookup comes from Tools.getResultString on the raw
        // response, unlike parserArea, which always uses one fixed message.
        if (resultCode != 1) {
            throw new Exception(Tools.getResultString(jsonStr));
        }
        JSONArray array = jsonobj.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            // getString on an element yields its JSON text, so elements that are objects and
            // strings holding objects both parse; any missing field throws and discards the whole
            // list.
            JSONObject data = new JSONObject(array.getString(i));
            city = new City();
            city.cityName = data.getString("cityName");
            city.center_lat = data.getDouble("center_lat");
            city.center_lng = data.getDouble("center_lng");
            cities.add(city);
        }
        return cities;
    }

    public static JSONObject getArea() {
        JSONObject transObject = new JSONObject();
        JSONObject data = new JSONObject();
        String cityName = PreferenceUtils.getInstance().getDstCity();
        // Cuts the name at the first 市, so 上海市 (index 2) becomes 上海; a name without it is sent
        // unchanged.
        int index = cityName.indexOf("市");
        if (index != -1) {
            cityName = cityName.substring(0, index);
        }
        try {
            transObject.put("transCode", "getDistrictsList");
            data.put("cityName", cityName);
            transObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return transObject;
    }

    public static ArrayList<String> parserArea(String jsonStr) throws Exception {
        ArrayList<String> listArea = new ArrayList<>();
        if (TextUtils.isEmpty(jsonStr)) {
            throw new Exception("网络异常");
        }
        JSONObject jsonobj = new JSONObject(jsonStr);
        int resultCode = jsonobj.getInt("resultCode");
        if (resultCode != 1) {
            throw new Exception("没有获取到");
        }
        JSONArray array = jsonobj.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            JSONObject data = new JSONObject(array.getString(i));
            listArea.add(data.getString("district"));
        }
        return listArea;
    }

    public static class TransCode {
        /**
         * Same value as the literal that submit sends.
         */
        public static final String GET_CITY = "getCityList";
    }
}
