/*
 * Turns a password into the lower-case hex of the MD5 digest of its UTF-8 bytes.
 */
package com.quamenia.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The form a password travels in: the login and the reset send its MD5, in lower-case hex, never the typed text.
 */
public class PasswordUtils {

	public static String generatePassword(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
				// The mask turns a negative byte such as -1 into 255, printed as ff; each of the
				// 16 bytes gives two digits, 32 characters in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Every Java platform must provide both MD5 and UTF-8, so this is not expected at run
			// time.
			throw new IllegalStateException(e);
		}
	}
}
