// Stand-in for the Weibo share SDK (com.sina.weibo.sdk): a plain stand-in of a share service. The Weibo
// app is never installed here, so the app shows its own "not installed" message.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {
	boolean registerApp();

	boolean isWeiboAppInstalled();

	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
