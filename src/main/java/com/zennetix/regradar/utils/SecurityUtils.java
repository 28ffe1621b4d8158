/*
 * Hashes text to a hex string.
 */
package com.zennetix.regradar.utils;

import java.security.MessageDigest;

public class SecurityUtils {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes; null gives null.
	 */
	public static String md5(String content) {
		if (content == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, and %02x pads it to two digits. For
				// example, -1 gives "ff" and 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
