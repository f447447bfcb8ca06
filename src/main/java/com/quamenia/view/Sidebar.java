/*
 * Draws 27 letters evenly down its height. On a touch down or drag it maps the touch's y to a
 * letter and moves the attached ListView to where that letter's section starts. Until setListView
 * is called, touches are consumed but change nothing.
 */
package com.quamenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 字母索引条: the letters A-Z and #. Touching a letter scrolls the list to the first row of that
 * letter, which its SectionIndexer adapter finds from the letter's char code.
 */
public class Sidebar extends View {
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each letter gets an equal row, and its baseline sits at the row's bottom minus the font
		// descent so descenders stay inside the row.
		float rowHeight = getHeight() / (float) LETTERS.length();
		for (int i = 0; i < LETTERS.length(); i++) {
			canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, rowHeight * (i + 1) - paint.descent(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// On a bar 540 px tall, y=100 gives 100/540*27 = 5.0, so index 5 and the letter F. The
			// cast truncates toward zero, so a touch just above the top still gives 0 (A); indexes
			// outside 0–26 are ignored.
			int index = (int) (event.getY() / getHeight() * LETTERS.length());
			if (index >= 0 && index < LETTERS.length()) {
				selectLetter(LETTERS.charAt(index));
			}
		}
		// Returns true for every event so the bar keeps receiving the rest of the gesture.
		return true;
	}

	private void selectLetter(char letter) {
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		// A ListView with header or footer views wraps its adapter, so the SectionIndexer is
		// looked for in the wrapped one. The header count is then added back to the position.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			int position = ((SectionIndexer) adapter).getPositionForSection(letter);
			if (position >= 0) {
				listView.setSelection(position + listView.getHeaderViewsCount());
			}
		}
	}
}
