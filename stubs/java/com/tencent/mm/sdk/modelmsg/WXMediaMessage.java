// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): a plain stand-in of a sign-in, share and pay
// service. WeChat is never installed here, so the app shows its own "not installed" messages.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
	public final WXWebpageObject mediaObject;
	public String title;
	public String description;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Nothing is sent here, so the picture is not kept. */
	public void setThumbImage(Bitmap thumb) {
	}
}
