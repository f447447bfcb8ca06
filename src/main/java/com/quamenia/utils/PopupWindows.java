/*
 * Shows a full-screen bottom popup with take-picture, pick-from-local and cancel buttons. Each
 * button forwards to an optional OnItemClickListener that is read at click time. No button
 * dismisses the popup itself, so closing it after a choice is left to the listener or to an
 * outside touch.
 */
package com.quamenia.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.quamenia.R;

public class PopupWindows extends PopupWindow {

	@SuppressWarnings("deprecation")
	public PopupWindows(Context mContext, View parent) {
		// Any Throwable while inflating or wiring the popup is caught and printed, so the
		// constructor never throws. An OutOfMemoryError first asks the runtime to collect garbage.
		try {
			View view = View.inflate(mContext, R.layout.dialog_view, null);
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			setAnimationStyle(R.style.pop_window_style);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button takePicture = (Button) view.findViewById(R.id.takePicture);
			Button selectFromLocal = (Button) view.findViewById(R.id.selectFromLocal);
			Button cancel = (Button) view.findViewById(R.id.cancel);
			takePicture.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (null != getOnItemClickListener()) {
						getOnItemClickListener().onNeedCamera();
					}
				}
			});
			selectFromLocal.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (null != getOnItemClickListener()) {
						getOnItemClickListener().onReadLocal();
					}
				}
			});
			cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (null != getOnItemClickListener()) {
						getOnItemClickListener().onCancel();
					}
				}
			});
		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) {
				System.gc();
			}
			e.printStackTrace();
		}
	}

	/**
	 * onCancel fires only from the cancel button; a touch outside the popup dismisses it without
	 * any callback.
	 */
	public interface OnItemClickListener {
		public void onNeedCamera();

		public void onReadLocal();

		public void onCancel();
	}

	private OnItemClickListener onItemClickListener;

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

}
