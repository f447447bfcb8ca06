package com.handmark.pulltorefresh.library;

import android.view.View;

/**
 * An advanced version of the Listener to listen for callbacks to Refresh. This listener is different as it allows you
 * to differentiate between Pull-Downs, and Pull-Ups.
 * 
 * @param <V> The Type of View which is wrapped.
 */
public interface OnRefreshListener2<V extends View> {

    /**
     * onPullDownToRefresh will be called when the user has Pulled from
     * the start and released.
     * 
     * @param refreshView
     *            PullToRefreshBase 刷新重新loading
     */
    public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

    /**
     * onPullUpToRefresh will be called when the user has Pulled from
     * the end and released.
     * 
     * @param refreshView
     *            PullToRefreshBase 加载loading
     */
    public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);

}
