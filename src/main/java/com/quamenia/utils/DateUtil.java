/*
 * Formats server timestamps for the order screens.
 */
package com.quamenia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the order screens show them.
 */
public class DateUtil {

	/** A server time in Unix seconds as "yyyy-MM-dd HH:mm:ss"; text that is no number is shown as it is. */
	public static String date2Str(String seconds) {
		try {
			// Seconds times 1000 gives the milliseconds that Date takes, formatted in the device's
			// time zone. Null also lands in the catch and is returned as null.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(Long.parseLong(seconds.trim()) * 1000));
		} catch (RuntimeException e) {
			return seconds;
		}
	}
}
