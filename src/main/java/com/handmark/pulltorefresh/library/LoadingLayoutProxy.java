package com.handmark.pulltorefresh.library;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.util.ArrayList;

/**
 * Hands label changes on to the loading layouts chosen by getLoadingLayoutProxy.
 */
public class LoadingLayoutProxy {
	private final ArrayList<LoadingLayout> layouts = new ArrayList<LoadingLayout>();

	void addLayout(LoadingLayout layout) {
		layouts.add(layout);
	}

	public void setPullLabel(CharSequence label) {
		for (LoadingLayout layout : layouts) {
			layout.setPullLabel(label);
		}
	}

	public void setReleaseLabel(CharSequence label) {
		for (LoadingLayout layout : layouts) {
			layout.setReleaseLabel(label);
		}
	}

	public void setRefreshingLabel(CharSequence label) {
		for (LoadingLayout layout : layouts) {
			layout.setRefreshingLabel(label);
		}
	}
}
