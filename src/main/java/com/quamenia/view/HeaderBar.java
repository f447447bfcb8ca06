/*
 * Adds nothing to Sidebar, so it draws and handles touches exactly as Sidebar does.
 */
package com.quamenia.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The city list's letter index: the same bar as Sidebar.
 */
public class HeaderBar extends Sidebar {

	public HeaderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
