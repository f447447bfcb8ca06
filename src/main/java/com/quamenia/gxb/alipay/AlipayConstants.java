/*
 * Holds the merchant constants and builds the order string that is signed with SignUtils and
 * passed to the payment SDK.
 */
package com.quamenia.gxb.alipay;

/**
 * 支付宝商户信息与订单参数。The merchant ids, the notify address and the RSA key are placeholders, as in
 * utils.WXConstants: a payment signed with them is refused.
 */
public class AlipayConstants {

	/** 合作者身份ID */
	public static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";
	/** 收款支付宝账号 */
	public static final String SELLER = "YOUR_ALIPAY_SELLER_ID";
	/** 商户私钥，pkcs8格式，Base64 */
	public static final String RSA_PRIVATE = "YOUR_ALIPAY_RSA_PRIVATE_KEY";
	/** 服务器异步通知页面路径 */
	public static final String NOTIFY_URL = "YOUR_ALIPAY_NOTIFY_URL";

	/**
	 * 创建订单信息: the parameters of one payment, each as key="value", joined with &.
	 */
	public static String getOrderInfo(String subject, String outTradeNo, String body, String price) {
		// Each value is put between double quotes exactly as given, with no escaping. For example,
		// subject T and price 0.01 add &subject="T" and &total_fee="0.01" in this fixed order.
		String orderInfo = "partner=\"" + PARTNER + "\"";
		orderInfo += "&seller_id=\"" + SELLER + "\"";
		orderInfo += "&out_trade_no=\"" + outTradeNo + "\"";
		orderInfo += "&subject=\"" + subject + "\"";
		orderInfo += "&body=\"" + body + "\"";
		orderInfo += "&total_fee=\"" + price + "\"";
		orderInfo += "&notify_url=\"" + NOTIFY_URL + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}
}
