// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): a plain stand-in of a sign-in, share and pay
// service. WeChat is never installed here, so the app shows its own "not installed" messages.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
