/*
 * Stand-in for the kankan wheel library (not served by any registry), a working replacement of the members
 * the app calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Stand-in for the kankan wheel library (not served by any registry): a plain picker that draws
 * its adapter's items with the current one in the middle row. Dragging moves the current item
 * one row per item height, tapping a row above or below the middle selects it, and every change
 * is told to the changing listeners.
 */
public class WheelView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int itemHeight;
	private final int touchSlop;
	private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private ArrayWheelAdapter<?> viewAdapter;
	private int visibleItems = 5;
	private int currentItem;
	private float downY;
	private int downItem;
	private boolean dragged;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		itemHeight = Math.round(36 * density);
		paint.setTextSize(16 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		viewAdapter = adapter;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Selects an item of the adapter; an index out of its range is ignored. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	/**
	 * Only changing listeners exist in this stub; the kankan wheel also has scrolling and clicking
	 * listeners.
	 */
	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (viewAdapter == null) {
			return;
		}
		int middle = getHeight() / 2;
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, middle - itemHeight / 2, getWidth(), middle - itemHeight / 2, paint);
		canvas.drawLine(0, middle + itemHeight / 2, getWidth(), middle + itemHeight / 2, paint);
		float baseline = middle - (paint.descent() + paint.ascent()) / 2;
		for (int row = -visibleItems / 2; row <= visibleItems / 2; row++) {
			CharSequence text = viewAdapter.getItemText(currentItem + row);
			if (text != null) {
				paint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
				canvas.drawText(text.toString(), getWidth() / 2f, baseline + row * itemHeight, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			downItem = currentItem;
			dragged = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = downY - event.getY();
			if (dragged || Math.abs(dy) > touchSlop) {
				dragged = true;
				// Dragging here steps straight to the item nearest the finger's offset, with no
				// fling or settling animation; the kankan wheel scrolls smoothly, flings with a
				// scroller and then centres the nearest item.
				setCurrentItem(clamp(downItem + Math.round(dy / itemHeight)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				int row = (int) Math.floor((event.getY() - (getHeight() - itemHeight) / 2f) / itemHeight);
				setCurrentItem(clamp(currentItem + row));
			}
			return true;
		}
		return true;
	}

	private int clamp(int index) {
		return Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, index));
	}
}
