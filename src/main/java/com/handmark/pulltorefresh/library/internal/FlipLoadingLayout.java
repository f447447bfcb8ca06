package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.Orientation;

/**
 * The arrow flips round once the pull is far enough to refresh, and hides while refreshing.
 */
public class FlipLoadingLayout extends LoadingLayout {

	public FlipLoadingLayout(Context context, Mode mode, Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);
	}

	@Override
	protected void onPullImpl(float scale) {
	}

	@Override
	protected void pullToRefreshImpl() {
		mIndicator.animate().rotation(0);
	}

	@Override
	protected void releaseToRefreshImpl() {
		mIndicator.animate().rotation(180);
	}

	@Override
	protected void refreshingImpl() {
		mIndicator.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void resetImpl() {
		mIndicator.animate().cancel();
		mIndicator.setRotation(0);
	}
}
