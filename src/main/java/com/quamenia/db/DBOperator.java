/*
 * Opens one app-wide SQLite database through a lazily created singleton built on the application
 * context, and defines its schema as CREATE TABLE strings. onCreate runs them all in one pass on a
 * fresh install. The tables hold collected goods and shops, blocked users, refresh markers, shop
 * messages, cities, areas and friend invitation messages, mostly tied to an easemob id. onUpgrade
 * adds only what later versions introduced, so a new table must go into both onCreate and a
 * version-guarded step there, with VERSION raised.
 */
package com.quamenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库的SQLite操作 
 *
 */
public class DBOperator extends SQLiteOpenHelper {

	/**
	 * This is the schema version given to SQLiteOpenHelper; raising it makes the platform call
	 * onUpgrade with the old number on the next open.
	 */
	private static int VERSION = 3;
	
	private static final String DBNAME = "quamenia";
	
	private static DBOperator instance = null;
	
	
	private DBOperator(Context context) {
		super(context, DBNAME, null, VERSION);
	}
	
	/**
	 * The application context is used so that the long-lived singleton keeps no reference to a
	 * short-lived Context.
	 */
	public static DBOperator getInstance(Context context){
		if(null == instance){
			instance = new DBOperator(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 收藏的商品id
	 */
	private String goodsSql = "create table goodsCollection(id INTEGER primary key AUTOINCREMENT , goodsId TEXT not null, easemob TEXT);";
	
	/**
	 * 城市
	 */
	private String citySql = "create table city(id INTEGER not null primary key AUTOINCREMENT, name TEXT, latitude TEXT, longtitude TEXT , area TEXT, cityCode TEXT);";
	
	/**
	 * 收藏的商铺id
	 */
	private String shopSql = "create table shopCollection(id INTEGER primary key AUTOINCREMENT , shopId INTEGER not null, easemob TEXT);";
	
	/**
	 * 屏蔽用户表
	 */
	private String disableUsers = "create table disable_user(id INTEGER primary key AUTOINCREMENT , easemob TEXT not null ,owner TEXT)";
	
	/**
	 * 更新信息表
	 */
	private String update = "create table refresh(id INTEGER primary key AUTOINCREMENT , shop_id TEXT not null , easemob TEXT)";
	
	/**
	 * 商铺消息表
	 */
	private String shop_msg = "create table shopmsg(id INTEGER primary key AUTOINCREMENT , shop_id TEXT not null , easemob TEXT , shop_name TEXT , title TEXT , shop_ad TEXT , add_time TEXT , read_time TEXT , owner TEXT);";
	
	/**
	 * 区域
	 */
	private String areaSql = "create table area( id INTEGER not null primary key AUTOINCREMENT, name TEXT , cityName TEXT , citycode TEXT);";
	
	private String INIVTE_MESSAGE_TABLE_CREATE = "CREATE TABLE "
			 + "new_friends_msgs" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, groupid TEXT, groupname TEXT, reason TEXT, status INTEGER, isInviteFromMe INTEGER, time TEXT); ";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statements run in order inside one try, so if one fails, the later tables are not
		// created and the failure is only printed.
		try {
			db.execSQL(disableUsers);
			db.execSQL(update);
			db.execSQL(goodsSql);
			db.execSQL(shopSql);
			db.execSQL(citySql);
			db.execSQL(INIVTE_MESSAGE_TABLE_CREATE);
			db.execSQL(areaSql);	
			db.execSQL(shop_msg);
		} catch (Exception e) {
			System.out.println("数据库创建失败！...");
		}
	}
	
	/**
	 * Closes the shared database and drops the singleton, so the next getInstance builds a new
	 * helper.
	 */
	public void closeDBDataBase(){
		if (null != instance) {
			SQLiteDatabase db = instance.getWritableDatabase();
			try {
				db.close();
				instance = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than version 3 lack only the shopmsg table; upgrading from 2 to 3 runs
		// shop_msg once.
		if (oldVersion < 3) {
			db.execSQL(shop_msg);
		}
	}

}
