package com.handmark.pulltorefresh.library;

/**
 * Which ends of the view may be pulled to refresh.
 */
public enum Mode {
	/** Only pulling down from the start (top) refreshes. */
	PULL_FROM_START,
	/** Only pulling up from the end (bottom) refreshes. */
	PULL_FROM_END,
	/** Both ends can be pulled. */
	BOTH;

	boolean permitsPullFromStart() {
		return this != PULL_FROM_END;
	}

	boolean permitsPullFromEnd() {
		return this != PULL_FROM_START;
	}
}
