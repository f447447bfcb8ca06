/*
 * Builds one shared Picasso on the first call, from the application context, with RGB_565 bitmaps
 * and logging off, and returns that instance on every later call.
 */
package com.quamenia.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

public class PicassoUtils {
	private static Picasso instance = null;

	private PicassoUtils() {
		super();
	}

	public static Picasso getInstance(Context context) {
		if (instance == null) {
			synchronized (PicassoUtils.class) {
				Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
				instance = builder.defaultBitmapConfig(Bitmap.Config.RGB_565)
						.loggingEnabled(false).build();
			}
		}
		return instance;
	}
}
