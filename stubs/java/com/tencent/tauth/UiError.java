// Stand-in for the QQ Connect SDK (com.tencent.tauth, com.tencent.connect): a plain stand-in of a sign-in
// and share service. QQ is not installed here, so every request is refused through IUiListener.onError.
package com.tencent.tauth;

public class UiError {
	public final int errorCode;
	public final String errorMessage;
	public final String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}

	/** Refusal given for every request: QQ is not installed. */
	public static UiError notInstalled() {
		return new UiError(-1, "QQ is not installed", null);
	}

	@Override
	public String toString() {
		return "errorCode: " + errorCode + ", errorMsg: " + errorMessage + ", errorDetail: " + errorDetail;
	}
}
