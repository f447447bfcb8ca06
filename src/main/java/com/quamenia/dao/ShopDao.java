/*
 * Records, removes and checks shop favourites as rows of the shopCollection table, each keyed by a
 * shopId and easemob pair. Every method gets a database from the DBOperator instance, then loops
 * until the database reports no lock held by this or any other thread, sleeping 20 ms between
 * checks, and only then runs its single statement. The methods are synchronized on the ShopDao
 * object, so calls through one instance run one at a time, while calls through other instances are
 * held back only by the lock check.
 */
package com.quamenia.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quamenia.db.DBOperator;
import com.quamenia.utils.LogUtils;

public class ShopDao {
    /**
     * Obtained once, when the DAO is built; each method asks it for a database again on every
     * call.
     */
    private DBOperator dbHelper;

    public ShopDao(Context context) {
        this.dbHelper = DBOperator.getInstance(context);
    }

    /**
     * Spins in 20 ms steps until neither this thread nor another holds the database lock, then
     * inserts once. An interrupt during the wait is only logged and the
     * loop keeps going.
     */
    public synchronized void saveShop(String shop_id, String easemob) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        while (true) {
            if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
                ContentValues values = new ContentValues();
                values.put("shopId", shop_id);
                values.put("easemob", easemob);
                // insert returns -1 when the row cannot be written, so only a positive row id
                // counts as success; the outcome is only logged, not returned.
                if (db.insert("shopCollection", null, values) > 0) {
                    LogUtils.logV("收藏成功");
                } else {
                    LogUtils.logV("收藏失败");
                }
                // Returning here ends the wait loop after exactly one attempt, whatever the insert
                // result.
                return;
            }
            Log.v("quamenia", "saveShop() === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void deleteShop(String shop_id, String easemob) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        while (true) {
            if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
                // Both ids must match; zero deleted rows is silent, and the caller gets no result
                // either way.
                if (db.delete("shopCollection", "shopId=? and easemob=? ", new String[]{shop_id, easemob}) > 0) {
                    LogUtils.logV("删除收藏成功");
                }
                return;
            }
            Log.v("quamenia", "delelteShop() === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when at least one row matches the shopId/easemob pair. The cursor is
     * closed on both branches before the loop is left.
     */
    public synchronized boolean isCollection(String shopId, String easemob) {
        boolean isCollection;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        while (true) {
            if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
                // Only whether a row exists matters, so a single column is fetched.
                Cursor cursor = db.query("shopCollection", new String[]{"shopId"}, "shopId=? and easemob=?", new String[]{shopId, easemob}, null, null, null);
                if (cursor.moveToNext()) {
                    cursor.close();
                    isCollection = true;
                } else {
                    cursor.close();
                    isCollection = false;
                }
                break;
            } else {
                Log.v("quamenia", "isCollection() === db is locked by other or current threads!");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return isCollection;
    }
}
