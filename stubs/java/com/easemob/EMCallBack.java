/*
 * Stand-in for the Easemob chat SDK's com.easemob.EMCallBack (the chat service can't be had here):
 * the result of an asynchronous chat call. Part of the working chat client in stubs/java/com/easemob.
 */
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
