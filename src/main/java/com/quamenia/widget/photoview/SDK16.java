/*
 * Static helper that forwards a Runnable to View.postOnAnimation, an API level 16 method.
 */
package com.quamenia.widget.photoview;

import android.annotation.TargetApi;
import android.view.View;

/**
 * @Desc android sdk 16以上支持api
 */
@TargetApi(16)
public class SDK16 {

	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}

}
