// Stand-in for the Weibo share SDK (com.sina.weibo.sdk): a plain stand-in of a share service. The Weibo
// app is never installed here, so the app shows its own "not installed" message.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
	public Bitmap image;

	public void setImageObject(Bitmap image) {
		this.image = image;
	}
}
