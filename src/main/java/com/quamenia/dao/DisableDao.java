/*
 * Keeps a local record of users an owner has disabled, stored as easemob/owner pairs in the
 * disable_user table. Saving checks isDisabled first, so this class stores a pair at most once.
 * deleteUser removes the pair, and getUserList returns every easemob id for one owner. Each
 * database access is synchronized on the instance and waits in 20 ms sleeps while the database
 * reports a lock.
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

public class DisableDao {
    private DBOperator dbHelper;

    public DisableDao(Context context) {
        dbHelper = DBOperator.getInstance(context);
    }

    //将被我禁用的用户缓存到本地数据库
    public synchronized void saveUser(String easemob, String owner) {
        // The check runs under the same monitor, which Java lets this thread re-enter. No other
        // thread using this same DAO instance can insert the pair between the check and the
        // insert.
        if (!isDisabled(easemob, owner)) {
            LogUtils.logV("保存。。" + easemob);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                Log.v("quamenia", "saveUser === db is locked by other or current threads!");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            ContentValues values = new ContentValues();
            values.put("easemob", easemob);
            values.put("owner", owner);
            db.insert("disable_user", null, values);
        }
    }


    /**
     * Returns true if owner has disabled easemob, that is, whether the row exists.
     */
    public synchronized boolean isDisabled(String easemob, String owner) {
        boolean isExist;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "isDisabled === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only existence matters, so just the easemob column is fetched, and the cursor is closed
        // on both branches before returning.
        Cursor c = db.query("disable_user",
                new String[]{"easemob"},
                "easemob=? and owner=?",
                new String[]{easemob, owner}, null, null, null);

        if (c.moveToNext()) {
            isExist = true;
            c.close();
        } else {
            isExist = false;
            c.close();
        }
        return isExist;
    }

    public synchronized void deleteUser(String easemob, String owner) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "deleteUser === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Removes every row for the pair. Deleting a pair that isn't stored changes nothing.
        db.delete("disable_user",
                "easemob=? and owner=?",
                new String[]{easemob, owner});

    }

    public synchronized ArrayList<String> getUserList(String owner) {
        // Starts as an empty list, so an owner with nothing disabled gets an empty list, never
        // null.
        ArrayList<String> blacklist = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "getUserList === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Cursor cursor = db.query("disable_user", new String[]{"easemob"}, "owner=?", new String[]{owner}, null, null, null);
        while (cursor.moveToNext()) {
            // Only the easemob column is selected, so index 0 is the muted user's id.
            blacklist.add(cursor.getString(0));
            LogUtils.logV("查询到。。" + cursor.getString(0));

        }
        cursor.close();

        LogUtils.logV("正在查询");


        return blacklist;
    }
}
