// Stand-in for the QQ Connect SDK (com.tencent.tauth, com.tencent.connect): a plain stand-in of a sign-in
// and share service. QQ is not installed here, so every request is refused through IUiListener.onError.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		// onError runs at once, before getUserInfo returns; the QQ SDK answers after a network
		// request.
		listener.onError(UiError.notInstalled());
	}
}
