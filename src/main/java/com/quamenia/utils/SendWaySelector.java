/*
 * Bottom popup offering seller delivery, self pickup and cancel; the constructor shows it right
 * away at the bottom of parent. Seller delivery reports ("卖家配送", 1) and self pickup reports
 * ("自行提取", 0) to the listener, and all three buttons dismiss the popup. Taps are handled after the
 * constructor returns, so a listener set right after construction is already in place for them.
 */
package com.quamenia.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.quamenia.R;

public class SendWaySelector extends PopupWindow {

    private OnSubmitiListener onSubmitListener;

    public SendWaySelector(Context mContext, View parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.send_way_pop, null);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(view);
        setAnimationStyle(R.style.pop_window_style);
        // Shown from inside the constructor, so callers only construct it and then set the
        // listener.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        update();

        Button btn_seller_send = (Button) view.findViewById(R.id.seller_send);
        Button btn_self_send = (Button) view.findViewById(R.id.self_send);
        Button btn_concel = (Button) view.findViewById(R.id.concel);

        btn_seller_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; without one, the tap only closes the popup.
                if (getOnSubmitListener() != null) {
                    getOnSubmitListener().OnSelected("卖家配送", 1);
                }
                dismiss();
            }
        });

        btn_self_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOnSubmitListener() != null) {
                    getOnSubmitListener().OnSelected("自行提取", 0);
                }
                dismiss();
            }
        });

        btn_concel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the popup without notifying the listener.
                dismiss();
            }
        });
    }

    public OnSubmitiListener getOnSubmitListener() {
        return onSubmitListener;
    }

    public void setOnSubmitListener(OnSubmitiListener onSubmitListener) {
        this.onSubmitListener = onSubmitListener;
    }

    public static interface OnSubmitiListener {
        /**
         * name is the label of the chosen option and id is its code: 1 for seller delivery, 0 for
         * self pickup.
         */
        public void OnSelected(String name, int id);
    }
}
