/*
 * Checks ActivityManager's rules through getInstance and its package-visible collections. The
 * activity stack keeps each activity once and can finish all but one class, or all of them; a
 * listener is kept once; clearNumberOnExit empties the buyer and seller lists; the category
 * buttons map to ids 1 to 15. Each test first resets the part it counts, so that leftovers in the
 * manager can't change the asserted sizes.
 */
package com.quamenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quamenia.R;

import com.quamenia.gxb.intef.QuameniaEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityManagerTest {
	/**
	 * A class of its own, so popAllActivityExceptOne can be given a type that matches only the
	 * kept activity; it is public and static so Robolectric can create it.
	 */
	public static class KeptActivity extends Activity {
	}

	@Test
	public void popAllButOneFinishesTheOthersOnce() {
		ActivityManager manager = ActivityManager.getInstance();
		// Empties the stack, as the end of this test shows null does, so the sizes below count
		// only these three activities.
		manager.popAllActivityExceptOne(null);
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		Activity kept = Robolectric.buildActivity(KeptActivity.class).setup().get();
		Activity last = Robolectric.buildActivity(Activity.class).setup().get();
		manager.pushActivity(first);
		manager.pushActivity(kept);
		manager.pushActivity(last);
		manager.pushActivity(first);
		assertEquals("a second push does not add it again", 3, manager.activityStack.size());
		manager.popActivity(last);
		assertEquals(2, manager.activityStack.size());

		manager.pushActivity(last);
		// Both plain Activity instances are finished and removed, and the KeptActivity one stays,
		// which leaves size 1.
		manager.popAllActivityExceptOne(KeptActivity.class);
		assertTrue(first.isFinishing() && last.isFinishing());
		assertFalse(kept.isFinishing());
		assertEquals(1, manager.activityStack.size());
		manager.popAllActivityExceptOne(null);
		assertTrue(kept.isFinishing());
		assertTrue(manager.activityStack.isEmpty());
	}

	@Test
	public void listenersAndBadges() {
		ActivityManager manager = ActivityManager.getInstance();
		final List<String> tags = new ArrayList<String>();
		QuameniaEventListener listener = new QuameniaEventListener() {
			@Override
			public void onEvent(Intent intent, String tag) {
				tags.add(tag);
			}
		};
		manager.addQuameniaEventListener(listener);
		manager.addQuameniaEventListener(listener);
		// Walking eventList by hand plays the part of the manager sending an event; a single
		// recorded tag shows the second add was ignored.
		for (QuameniaEventListener l : manager.eventList) {
			l.onEvent(new Intent(), "shop_refresh");
		}
		assertEquals("registered once, told once", "[shop_refresh]", tags.toString());
		manager.removeQuameniaEventListener(listener);
		assertFalse(manager.eventList.contains(listener));

		manager.clearNumberOnExit();
		manager.addBuyerList("T1");
		manager.clearNumberOnExit();
		manager.addBuyerList("T1");
		manager.addSellerList("T2");
		assertEquals(1, manager.buyerList.size());
		assertEquals(1, manager.sellerList.size());
		manager.clearNumberOnExit();
		assertTrue(manager.buyerList.isEmpty() && manager.sellerList.isEmpty());
	}

	@Test
	public void homeCategoryButtonsMapToCategories1To15() {
		ActivityManager manager = ActivityManager.getInstance();
		manager.initMap();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> ids = new ArrayList<Integer>();
		// Inflated with no parent; collect walks each tree depth first, so ids follow the buttons'
		// order in the first layout and then the second.
		for (int layout : new int[] { R.layout.home_page_one, R.layout.home_page_two }) {
			collect(activity.getLayoutInflater().inflate(layout, null), manager, ids);
		}
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15]", ids.toString());
		// An id that is not a category button maps to 0.
		assertEquals(0, manager.getCatId(R.id.home_page));
	}

	/**
	 * Any Button subclass, such as CheckBox or RadioButton, is counted as well; other leaf views
	 * are skipped.
	 */
	private static void collect(View view, ActivityManager manager, List<Integer> ids) {
		if (view instanceof Button) {
			ids.add(manager.getCatId(view.getId()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), manager, ids);
			}
		}
	}
}
