/*
 * Stand-in for the Easemob chat SDK's com.easemob.exceptions.EaseMobException: a chat call that the
 * chat server (the chat part of the server stand-in) refused or could not be reached for.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	private final int errorCode;

	public EaseMobException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
