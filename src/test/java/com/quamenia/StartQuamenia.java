/*
 * The start: runs the launcher, QuameniaActivity, under Robolectric with the backend stand-in, as
 * `mvn -B test -Dtest=StartQuamenia` (the README's command; the name keeps it out of a plain `mvn test`).
 * It prints the texts the screen shows and saves a picture of it as target/quamenia.png.
 */
package com.quamenia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamenia.gxb.activity.QuameniaActivity;
import com.quamenia.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartQuamenia {

	@Test
	public void start() throws Exception {
		// Starts BackendServer and prints its base, so the output shows which server this run
		// talks to.
		System.out.println("backend stand-in: " + BackendServer.running().base);
		// the place where the device was last located
		PreferenceUtils.getInstance().setCurrentCity("北京市");
		PreferenceUtils.getInstance().setUserArea("东城区");
		PreferenceUtils.getInstance().setLat(39.915);
		PreferenceUtils.getInstance().setLng(116.404);
		// The preferences are written first so the launcher reads this location while it is
		// created, started and resumed.
		QuameniaActivity activity = Robolectric.setupActivity(QuameniaActivity.class);
		// real time for the server's answers, clock time for the pictures to fade in
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Each pass advances the looper's clock 50 ms and then sleeps 50 ms of real time. The
			// loop always runs the full 5 s instead of stopping when the screen settles.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("The screen shows:");
		printTexts(screen);
		// Measures and lays out the decor view again at its current size so the drawing uses an
		// up-to-date layout.
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		// The bitmap matches the window's pixel size, which the w360dp-h640dp qualifiers fix for
		// this run.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/quamenia.png");
		OutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value of 100 does not change the picture.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/**
	 * Prints every non-empty TextView text depth-first. A hidden view is skipped with all its
	 * children, because isShown checks the view and its ancestors.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
