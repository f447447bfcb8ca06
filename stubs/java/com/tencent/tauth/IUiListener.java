// Stand-in for the QQ Connect SDK (com.tencent.tauth, com.tencent.connect): a plain stand-in of a sign-in
// and share service. QQ is not installed here, so every request is refused through IUiListener.onError.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
