/*
 * Robolectric tests of PullToRefreshListView. setUp places a fresh view in an activity with a
 * listener that records "down" or "up" in calls, and pull feeds the view a synthetic drag. shows
 * searches the view tree for a visible label, and each test checks which callbacks a start or drag
 * produced.
 */
package com.handmark.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quamenia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshTest {
	private Activity activity;
	private PullToRefreshListView view;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PullToRefreshListView(activity, null);
		activity.setContentView(view);
		view.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("down");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("up");
			}
		});
		// Runs posted main-looper work so the view is laid out before any touch or start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags from y=400 by dy pixels and lets go. */
	private void pull(int dy) {
		// Ten evenly spaced moves follow the down, each a millisecond later; with dy=400 they go
		// to 440, 480, … 800, then the up comes at 800.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50, 400 + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 50, 400 + dy, 0));
		// Idles after the up so work posted on release runs before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shows(View v, String text) {
		// A label counts only when it matches, is shown, and its grandparent has a nonzero height,
		// so text inside a container collapsed to zero height does not count as showing.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()
				&& ((View) v.getParent().getParent()).getHeight() > 0) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void startLoadsOnceUntilRefreshCompletes() {
		assertSame(view.getListView(), view.findViewById(android.R.id.list));
		view.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载");
		view.start();
		// A second start while already refreshing must not call the listener again, so calls holds
		// one entry.
		view.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[down]", calls.toString());
		assertTrue(view.isRefreshing());
		assertTrue(shows(view, "正在加载"));

		view.onRefreshComplete();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.isRefreshing());
		assertFalse(shows(view, "正在加载"));
		// Once the refresh is complete, a start fires the listener again.
		view.start();
		assertEquals("[down, down]", calls.toString());
	}

	@Test
	public void pullCallsTheListenerOfThatEndAsTheModeAllows() {
		// A 60 px drag is expected to fall short of the refresh threshold.
		pull(60);
		assertEquals("a short pull refreshes nothing", "[]", calls.toString());

		pull(400);
		assertEquals("PULL_FROM_START is the default", "[down]", calls.toString());
		view.onRefreshComplete();
		// An upward drag in the default mode triggers nothing.
		pull(-400);
		assertEquals("[down]", calls.toString());

		// In BOTH mode each end calls its own listener method, and each refresh is completed
		// before the next drag.
		view.setMode(Mode.BOTH);
		pull(-400);
		assertEquals("[down, up]", calls.toString());
		view.onRefreshComplete();
		pull(400);
		assertEquals("[down, up, down]", calls.toString());
	}

	@Test
	public void scrollViewFromXmlHoldsTheTagsChildren() {
		// Inflates the account-setting layout without a parent, then looks inside the view with id
		// scrollView for a ScrollView with id scrollview that holds ali_account.
		View page = activity.getLayoutInflater().inflate(R.layout.activity_account_setting, null);
		View scrollView = page.findViewById(R.id.scrollView).findViewById(R.id.scrollview);
		assertTrue(scrollView instanceof ScrollView);
		assertNotNull(scrollView.findViewById(R.id.ali_account));
	}
}
