// Stand-in for the QQ Connect SDK (com.tencent.tauth, com.tencent.connect): a plain stand-in of a sign-in
// and share service. QQ is not installed here, so every request is refused through IUiListener.onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

public class Tencent {
	private final QQToken token = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** No sign-in ever succeeds, so there is never a session. */
	public boolean isSessionValid() {
		return false;
	}

	public QQToken getQQToken() {
		return token;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		// The listener is told at once, before login returns -1; the QQ SDK answers only after the
		// user signs in through QQ.
		listener.onError(UiError.notInstalled());
		return -1;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(UiError.notInstalled());
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(UiError.notInstalled());
	}
}
