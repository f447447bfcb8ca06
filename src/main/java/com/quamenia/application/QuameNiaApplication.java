package com.quamenia.application;

import android.app.Application;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.quamenia.bean.City;
import com.quamenia.bean.Friends;
import com.quamenia.bean.Image;
import com.quamenia.dao.CityDao;
import com.quamenia.easemobhelper.DemoHXSDKHelper;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;

/**
 * The application: set up before any activity is built (activities read it in field
 * initialisers), and the in-memory caches the screens share.
 */
public class QuameNiaApplication extends Application {

	private static QuameNiaApplication instance;
	private DemoHXSDKHelper hxSDKHelper;

	/** Contacts by easemob id; screens keep this object, so it is filled in place, never replaced. */
	private ArrayMap<String, Friends> contactList = new ArrayMap<String, Friends>();
	/** Photo and name by easemob id, from getUserPhoto replies. */
	private ArrayMap<String, Image> imageList = new ArrayMap<String, Image>();
	private ArrayList<City> cityList = new ArrayList<City>();
	private ArrayList<City> hotList = new ArrayList<City>();
	/** City name to district names, read from CityDao on first use. */
	private ArrayMap<String, ArrayList<String>> areaList;
	/** Shop ids with pushed news. */
	private ArrayList<String> getuiStack = new ArrayList<String>();
	/** Unread shop messages. */
	private int unreadShopMsgCount;

	public static QuameNiaApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		PreferenceUtils.init(this);
		SDKInitializer.initialize(this);
		JPushInterface.init(this);
		hxSDKHelper = new DemoHXSDKHelper();
		hxSDKHelper.onInit(this);
	}

	/** The chat helper: chat options, muted users and new-message notifications. */
	public DemoHXSDKHelper getHXInstance() {
		return hxSDKHelper;
	}

	public ArrayMap<String, Friends> getContactList() {
		return contactList;
	}

	public void setContactList(ArrayMap<String, Friends> list) {
		if (list != contactList) {
			contactList.clear();
			contactList.putAll((SimpleArrayMap<String, Friends>) list);
		}
	}

	public ArrayMap<String, Image> getImageList() {
		return imageList;
	}

	public ArrayList<City> getCityList() {
		return cityList;
	}

	public ArrayList<City> getHotList() {
		return hotList;
	}

	public void setCityList(ArrayList<City> list) {
		cityList = list;
	}

	public void setHotList(ArrayList<City> list) {
		hotList = list;
	}

	public synchronized ArrayMap<String, ArrayList<String>> getAreaList() {
		if (areaList == null) {
			areaList = new CityDao(this).getAreaList();
		}
		return areaList;
	}

	public ArrayList<String> getGetuiStack() {
		return getuiStack;
	}

	public void addToStack(String shopId) {
		if (!getuiStack.contains(shopId)) {
			getuiStack.add(shopId);
		}
	}

	public void removeFromStack(String shopId) {
		getuiStack.remove(shopId);
	}

	public int getUnreadShopMsgCount() {
		return unreadShopMsgCount;
	}

	public void setUnreadShopMsgCount(int number) {
		unreadShopMsgCount = number;
	}
}
