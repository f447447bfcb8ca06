/*
 * Adds nothing to MyGridView, so it measures the same way under another name.
 */
package com.quamenia.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that measures all its rows: the same view as MyGridView.
 */
public class ExpandGridView extends MyGridView {

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
