/*
 * Tests PayResult parsing and order signing under Robolectric, which supplies android.util.Base64.
 */
package com.quamenia.gxb.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

	@Test
	public void payResultReadsEachFieldAndNullForAMissingOne() {
		// The result string holds key={value} parts separated by semicolons. The cancelled case
		// puts memo first, which shows that key order does not matter, and it has no result field,
		// so getResult returns null.
		PayResult paid = new PayResult("resultStatus={9000};memo={};result={partner=\"p\"&total_fee=\"1.0\"&success=\"true\"}");
		assertEquals("9000", paid.getResultStatus());
		assertEquals("partner=\"p\"&total_fee=\"1.0\"&success=\"true\"", paid.getResult());

		PayResult cancelled = new PayResult("memo={用户取消};resultStatus={6001}");
		assertEquals("6001", cancelled.getResultStatus());
		assertNull(cancelled.getResult());
	}

	@Test
	public void signIsSha1WithRsaOfTheOrderAndEmptyForAPlaceholderKey() throws Exception {
		String order = AlipayConstants.getOrderInfo("商品", "T1", "说明", "12.5");
		assertTrue(order.contains("&out_trade_no=\"T1\"&subject=\"商品\"&body=\"说明\"&total_fee=\"12.5\""));

		// A fresh RSA pair is made on each run, and its private key is passed Base64-encoded.
		// Checking the signature with the public key under SHA1WithRSA over the UTF-8 bytes shows
		// that it covers exactly the order string.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String sign = SignUtils.sign(order, Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT));
		Signature verifier = Signature.getInstance("SHA1WithRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(order.getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.decode(sign, Base64.DEFAULT)));

		// The one-argument form, which uses the key the app carries, returns an empty string.
		assertEquals("", SignUtils.sign(order));
		assertEquals("sign_type=\"RSA\"", SignUtils.getSignType());
	}
}
