// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): a plain stand-in of a sign-in, share and pay
// service. WeChat is never installed here, so the app shows its own "not installed" messages.
package com.tencent.mm.sdk.modelbase;

/** A response from WeChat: errCode 0 ok, -2 cancelled, -4 denied; getType tells the request kind. */
public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
