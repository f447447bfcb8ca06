/*
 * Stand-in for xUtils 2 (com.lidroid.xutils, served by no registry): the request methods; the app only posts.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only POST exists in this stub; xUtils' HttpMethod also has GET, PUT, DELETE and others.
		 */
		POST
	}
}
