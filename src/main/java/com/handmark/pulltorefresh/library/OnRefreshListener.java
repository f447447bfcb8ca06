package com.handmark.pulltorefresh.library;

import android.view.View;

/**
 * Simple Listener to listen for any callbacks to Refresh.
 * 
 * @param <V> The Type of View which is used. Needs to extend
 *            {@link View}.
 * 
 */
public interface OnRefreshListener<V extends View> {
	/**
	 * Receives the view being refreshed. Pull-down and pull-up are not told apart, unlike
	 * OnRefreshListener2.
	 */
	public void onRefresh(PullToRefreshBase<V> refreshView);
}
