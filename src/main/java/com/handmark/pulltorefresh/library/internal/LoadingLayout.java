package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.Orientation;

/**
 * The header or footer shown while an end is pulled: an indicator and a label that reads the
 * pull, release or refreshing text. Its views are made in code; the subclasses animate the
 * indicator.
 */
public abstract class LoadingLayout extends FrameLayout {
	protected final TextView mIndicator;
	private final TextView mLabel;
	private final int mContentSize;
	private static final int PULL = 0, RELEASE = 1, REFRESHING = 2;
	/** The pull, release and refreshing labels, and which of them shows. */
	private final CharSequence[] mLabels;
	private int mShown;

	public LoadingLayout(Context context, Mode mode, Orientation scrollDirection, TypedArray attrs) {
		super(context);
		boolean start = mode != Mode.PULL_FROM_END;
		mLabels = start ? new CharSequence[] { "下拉刷新", "松开立即刷新", "正在刷新..." }
				: new CharSequence[] { "上拉加载更多", "松开加载更多", "正在加载..." };
		mContentSize = Math.round(60 * context.getResources().getDisplayMetrics().density);

		LinearLayout inner = new LinearLayout(context);
		inner.setGravity(Gravity.CENTER);
		mIndicator = new TextView(context);
		mIndicator.setText(start ? "↓" : "↑");
		mIndicator.setTextSize(20);
		mIndicator.setTextColor(Color.GRAY);
		mIndicator.setPadding(0, 0, mContentSize / 4, 0);
		mLabel = new TextView(context);
		mLabel.setTextColor(Color.DKGRAY);
		inner.addView(mIndicator);
		inner.addView(mLabel);
		addView(inner, new LayoutParams(LayoutParams.MATCH_PARENT, mContentSize,
				start ? Gravity.BOTTOM : Gravity.TOP));
		reset();
	}

	/** The height at which a pull becomes a release to refresh, and the refreshing height. */
	public final int getContentSize() {
		return mContentSize;
	}

	public final void setPullLabel(CharSequence label) {
		setLabel(PULL, label);
	}

	public final void setReleaseLabel(CharSequence label) {
		setLabel(RELEASE, label);
	}

	public final void setRefreshingLabel(CharSequence label) {
		setLabel(REFRESHING, label);
	}

	private void setLabel(int which, CharSequence label) {
		mLabels[which] = label;
		show(mShown);
	}

	private void show(int which) {
		mShown = which;
		mLabel.setText(mLabels[which]);
	}

	/** scale is the pulled distance over the content size. */
	public final void onPull(float scale) {
		onPullImpl(scale);
	}

	public final void pullToRefresh() {
		show(PULL);
		pullToRefreshImpl();
	}

	public final void releaseToRefresh() {
		show(RELEASE);
		releaseToRefreshImpl();
	}

	public final void refreshing() {
		show(REFRESHING);
		refreshingImpl();
	}

	public final void reset() {
		show(PULL);
		mIndicator.setVisibility(View.VISIBLE);
		resetImpl();
	}

	protected abstract void onPullImpl(float scale);

	protected abstract void pullToRefreshImpl();

	protected abstract void releaseToRefreshImpl();

	protected abstract void refreshingImpl();

	protected abstract void resetImpl();
}
