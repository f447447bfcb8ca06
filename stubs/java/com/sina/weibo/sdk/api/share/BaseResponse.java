// Stand-in for the Weibo share SDK (com.sina.weibo.sdk): a plain stand-in of a share service. The Weibo
// app is never installed here, so the app shows its own "not installed" message.
package com.sina.weibo.sdk.api.share;

/** Weibo's answer to a share: errCode 0 ok, 1 cancelled, 2 failed (with errMsg). */
public class BaseResponse {
	public int errCode;
	public String errMsg;
}
