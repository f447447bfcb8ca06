/*
 * Makes a reduced JPEG copy of an image file in two steps. First it decodes at a power-of-two
 * sample size, then it scales exactly to the target size.
 */
package com.quamenia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

	/**
	 * Writes a JPEG copy of the picture src, scaled down to fit about w x h, into dst and returns
	 * dst. When src cannot be read or dst written, src is returned unchanged.
	 */
	public static File scale(File src, File dst, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return src;
		}
		int width = options.outWidth, height = options.outHeight;
		// Never above 1, so a picture is never enlarged; 4000 x 3000 into 1000 x 1000 gives
		// min(0.25, 0.333) = 0.25.
		float ratio = Math.min(1f, Math.min(w / (float) width, h / (float) height));
		options.inSampleSize = 1;
		// Doubles the sample while one more halving still stays at or above the target in both
		// directions; for 4000 x 3000 at 0.25 it stops at 4 and decodes 1000 x 750.
		while (options.outWidth / (options.inSampleSize * 2) >= options.outWidth * ratio
				&& options.outHeight / (options.inSampleSize * 2) >= options.outHeight * ratio) {
			options.inSampleSize *= 2;
		}
		// Bounds-only mode is turned off so that this decode returns pixels.
		options.inJustDecodeBounds = false;
		Bitmap decoded = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
		if (decoded == null) {
			return src;
		}
		// Scaled from the original size times ratio, with at least 1 px each way; 1000 x 750 in
		// the example above.
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(width * ratio)),
				Math.max(1, Math.round(height * ratio)), true);
		try {
			FileOutputStream out = new FileOutputStream(dst);
			try {
				scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			// dst is returned only after the stream has closed without error.
			return dst;
		} catch (Exception e) {
			e.printStackTrace();
			return src;
		}
	}
}
