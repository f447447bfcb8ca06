/*
 * Records which goods a user has collected as goodsId/easemob rows in the goodsCollection table.
 * saveGoods inserts a pair, deleteGoods removes it and isCollection reports whether it is present.
 * Each method is synchronized on the instance and waits in 20 ms sleeps while the database reports
 * a lock.
 */
package com.quamenia.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quamenia.db.DBOperator;

public class GoodsDao {
    private DBOperator dbHelper;

    public GoodsDao(Context context) {
        dbHelper = DBOperator.getInstance(context);
    }


    //收藏商品
    public synchronized void saveGoods(String goodsId, String easemob) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "saveGoods === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        ContentValues values = new ContentValues();
        values.put("goodsId", goodsId);
        values.put("easemob", easemob);
        // Inserts without calling isCollection first, so whether the pair already exists is left
        // to the caller.
        db.insert("goodsCollection", null, values);
    }


    //取消收藏
    public synchronized void deleteGoods(String goodsId, String easemob) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "deleteGoods === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Removes every row matching both goodsId and easemob. A pair that isn't stored leaves the
        // table unchanged.
        db.delete("goodsCollection",
                "goodsId=? and easemob=?",
                new String[]{goodsId, easemob});
    }




    public synchronized boolean isCollection(String goodsId, String easemob) {
        boolean isCollection;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "isCollection === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // Uses the query overload that takes a limit, passed as null so no limit applies. Moving
        // to a first row is enough to answer.
        Cursor cursor = db.query("goodsCollection", new String[]{"goodsId"}, "goodsId=? and easemob=?", new String[]{goodsId, easemob}, null, null, null, null);

        if (cursor.moveToNext()) {
            isCollection = true;
            cursor.close();
        } else {
            isCollection = false;
            cursor.close();
        }

        return isCollection;
    }

}
