/*
 * Checks that the about screen, once set up through the full activity lifecycle, shows its title
 * in the navigation bar and finishes when its back view is clicked.
 */
package com.quamenia.gxb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quamenia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about screen: ViewUtils fills its @ViewInject fields and binds its @OnClick back button. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

	@Test
	public void theTitleIsSetThroughInjectedFieldsAndBackCloses() {
		AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertEquals("关于我们", ((TextView) activity.findViewById(R.id.navigation_title_bar)).getText().toString());
		// The click reaches the handler only if the binding was made during setup.
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}
}
