/*
 * Builds a centred dialog from the customprogressdialog layout with a default message. It starts
 * the loading image's frame animation when the window's focus changes, and setMessage replaces the
 * text later.
 */
package com.quamenia.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;

/**
 * Progress dialog: the loading picture with a message, the plain-Dialog twin of LoadingDialog.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * setContentView must come before setMessage, because setMessage looks up its TextView in that
	 * layout.
	 */
	public static CustomDialog createDialog(Context context) {
		CustomDialog dialog = new CustomDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setMessage("请稍候..");
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, gained or lost; the animation starts only when the image's
		// drawable is an AnimationDrawable.
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		if (imageView.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable) imageView.getDrawable()).start();
		}
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(message);
	}
}
