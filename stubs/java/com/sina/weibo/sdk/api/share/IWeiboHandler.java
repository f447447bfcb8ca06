// Stand-in for the Weibo share SDK (com.sina.weibo.sdk): a plain stand-in of a share service. The Weibo
// app is never installed here, so the app shows its own "not installed" message.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}
