// Stand-in for the Weibo share SDK (com.sina.weibo.sdk): a plain stand-in of a share service. The Weibo
// app is never installed here, so the app shows its own "not installed" message.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
	public String actionUrl;
	public String defaultText;
	public String description;
	public String title;
	public String identify;
	public String schema;

	/** Nothing is sent here, so the picture is not kept. */
	public void setThumbImage(Bitmap thumb) {
	}
}
