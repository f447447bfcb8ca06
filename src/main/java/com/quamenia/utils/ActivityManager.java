/*
 * A process-wide singleton that holds shared app state. It keeps the activities it has been told
 * of, the event listeners, the trade numbers behind the badges, and a map from category button ids
 * to category ids. Its lists refuse duplicates on add, so registering something again is harmless.
 * initMap must run before getCatId can answer anything other than 0.
 */
package com.quamenia.utils;

import android.app.Activity;
import android.util.SparseIntArray;

import com.quamenia.R;
import com.quamenia.gxb.intef.QuameniaEventListener;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The app's own activity stack, the listeners for pushed events, the trade numbers behind the
 * buyer and seller badges, and the home screen's category buttons.
 */
public class ActivityManager {
	private static ActivityManager instance;
	/** The live activities, oldest first; each is held once. */
	public Stack<Activity> activityStack = new Stack<Activity>();
	public ArrayList<QuameniaEventListener> eventList = new ArrayList<QuameniaEventListener>();
	/** Trade numbers pushed to this user as buyer and as seller, each once. */
	public ArrayList<String> buyerList = new ArrayList<String>();
	public ArrayList<String> sellerList = new ArrayList<String>();
	/**
	 * Maps a view id to its category id; any id never put reads 0.
	 */
	private final SparseIntArray catMap = new SparseIntArray();

	private ActivityManager() {
	}

	/**
	 * Synchronized so that two threads asking at the same moment cannot create two instances.
	 */
	public static synchronized ActivityManager getInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		// Adding the same activity twice is ignored, so a single pop removes it completely.
		if (!activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	public void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** Finishes every tracked activity except those of the class cls (null spares none). */
	public void popAllActivityExceptOne(Class<?> cls) {
		// Walks a copy, so removing from activityStack inside the loop does not disturb the
		// iteration.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			// Classes are compared exactly, so an instance of a subclass of cls is still finished.
			if (cls == null || !cls.equals(activity.getClass())) {
				activity.finish();
				activityStack.remove(activity);
			}
		}
	}

	public void addQuameniaEventListener(QuameniaEventListener listener) {
		// A listener added twice is kept once, so it hears each event only once.
		if (!eventList.contains(listener)) {
			eventList.add(listener);
		}
	}

	public void removeQuameniaEventListener(QuameniaEventListener listener) {
		eventList.remove(listener);
	}

	public void addBuyerList(String tradeNo) {
		if (!buyerList.contains(tradeNo)) {
			buyerList.add(tradeNo);
		}
	}

	public void addSellerList(String tradeNo) {
		if (!sellerList.contains(tradeNo)) {
			sellerList.add(tradeNo);
		}
	}

	/** On log-out the badges of the user who leaves are dropped. */
	public void clearNumberOnExit() {
		buyerList.clear();
		sellerList.clear();
	}

	/** The home screen's category buttons, in the order of the category ids 1 to 15. */
	public void initMap() {
		int[] buttons = { R.id.cat_fushi, R.id.cat_xiexue, R.id.cat_xiangbao, R.id.cat_shuma, R.id.cat_mami,
				R.id.cat_baihuo, R.id.cat_zhubao, R.id.cat_yundong, R.id.cat_jiadian, R.id.cat_chajiu,
				R.id.cat_hufu, R.id.cat_jiancai, R.id.cat_jiafang, R.id.cat_wenyu, R.id.cat_dongman };
		for (int i = 0; i < buttons.length; i++) {
			// The button at index 0 gets id 1 and the last of the 15 gets 15; reordering the array
			// changes the ids.
			catMap.put(buttons[i], i + 1);
		}
	}

	/** The category id of a home category button, 0 for any other view. */
	public int getCatId(int viewId) {
		// SparseIntArray gives 0 for a missing key, so every id reads 0 until initMap has run.
		return catMap.get(viewId);
	}
}
