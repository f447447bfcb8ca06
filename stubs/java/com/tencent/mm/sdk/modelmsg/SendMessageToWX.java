// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): a plain stand-in of a sign-in, share and pay
// service. WeChat is never installed here, so the app shows its own "not installed" messages.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Share: a message to a chat (session) or to the timeline. */
public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
