/*
 * Caches city and per-city area lists in the local SQLite database reached through DBOperator's
 * singleton. Every method is synchronized on the DAO instance and first waits in 20 ms sleeps
 * while the database reports a lock, then runs its query or write. Cities are replaced as a whole
 * set inside one transaction. Areas are appended under the destination city stored in
 * PreferenceUtils and read back either for one city or grouped by city into an ArrayMap.
 */
package com.quamenia.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.quamenia.bean.City;
import com.quamenia.db.DBOperator;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;

public class CityDao {
    private DBOperator dbHelper;

    public CityDao(Context context) {
        dbHelper = DBOperator.getInstance(context);
    }


    public synchronized void saveCityList(ArrayList<City> cityList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Polls the lock state every 20 ms. An interrupt is only printed and the loop keeps
        // waiting.
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "saveCityList === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The delete and the inserts share one transaction, so an exception partway skips
        // setTransactionSuccessful and endTransaction rolls back. The earlier city rows then stay
        // in place instead of a partial list.
        db.beginTransaction();  // 手动设置开始事务
        try {
            // Clears the whole table first, so on success it holds exactly the passed list, and an
            // empty list leaves it empty.
            db.delete("city", null, null);
            ContentValues values;
            for (int i = 0; i < cityList.size(); i++) {
                City city = cityList.get(i);
                values = new ContentValues();
                values.put("name", city.cityName);
                values.put("latitude", city.center_lat);
                values.put("longtitude", city.center_lng);
                values.put("citycode", city.cityCode);
                db.replace("city", null, values);

            }
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            /* 在catch里面抛到Exception就不会抛出异常了 */
        } finally {
            db.endTransaction();    //处理完成
        }
    }


    public synchronized ArrayList<City> getCityList() {
        ArrayList<City> cityList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "getCityList === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reads every cached city with no ORDER BY, so list order is whatever SQLite returns. An
        // empty table gives an empty list, not null.
        Cursor cursor = db.query("city", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            City city = new City();
            city.cityName = cursor.getString(cursor.getColumnIndex("name"));
            
            city.center_lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
            city.center_lng = cursor.getDouble(cursor.getColumnIndex("longtitude"));
            city.cityCode = cursor.getString(cursor.getColumnIndex("cityCode"));
            cityList.add(city);
        }
        cursor.close();

        return cityList;
    }


    public synchronized void saveArea(ArrayList<String> areaList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "saveArea === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Every area in the batch is tagged with the destination city currently in preferences
        // rather than a parameter, so that city must be set before calling.
        String cityName = PreferenceUtils.getInstance().getDstCity();

        ContentValues values;
        for (int i = 0; i < areaList.size(); i++) {
            String area = areaList.get(i);
            values = new ContentValues();
            values.put("name", area);
            values.put("cityName", cityName);
            // These are plain inserts with no transaction and no prior delete, so each call adds
            // rows to what the table already holds.
            db.insert("area", null, values);

        }
    }


    public synchronized ArrayList<String> getAreaList(String cityName) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "getAreaList === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Cursor cs = db.query("area",
                null,
                "cityName=?",
                new String[]{cityName}, null, null, null);

        // Stays null until a row is found, so a city with no cached areas yields null rather than
        // an empty list, and callers must check for that.
        ArrayList<String> areaList = null;
        while (cs.moveToNext()) {
            if (areaList == null) {
                areaList = new ArrayList<>();
            }
            String area = cs.getString(cs.getColumnIndex("name"));
            areaList.add(area);
        }

        cs.close();
        return areaList;
    }


    public synchronized ArrayMap<String, ArrayList<String>> getAreaList() {

        ArrayMap<String, ArrayList<String>> source = new ArrayMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "getAreaList === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The distinct query returns each cityName once. For each one, the single-city overload
        // fetches its areas by re-entering this synchronized monitor on the same thread. Example:
        // rows (A,x), (A,y), (B,z) produce {A:[x,y], B:[z]}.
        Cursor queryCity = db.query(true, "area", new String[]{"cityName"}, null, null, null, null, null, null);
        while (queryCity.moveToNext()) {
            ArrayList<String> areaList = getAreaList(queryCity.getString(queryCity.getColumnIndex("cityName")));
            source.put(queryCity.getString(queryCity.getColumnIndex("cityName")), areaList);
        }
        queryCity.close();

        return source;
    }

}
