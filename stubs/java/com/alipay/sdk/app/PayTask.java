// Stand-in for the Alipay SDK (com.alipay.sdk.app): a plain stand-in of a billing service.
// Nothing is paid here: every payment answers resultStatus 6001 (not paid), unless a test's own
// call to answerPaidForTest(true) makes it answer 9000.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static boolean answerPaid;

	public PayTask(Activity activity) {
	}

	/** For tests only: whether pay answers paid (9000) instead of not paid (6001). */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	/** Answers in the SDK's form: resultStatus={..};memo={..};result={..}. */
	public String pay(String orderInfo) {
		// Answers at once with no payment screen; the SDK's pay blocks until the user leaves its
		// payment page.
		if (answerPaid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={not paid: no payment service here};result={}";
	}
}
