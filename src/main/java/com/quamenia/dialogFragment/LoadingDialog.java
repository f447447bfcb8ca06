/*
 * Shows a progress dialog that the user cannot cancel, with no title, a transparent window
 * background, a text line and a frame animation. The animation starts when the view is created and
 * is stopped and detached when the fragment is destroyed. Callers set the text with setMessage
 * before the view is built; a null or empty message falls back to a default wait text.
 */
package com.quamenia.dialogFragment;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.utils.LogUtils;

public class LoadingDialog extends DialogFragment {
	private String message;
	private AnimationDrawable animationDrawable;
	private ImageView imageView;
	private TextView tv_msg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The title feature has to be requested before the window content is set, so this comes
		// before the inflate.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		View view = inflater.inflate(R.layout.customprogressdialog, container,true);
		tv_msg = (TextView) view.findViewById(R.id.id_tv_loadingmsg);
		LogUtils.logV("LoadingDialog:message"+message);
		// The message is read only here, so setMessage calls made after the view is built never
		// reach tv_msg.
		if(TextUtils.isEmpty(message)){
			tv_msg.setText("请稍候..");
		}else{
			tv_msg.setText(message);
		}
		imageView = (ImageView) view.findViewById(R.id.loadingImageView);
		// The null check covers a layout whose image has no drawable; the cast assumes any
		// drawable present is an animation list.
		animationDrawable = (AnimationDrawable) imageView.getDrawable();
		if (animationDrawable != null) {
			animationDrawable.start();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		/** 设置这个Dialog不可取消 */
		setCancelable(false);
		super.onActivityCreated(savedInstanceState);
	}

	public void setMessage(String message) {
		this.message=message;
	}

	@Override
	public void onDestroy() {
		/** 释放动画帧的资源 */
		if (animationDrawable != null) {
			// Stopping the animation and clearing its callback detaches the drawable from the
			// image view, so frame updates no longer call into the destroyed view.
			animationDrawable.stop();
			animationDrawable.setCallback(null);
			animationDrawable = null;
		}
		super.onDestroy();
	}
}
