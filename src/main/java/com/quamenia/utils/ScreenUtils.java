/*
 * Converts dp to pixels, rounded to the nearest pixel; 10 dp at density 1.5 gives 15.
 */
package com.quamenia.utils;

import android.content.Context;

public class ScreenUtils {

	/** dp to pixels at the screen's density. */
	public static int dp2px(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
