/*
 * Shows a full-screen bottom popup offering two payment methods, and reports the chosen one to an
 * optional OnSubmitListener as a label and a way code. It reuses the send_way_pop layout,
 * relabelling its two action buttons, and is shown as soon as it is constructed.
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

public class PaySelector extends PopupWindow {

	@SuppressWarnings("deprecation")
	public PaySelector(Context context, View view) {
		final View contentView = LayoutInflater.from(context).inflate(
				R.layout.send_way_pop, null);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(contentView);
		setAnimationStyle(R.style.pop_window_style);
		showAtLocation(view, Gravity.BOTTOM, 0, 0);
		update();

		Button btn_seller_send = (Button) contentView
				.findViewById(R.id.seller_send);
		Button btn_self_send = (Button) contentView.findViewById(R.id.self_send);
		Button btn_concel = (Button) contentView.findViewById(R.id.concel);

		// The first button reports way 1 and the second way 0. Both then dismiss the popup whether
		// or not a listener is set.
		btn_seller_send.setText("微信支付");
		btn_self_send.setText("支付宝支付");

		btn_seller_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != getOnSubmitListener()) {
					getOnSubmitListener().OnSelected("微信支付", 1);
				}
				dismiss();
			}
		});

		btn_self_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != getOnSubmitListener()) {
					getOnSubmitListener().OnSelected("支付宝支付", 0);
				}
				dismiss();
			}
		});

		// Cancel only dismisses, without calling the listener.
		btn_concel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Read at click time, so a listener set after construction still receives the choice.
	 */
	public interface OnSubmitListener {
		void OnSelected(String name, int way);
	}

	private OnSubmitListener onSubmitListener;

	public OnSubmitListener getOnSubmitListener() {
		return onSubmitListener;
	}

	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		this.onSubmitListener = onSubmitListener;
	}

}
