/*
 * Stand-in for xUtils 2 (com.lidroid.xutils, served by no registry): the answer of HttpUtils.sendSync.
 */
package com.lidroid.xutils.http;

/**
 * Holds the whole body as text in this stub, unlike xUtils' ResponseStream, an InputStream over
 * the live response.
 */
public class ResponseStream {

	private final String body;
	private final int statusCode;

	public ResponseStream(String body, int statusCode) {
		this.body = body;
		this.statusCode = statusCode;
	}

	public String readString() {
		return body;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
