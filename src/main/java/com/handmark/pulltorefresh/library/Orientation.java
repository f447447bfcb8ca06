package com.handmark.pulltorefresh.library;

/**
 * The direction in which the refreshable view scrolls; the app's views all scroll vertically.
 */
public enum Orientation {
	VERTICAL;
}
