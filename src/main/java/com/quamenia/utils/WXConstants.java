/*
 * Holds the WeChat Pay API key and merchant number as constants.
 */
package com.quamenia.utils;

public class WXConstants {

	/**
	 * 微信支付API密钥
	 */
	public static final String API_KEY="YOUR_API_KEY";
	/**
	 * 微信支付商户号
	 */
	public static final String MCH_ID="YOUR_MCH_ID";
}
