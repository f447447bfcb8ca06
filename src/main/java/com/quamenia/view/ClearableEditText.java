/*
 * Text field that shows a clear icon at its right edge only while it is focused and holds text,
 * and empties itself when a tap is released over that icon. Edits and focus gain both run
 * setDrawable, which shows or hides the icon by text length. Focus loss removes the icon directly.
 * onTouch tests where the finger was released against the icon's area.
 */
package com.quamenia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.quamenia.R;

public class ClearableEditText extends EditText implements View.OnTouchListener {
	private Drawable drawable = null;

	@SuppressLint("ClickableViewAccessibility")
	public ClearableEditText(Context context) {
		super(context);
		this.setOnTouchListener(this);
		this.init();
	}

	@SuppressLint("ClickableViewAccessibility")
	public ClearableEditText(Context context, AttributeSet attr) {
		super(context, attr);
		this.setOnTouchListener(this);
		this.init();
	}

	@SuppressLint("ClickableViewAccessibility")
	public ClearableEditText(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.setOnTouchListener(this);
		this.init();
	}

	public void init() {

		setDrawable();

		this.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDrawable();
			}

		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x, y;
		int viewWidth = 0;
		int end = 0;
		int actionType = event.getAction();
		if (drawable != null && actionType == MotionEvent.ACTION_UP) {
			viewWidth = this.getWidth();
            Rect bounds = drawable.getBounds();  
            // The icon area runs from the total right padding, which includes the drawable, to the
            // plain right padding. Example: width 400, padding 10 and total padding 60 give x from
            // 340 to 390. Height 100 and an icon 40 high give y strictly between 30 and 70.
            int left = viewWidth - this.getTotalPaddingRight();  
            int right = viewWidth - this.getPaddingRight();  
            int desiredHeight = bounds.height();  
            x = (int) event.getX();  
            y = (int) event.getY();  
           boolean conditionX = (left <= x) && (x <= right);  
            int begin = (this.getHeight() - desiredHeight)/2;  
            end = begin + desiredHeight;  
           boolean conditionY = (y > begin) && (y < end);  
            if (conditionX && conditionY) {  
                this.setText("");  
            } 
		}
		// The touch still goes through normal EditText handling, so the cursor and focus behave as
		// usual, and that handling decides whether the event is consumed.
		return super.onTouchEvent(event);
	}

	private void setDrawable() {
		// Index 2 of getCompoundDrawables is the right-hand drawable. After the icon has been
		// hidden it is null, so the xclear resource is loaded again.
		drawable = this.getCompoundDrawables()[2];
		if (drawable ==null) {
			drawable = this.getResources().getDrawable(R.drawable.xclear);
		}
		if (this.length() == 0) {
			this.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
		} else {
			this.setCompoundDrawablesWithIntrinsicBounds(null, null,
					drawable, null);
		}
	}


	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Losing focus hides the icon even when text remains; gaining focus decides again from the
		// text length.
		if (focused) {
			setDrawable();
		} else {
			this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

}
