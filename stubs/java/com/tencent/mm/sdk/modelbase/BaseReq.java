// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): a plain stand-in of a sign-in, share and pay
// service. WeChat is never installed here, so the app shows its own "not installed" messages.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
