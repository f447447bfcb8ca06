/*
 * Stand-in for xUtils 2 (com.lidroid.xutils, served by no registry): the failure handed to RequestCallBack.onFailure.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	/**
	 * No status code is kept in this stub, unlike xUtils' HttpException, which carries an
	 * exception code.
	 */
	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
