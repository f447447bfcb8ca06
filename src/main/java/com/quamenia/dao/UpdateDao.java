/*
 * Keeps a per-user list of shop ids in the refresh table, whose columns are shop_id and easemob
 * rather than the shopId naming used by the favourites table. Each method takes a database from
 * DBOperator, then spins in 20 ms sleeps until no thread holds the database lock before running
 * one insert, query or delete; an interrupt during a sleep is printed and ignored. All methods are
 * synchronized on the instance, so one UpdateDao runs one operation at a time. saveShop and
 * getList pair up: ids saved for an easemob come back from getList, with no ordering requested.
 */
package com.quamenia.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quamenia.db.DBOperator;
import com.quamenia.utils.LogUtils;

import java.util.ArrayList;

public class UpdateDao {
    private static final String table = "refresh";
    private DBOperator dbHelper;

    public UpdateDao(Context context) {
        this.dbHelper = DBOperator.getInstance(context);
    }

    /**
     * Returns true only when insert gives a positive row id.
     * While the database is locked, this waits in 20 ms steps, and interrupts do
     * not end the wait.
     */
    public synchronized boolean saveShop(String shop_id, String easemob) {
        long rowId = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        while (true) {
            if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
                ContentValues values = new ContentValues();
                values.put("shop_id", shop_id);
                values.put("easemob", easemob);
                rowId = db.insert(table, null, values);
                if (rowId > 0) {
                    LogUtils.logV("保存：" + shop_id + " 成功");
                }
                break;
            } else {
                Log.v("quamenia", "saveShop() === db is locked by other or current threads!");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return rowId > 0;
    }

    public synchronized ArrayList<String> getList(String easemob) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        while (true) {
            if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
                // A fresh list per call; callers get an empty list, not null, when nothing matches
                // or the query throws, and a partial list if reading fails midway.
                ArrayList<String> array = new ArrayList<>();
                try {
                    Cursor cursor = db.query(table, new String[]{"shop_id"}, "easemob=?", new String[]{easemob}, null, null, null);
                    while (cursor.moveToNext()) {
                        // Only one column is requested, so the looked-up index is the same on
                        // every row.
                        array.add(cursor.getString(cursor.getColumnIndex("shop_id")));
                        System.out.println("查询到:  " + cursor.getString(cursor.getColumnIndex("shop_id")));
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning from inside the lock check ends the spin; there is no retry when the
                // query failed.
                return array;
            }
            Log.v("quamenia", "getList() === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean deleteShop(String shopId, String easemob) {
        long deleted = 0;
        System.out.println("从数据库删除");
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        while (true) {
            if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
                // Removes every row for this pair, so a shop id saved twice for the same user is
                // cleared in one call; true means at least one row went.
                deleted = db.delete(table, "shop_id=? and easemob=?", new String[]{shopId, easemob});
                if (deleted > 0) {
                    LogUtils.logV("删除：" + shopId + " 成功");
                } else {
                    LogUtils.logV("删除：" + shopId + "失败");
                }
                break;
            } else {
                Log.v("quamenia", "deleteShop() === db is locked by other or current threads!");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return deleted > 0;
    }

    public synchronized boolean delete() {
        long deleted = 0;
        System.out.println("从数据库删除");
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        while (true) {
            if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
                // A null where clause deletes all rows of the table for every easemob, not just
                // one user's.
                deleted = db.delete(table, null, null);
                break;
            } else {
                Log.v("quamenia", "delete() === db is locked by other or current threads!");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return deleted > 0;
    }
}
