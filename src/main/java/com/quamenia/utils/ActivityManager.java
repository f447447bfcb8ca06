package com.quamenia.utils;

import android.app.Activity;
import android.util.SparseIntArray;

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
	private final SparseIntArray catMap = new SparseIntArray();

	private ActivityManager() {
	}

	public static synchronized ActivityManager getInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		if (!activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	public void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** Finishes every tracked activity except those of the class cls (null spares none). */
	public void popAllActivityExceptOne(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (cls == null || !cls.equals(activity.getClass())) {
				activity.finish();
				activityStack.remove(activity);
			}
		}
	}

	public void addQuameniaEventListener(QuameniaEventListener listener) {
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
}
