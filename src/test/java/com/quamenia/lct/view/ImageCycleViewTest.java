/*
 * Puts an ImageCycleView with three slides into a 480x200 activity and records every displayImage
 * and onImageClick call through its listener. It then steps the main looper's clock by hand, so
 * the banner's own timed turns run at known moments. After 4000 ms a centre tap must report the
 * second slide, and after pushImageCycle another 10000 ms must leave it there. The click list
 * grows across both taps, so the steps can't be reordered.
 */
package com.quamenia.lct.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quamenia.bean.ScrollImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCycleViewTest {

	@Test
	public void turnsByItselfAndReportsAClickOnTheShownSlide() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageCycleView banner = new ImageCycleView(activity, null);
		// The fixed size gives the pager room to lay out, and every tap below hits its centre,
		// (240, 100).
		activity.setContentView(banner, new ViewGroup.LayoutParams(480, 200));
		ArrayList<ScrollImage> slides = new ArrayList<ScrollImage>();
		for (int i = 0; i < 3; i++) {
			ScrollImage slide = new ScrollImage();
			slide.goods_id = "g" + i;
			slides.add(slide);
		}
		final List<String> shown = new ArrayList<String>();
		final List<String> clicks = new ArrayList<String>();
		banner.setImageResources(slides, new ImageCycleView.ImageCycleViewListener() {
			@Override
			public void displayImage(ScrollImage info, ImageView imageView) {
				shown.add(info.goods_id);
			}

			@Override
			public void onImageClick(ScrollImage info, int position, View imageView) {
				clicks.add(info.goods_id + "@" + position);
			}
		});
		// Runs whatever falls due on the main looper within 4000 ms; the later g1@1 expects
		// exactly one automatic turn in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		// two frames are drawn: the pager slides on to the slide and settles there
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888));
		banner.draw(canvas);
		banner.draw(canvas);
		// Compared as one string, so each slide must have been displayed exactly once, in list
		// order.
		assertEquals("[g0, g1, g2]", shown.toString());

		// t is every event's down time; the event times only have to grow so that each UP follows
		// its DOWN.
		long t = SystemClock.uptimeMillis();
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 100, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 100, 0));
		// Runs what the touch posted to the looper, so a click handled there is recorded before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[g1@1]", clicks.toString());

		banner.pushImageCycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, 240, 100, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 240, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("stopped cycling stays on the slide", "[g1@1, g1@1]", clicks.toString());
	}
}
