/*
 * Declares one no-argument callback for reporting that the first item is visible.
 */
package com.handmark.pulltorefresh.library;

public interface OnFirstItemVisibleListener {
	public void onFirstItemVisible();
}
