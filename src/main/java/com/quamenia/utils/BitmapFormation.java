/*
 * A Picasso Transformation that resizes the loaded bitmap to width x height without keeping the
 * aspect ratio. It names the result so that Picasso caches it apart from other sizes of the same
 * url.
 */
package com.quamenia.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that brings a picture to exactly w x h; its cache key is the picture's
 * url and that size.
 */
public class BitmapFormation implements Transformation {
	private final String url;
	private final int width, height;

	public BitmapFormation(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// Nothing is done when either size is not positive or the picture already has exactly that
		// size.
		if (width <= 0 || height <= 0 || (source.getWidth() == width && source.getHeight() == height)) {
			return source;
		}
		Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
		// Picasso expects a transformation to recycle the source when it returns a new bitmap;
		// this check keeps the source alive when it is the one returned.
		if (result != source) {
			source.recycle();
		}
		return result;
	}

	@Override
	public String key() {
		// For example url@300x200; the size is part of the key, so two sizes of one picture are
		// cached apart.
		return url + "@" + width + "x" + height;
	}
}
