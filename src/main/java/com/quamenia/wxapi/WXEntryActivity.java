/*
 * Receives WeChat SDK callbacks. On creation and on each new intent, it passes the intent to an
 * IWXAPI instance, which calls back onReq or onResp. onResp branches on the error code and then on
 * the response type. It either shows a toast or, for a successful type 1 response, broadcasts the
 * authorization code inside the app, and each handled combination then finishes the activity.
 */
package com.quamenia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The api field is assigned only here and is reused by onNewIntent. If this fails, the
			// activity is finished, but super.onCreate still runs afterwards.
			this.api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
			this.api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
	}

	public void onReq(BaseReq baseReq) {
	}

	public void onResp(BaseResp baseResp) {
		try {
			int type = baseResp.getType();
			// Only codes 0, -4 and -2 are handled. Any other code, or a type other than 1, 2, 5 or
			// 6, shows nothing and leaves the activity open.
			switch (baseResp.errCode) {
			case 0:
				switch (type) {
				case 6:
					Toast.makeText(getApplicationContext(), "微信登陆",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				case 2:
					Toast.makeText(this, "分享成功  ", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 1:
					// Type 1 responses are treated as SendAuth.Resp so that the authorization code
					// can be read.
					SendAuth.Resp sendResp = (SendAuth.Resp) baseResp;
					if (sendResp.errCode == 0) {
						// setPackage limits the broadcast to this app's own receivers for the
						// wechat_login action.
						Intent intent = new Intent("wechat_login");
						intent.setPackage(getPackageName());
						intent.putExtra("code", sendResp.code);
						sendBroadcast(intent);
					}
					finish();
					break;
				case 5:
					Toast.makeText(getApplicationContext(), "微信支付",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				}
				break;
			case -4:
				switch (type) {
				case 6:
					Toast.makeText(getApplicationContext(), "微信登陆",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				case 2:
					Toast.makeText(this, "分享拒绝  ", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "微信登陆授权拒绝",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				case 5:
					Toast.makeText(getApplicationContext(), "微信支付",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				}
				break;
			case -2:
				switch (type) {
				case 6:
					Toast.makeText(getApplicationContext(), "微信登陆",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				case 2:
					Toast.makeText(this, "分享取消  ", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "微信登陆授权取消",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				case 5:
					Toast.makeText(getApplicationContext(), "微信支付",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			// Keeps getIntent consistent with the intent that is about to be handled.
			setIntent(intent);
			this.api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		super.onNewIntent(intent);
	}
}
