/*
 * Parses the payment SDK's result string into its resultStatus and result fields; the memo field
 * is skipped.
 */
package com.quamenia.gxb.alipay;

/**
 * 支付宝支付结果: the answer of PayTask.pay, resultStatus={..};memo={..};result={..}. A field that is
 * missing reads null.
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
	}

	/** The text between key={ and the } that ends its field (the one before the next ;, or the last). */
	private static String getValue(String raw, String key) {
		// Trace for key result in resultStatus={A};memo={B};result={C}: the string does not start
		// with the prefix, so the match is found at ";result={". It moves past ';' and the prefix,
		// and with no "};" after it, the last '}' gives C.
		String prefix = key + "={";
		int start = 0;
		if (!raw.startsWith(prefix)) {
			// The leading ';' makes the key match only at the start of a field, not inside another
			// key or value.
			start = raw.indexOf(";" + prefix);
			if (start < 0) {
				return null;
			}
			start++;
		}
		start += prefix.length();
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf("}");
		}
		// If the closing brace is missing or lies before start, everything after the prefix is
		// returned.
		return end < start ? raw.substring(start) : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
