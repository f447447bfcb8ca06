/*
 * Stores and reads friend-invitation rows in one table through the shared DBOperator helper. Every
 * public method is synchronized on the dao, so only one of them touches the database at a time,
 * and each first gets its handle from open. Saving writes the status as its enum ordinal and
 * reading maps the ordinal back, so both depend on InviteMesageStatus keeping its constant order.
 */
package com.quamenia.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quamenia.bean.InviteMessage;
import com.quamenia.db.DBOperator;

import java.util.ArrayList;

/**
 * Friend invitations and group applications, kept in DBOperator's new_friends_msgs table.
 */
public class InviteMessgeDao {
	private static final String TABLE = "new_friends_msgs";
	private DBOperator dbHelper;

	public InviteMessgeDao(Context context) {
		dbHelper = DBOperator.getInstance(context);
	}

	/**
	 * Polls every 20 ms while any thread holds the database lock, then returns the handle. An
	 * interrupt is only printed and the wait goes on.
	 */
	private SQLiteDatabase open(boolean write) {
		SQLiteDatabase db = write ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
		while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
			Log.v("quamenia", "InviteMessgeDao === db is locked by other or current threads!");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return db;
	}

	/**
	 * Stores a received invitation, its status as the ordinal, and sets its id.
	 */
	public synchronized void saveMessage(InviteMessage message) {
		SQLiteDatabase db = open(true);
		ContentValues values = new ContentValues();
		values.put("username", message.from);
		values.put("groupid", message.groupId);
		values.put("groupname", message.groupName);
		values.put("reason", message.reason);
		values.put("status", message.status.ordinal());
		values.put("isInviteFromMe", 0);
		values.put("time", String.valueOf(System.currentTimeMillis()));
		// insert returns the new row id, or -1 when the insert fails, so a failed save leaves
		// message.id at -1.
		message.id = (int) db.insert(TABLE, null, values);
	}

	public synchronized ArrayList<InviteMessage> getMessagesList() {
		ArrayList<InviteMessage> list = new ArrayList<InviteMessage>();
		SQLiteDatabase db = open(false);
		// All rows, highest id first.
		Cursor c = db.query(TABLE, null, null, null, null, null, "id desc");
		while (c.moveToNext()) {
			InviteMessage msg = new InviteMessage();
			msg.id = c.getInt(c.getColumnIndex("id"));
			msg.from = c.getString(c.getColumnIndex("username"));
			msg.groupId = c.getString(c.getColumnIndex("groupid"));
			msg.groupName = c.getString(c.getColumnIndex("groupname"));
			msg.reason = c.getString(c.getColumnIndex("reason"));
			// Indexes values() by the stored ordinal, so a stored 2 becomes the third constant.
			msg.status = InviteMessage.InviteMesageStatus.values()[c.getInt(c.getColumnIndex("status"))];
			list.add(msg);
		}
		c.close();
		return list;
	}

	public synchronized void updateMessage(int id, ContentValues values) {
		SQLiteDatabase db = open(true);
		// values must use this table's column names; rows are matched by id only.
		db.update(TABLE, values, "id=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Removes every invitation from this user.
	 */
	public synchronized void deleteMessage(String from) {
		SQLiteDatabase db = open(true);
		db.delete(TABLE, "username=?", new String[]{from});
	}
}
