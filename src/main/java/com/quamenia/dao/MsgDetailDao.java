/*
 * Stores shop messages per logged-in user in the shopmsg table, scoping rows and queries by the
 * easemob id read from PreferenceUtils as the owner. save skips a message already present for the
 * same add_time and shop_id, and an empty read_time marks a row unread until updateReadTime sets
 * it. getMsg lists the owner's messages newest first, and getUnReadShopMsg counts unread rows.
 * Each method is synchronized on the instance and does nothing, or returns an empty or false
 * result, when no easemob is stored.
 */
package com.quamenia.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.quamenia.bean.MessageDetail;
import com.quamenia.db.DBOperator;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;

public class MsgDetailDao {

    private static final String TABLE = "shopmsg";
    private DBOperator dbHelper;

    public MsgDetailDao(Context context) {
        dbHelper = DBOperator.getInstance(context);
    }

    public synchronized void save(MessageDetail model) {
        // selectMsg acts as the duplicate key: add_time, shop_id and the current owner together
        // identify a message, so a repeat delivery is dropped. It is called while this monitor is
        // already held, which Java's reentrant lock permits.
        if (selectMsg(model.time, model.shop_id)) return;

        String easemob = PreferenceUtils.getInstance().getEasemob();
        if (TextUtils.isEmpty(easemob)) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "save(MessageDetail) === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ContentValues values = new ContentValues();
        values.put("shop_id", model.shop_id);
        values.put("easemob", model.easemob);
        values.put("shop_name", model.shop_name);
        values.put("title", model.title);
        values.put("shop_ad", model.shop_url);
        values.put("add_time", model.time);
        // owner is the current user from preferences, kept apart from model.easemob, which is
        // stored in its own column.
        values.put("owner", easemob);
        values.put("read_time", "");   //代表未读
        db.insert(TABLE, null, values);
    }

    public synchronized void delete() {
        String easemob = PreferenceUtils.getInstance().getEasemob();
        if (TextUtils.isEmpty(easemob)) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "delete() === db is locked by other or current threads!");
            try {
                // This wait polls every 500 ms instead of the 20 ms used by the other methods.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Removes all of the current owner's messages and leaves other users' rows in place.
        db.delete(TABLE, "owner=?", new String[]{easemob});
    }

    public synchronized void deleteItem(String time, String shop_id) {
        String easemob = PreferenceUtils.getInstance().getEasemob();
        if (TextUtils.isEmpty(easemob)) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "deleteItem() === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        db.delete(TABLE, "add_time=? and shop_id=? and owner=?", new String[]{time, shop_id, easemob});
    }

    public synchronized ArrayList<MessageDetail> getMsg() {
        String easemob = PreferenceUtils.getInstance().getEasemob();
        ArrayList<MessageDetail> msgDetails = new ArrayList<>();
        if (TextUtils.isEmpty(easemob)) return msgDetails;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "getMsg() === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Only the current owner's rows are read, sorted by add_time descending as the values are
        // stored.
        Cursor c = db.query(TABLE, null, "owner=?", new String[]{easemob}, null, null, "add_time desc");

        while (c.moveToNext()) {

            MessageDetail msg = new MessageDetail();
            msg.easemob = c.getString(c.getColumnIndex("easemob"));
            msg.shop_id = c.getString(c.getColumnIndex("shop_id"));
            msg.shop_name = c.getString(c.getColumnIndex("shop_name"));
            msg.shop_url = c.getString(c.getColumnIndex("shop_ad"));
            msg.time = c.getString(c.getColumnIndex("add_time"));
            msg.title = c.getString(c.getColumnIndex("title"));
            String readTime = c.getString(c.getColumnIndex("read_time"));
            // A row with an empty or null read_time is unread and increments the new object's
            // unReadMsg; any other value sets it to 0. Each row maps to its own MessageDetail, so
            // the flag is per row and is not summed per shop.
            if (TextUtils.isEmpty(readTime)) {
                msg.unReadMsg++;
            } else {
                msg.unReadMsg = 0;
            }
            msgDetails.add(msg);
        }
        c.close();

        return msgDetails;
    }

    public synchronized int getUnReadShopMsg() {
        String easemob = PreferenceUtils.getInstance().getEasemob();
        int number = 0;
        if (TextUtils.isEmpty(easemob)) return number;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "getUnReadMsg() === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Counts rows by stepping through the cursor. A row is counted only when read_time equals
        // the empty string, which save writes for new rows.
        Cursor c = db.query(TABLE, new String[]{"read_time"}, "owner=? and read_time=?", new String[]{easemob, ""}, null, null, null);

        while (c.moveToNext()) {
            number++;
        }
        c.close();
        return number;
    }

    public synchronized void updateReadTime(String shopId, String time, String readTime) {
        String easemob = PreferenceUtils.getInstance().getEasemob();
        if (TextUtils.isEmpty(easemob)) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "updateReadTime() === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ContentValues values = new ContentValues();
        values.put("read_time", readTime);
        // Writes readTime to mark one message read. The row is matched on shop_id, add_time and
        // owner, the same triple save uses to detect duplicates.
        db.update(TABLE, values, "shop_id=? and add_time=? and owner=?", new String[]{shopId, time, easemob});
    }


    public synchronized boolean selectMsg(String time, String shop_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            Log.v("quamenia", "selectMsg() === db is locked by other or current threads!");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // With no stored user this reports false, so save moves on to its own empty-user check and
        // returns there.
        String easemob = PreferenceUtils.getInstance().getEasemob();
        if (TextUtils.isEmpty(easemob)) {
            return false;
        }

        boolean exists = false;
        Cursor c = db.query(TABLE, new String[]{"add_time", "shop_id", "owner"}, "add_time=? and shop_id=? and owner=?", new String[]{time, shop_id, easemob}, null, null, null);

        if (c.moveToNext()) {
            exists = true;
            c.close();
        } else {
            exists = false;
            c.close();
        }
        return exists;
    }

}
