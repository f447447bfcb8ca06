package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.Orientation;

/**
 * The indicator turns with the pull and spins while refreshing.
 */
public class RotateLoadingLayout extends LoadingLayout {

	public RotateLoadingLayout(Context context, Mode mode, Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);
	}

	@Override
	protected void onPullImpl(float scale) {
		mIndicator.setRotation(scale * 90);
	}

	@Override
	protected void pullToRefreshImpl() {
	}

	@Override
	protected void releaseToRefreshImpl() {
	}

	@Override
	protected void refreshingImpl() {
		RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		spin.setInterpolator(new LinearInterpolator());
		spin.setDuration(1200);
		spin.setRepeatCount(Animation.INFINITE);
		mIndicator.startAnimation(spin);
	}

	@Override
	protected void resetImpl() {
		mIndicator.clearAnimation();
		mIndicator.setRotation(0);
	}
}
