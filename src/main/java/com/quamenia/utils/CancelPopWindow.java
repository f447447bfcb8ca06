/*
 * A full-screen popup, built from the send_way_pop layout, that shows itself as soon as it is
 * constructed, at the bottom of the window holding view. One of the layout's buttons is given new
 * text and wired to OnCancelListener, another is hidden, and the concel button only closes the
 * popup. The click reads the listener field when it happens, so a listener set right after
 * construction is in place before any tap.
 */
package com.quamenia.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.quamenia.R;

/**
 * Bottom popup that reuses the send-way layout to offer "取消关注": that button calls the
 * listener, and the cancel button only closes it.
 */
public class CancelPopWindow extends PopupWindow {
	private OnCancelListener onCancelListener;

	@SuppressWarnings("deprecation")
	public CancelPopWindow(Context context, View view) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.send_way_pop, null);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		// A background is set so that outside touches and the back key can dismiss the popup.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(contentView);
		setAnimationStyle(R.style.pop_window_style);
		showAtLocation(view, Gravity.BOTTOM, 0, 0);
		update();

		Button btn_cancel_follow = (Button) contentView.findViewById(R.id.seller_send);
		btn_cancel_follow.setText("取消关注");
		// The layout's second choice does not apply here, so it is hidden.
		contentView.findViewById(R.id.self_send).setVisibility(View.GONE);
		btn_cancel_follow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onCancelListener != null) {
					onCancelListener.onCancel();
				}
				// The popup closes whether or not a listener is set.
				dismiss();
			}
		});
		contentView.findViewById(R.id.concel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setOnCancelListener(OnCancelListener listener) {
		this.onCancelListener = listener;
	}

	public interface OnCancelListener {
		void onCancel();
	}
}
