/*
 * Stand-in for xUtils 2 (com.lidroid.xutils, served by no registry): the failure handed to RequestCallBack.onFailure.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private final int exceptionCode;

	public HttpException(int exceptionCode, String message, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	/** The HTTP status, or 0 when no answer came. */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
