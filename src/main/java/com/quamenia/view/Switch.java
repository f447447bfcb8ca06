/*
 * A two-state toggle view that draws an "on" or "off" background bitmap with a handle bitmap at
 * its right or left end. A touch only records the finger's x position and requests a redraw.
 * onDraw then picks the state from that position, stores it and calls the listener, so the state
 * change happens while drawing. setChecked sets the state directly, and both paths report to the
 * same OnCheckedChangeListener.
 */
package com.quamenia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quamenia.R;

public class Switch extends View {
	/**
	 * Checked state. It starts from attribute index 0 of the custom_view styleable and is
	 * rewritten by onDraw after each touch.
	 */
	private boolean selected = false;
	/**
	 * Set by every touch that onTouchEvent handles itself and cleared by the next onDraw, so that
	 * draw uses lastX instead of selected.
	 */
	private boolean touchEvent = false;
	private float lastX;
	private Bitmap bg_on;
	private Bitmap bg_off;
	private Bitmap handle;
	private Paint mPaint;

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(Switch buttonView, boolean isChecked);
	};
	private OnCheckedChangeListener onCheckedChangeListener;

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.custom_view);
		selected = array.getBoolean(0, false);
		array.recycle();
		bg_on = BitmapFactory.decodeResource(getResources(),
				R.drawable.rounded_rectangle_1);
		handle = BitmapFactory.decodeResource(getResources(),
				R.drawable.handle_1);
		bg_off = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_background);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = 0;
		int height = 0;

		switch (widthSpecMode) {
		case MeasureSpec.AT_MOST:
			// With AT_MOST the bitmap width is capped by the offered size and padding is added
			// afterwards: offered 300, bitmap 120, padding 10 and 10 gives 140. UNSPECIFIED uses
			// the bitmap size alone, without padding.
			width = Math.min(widthSpecSize, bg_on.getWidth());
			width += getPaddingLeft() + getPaddingRight();
			break;
		case MeasureSpec.EXACTLY:
			width = widthSpecSize;
			break;
		case MeasureSpec.UNSPECIFIED:
			width = bg_on.getWidth();
			break;
		}

		switch (heightSpecMode) {
		case MeasureSpec.AT_MOST:
			height = Math.min(heightSpecSize, bg_on.getHeight());
			height += getPaddingTop() + getPaddingBottom();
			break;
		case MeasureSpec.EXACTLY:
			height = heightSpecSize;
			break;
		case MeasureSpec.UNSPECIFIED:
			height = bg_on.getHeight();
			break;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Matrix matrix = new Matrix();
		if (selected == true && touchEvent == false) {
			canvas.drawBitmap(bg_on, matrix, mPaint);
			canvas.drawBitmap(handle, bg_on.getWidth() - handle.getWidth(),
					0.0f, mPaint);
		} else if (selected == false && touchEvent == false) {
			canvas.drawBitmap(bg_off, matrix, mPaint);
			canvas.drawBitmap(handle, 0.0f, 0.0f, mPaint);
		} else if (touchEvent == true) {
			touchEvent = false;
			// lastX is clamped to the background width and compared with its integer half. With a
			// width of 100, x values of 70 and 150 (clamped to 100) turn the switch on, and 30
			// turns it off.
			if (lastX >= bg_on.getWidth())
				lastX = bg_on.getWidth();
			if (lastX > bg_on.getWidth() / 2) {
				canvas.drawBitmap(bg_on, matrix, mPaint);
				canvas.drawBitmap(handle, bg_on.getWidth() - handle.getWidth(),
						0.0f, mPaint);
				selected = true;
				// The listener runs on each touch-driven redraw, whether or not the state actually
				// changed.
				if (getOnCheckedChangeListener() != null && selected)
					getOnCheckedChangeListener().onCheckedChanged(
							Switch.this,
							selected);
			} else if (lastX < bg_on.getWidth() / 2) {
				canvas.drawBitmap(bg_off, matrix, mPaint);
				canvas.drawBitmap(handle, 0.0f, 0.0f, mPaint);
				selected = false;
				if (getOnCheckedChangeListener() != null)
					getOnCheckedChangeListener().onCheckedChanged(
							Switch.this,
							selected);
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down, move and up all record x and schedule a redraw. Returning true for down keeps the
		// later move and up events coming to this view, and other actions go to View's own
		// handling.
		boolean flag = true;
		touchEvent = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			lastX = event.getX();
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
			lastX = event.getX();
			postInvalidate();
			break;
		default:
			flag = super.onTouchEvent(event);
		}
		return flag;
	}

	public void setChecked(boolean check) {
		// Clearing touchEvent makes the next onDraw draw from selected rather than from an old
		// touch position. The listener is called even when the value does not change.
		selected = check;
		touchEvent = false;
		postInvalidate();
		if (getOnCheckedChangeListener() != null)
			getOnCheckedChangeListener().onCheckedChanged(
					Switch.this, selected);
	}

	public boolean isChecked() {
		return selected;
	}

	public OnCheckedChangeListener getOnCheckedChangeListener() {
		return onCheckedChangeListener;
	}

	public void setOnCheckedChangeListener(
			OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}
}
