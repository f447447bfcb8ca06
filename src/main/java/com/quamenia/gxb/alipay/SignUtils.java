/*
 * Signs the order string with SHA1withRSA using a PKCS#8 private key given in Base64, and supplies
 * the sign_type parameter text.
 */
package com.quamenia.gxb.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA (SHA1withRSA) signing of the order string with the merchant's private key.
 */
public class SignUtils {

	/** 用商户私钥签名; "" when the key is not a usable one. */
	public static String sign(String content) {
		return sign(content, AlipayConstants.RSA_PRIVATE);
	}

	/** The Base64 SHA1withRSA signature of content's UTF-8 bytes, or "" when privateKey is no PKCS#8 RSA key. */
	public static String sign(String content, String privateKey) {
		try {
			// The key text is Base64-decoded and read as an RSA PKCS#8 private key; a bad key
			// throws into the catch below.
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the signature on one line so it can go into the order string.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
