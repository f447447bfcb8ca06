// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): a plain stand-in of a sign-in, share and pay
// service. WeChat is never installed here, so the app shows its own "not installed" messages.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
