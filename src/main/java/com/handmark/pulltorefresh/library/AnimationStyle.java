/*
 * Selects the loading-indicator animation for a pull-to-refresh header or footer, and builds the
 * matching LoadingLayout for a given mode and scroll direction.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;

import com.handmark.pulltorefresh.library.internal.FlipLoadingLayout;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.handmark.pulltorefresh.library.internal.RotateLoadingLayout;

public enum AnimationStyle {
	ROTATE, FLIP;

	static AnimationStyle getDefault() {
		return FLIP;
	}

	/**
	 * Any value other than 1 gives ROTATE. For example, 7 yields ROTATE, even though getDefault
	 * returns FLIP.
	 */
	static AnimationStyle mapIntToValue(final int modeInt) {
		switch (modeInt) {
		case 1:
			return FLIP;
		case 0:
		default:
			return ROTATE;
		}
	}

	LoadingLayout createLoadingLayout(Context context, Mode mode, Orientation scrollDirection,
			TypedArray attrs) {
		switch (this) {
		case ROTATE:
		default:
			return new RotateLoadingLayout(context, mode, scrollDirection, attrs);
		case FLIP:
			return new FlipLoadingLayout(context, mode, scrollDirection, attrs);
		}
	}
}
