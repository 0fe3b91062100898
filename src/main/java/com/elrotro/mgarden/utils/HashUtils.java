/*
 * Computes MD5 digests of strings and renders byte arrays as lowercase hex text, with md5 passing
 * its 16-byte digest through toHex to get a 32-character string.
 */
package com.elrotro.mgarden.utils;

import java.security.MessageDigest;

public class HashUtils {
	public static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
		'b', 'c', 'd', 'e', 'f'};

	public static final String md5(String origin) {
		String resultString = null;
		try {
			// getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on that charset.
			byte[] bytes = origin.getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			byte[] res = md.digest();
			resultString = new String(toHex(res));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null if any step above threw, so callers get null instead of an exception.
		return resultString;
	}

	public static char[] toHex(byte[] bytes) {

		final int nBytes = bytes.length;
		char[] result = new char[2 * nBytes];

		int j = 0;
		// Masking with 0xF0 before the unsigned shift keeps the index in 0..15 even though Java
		// bytes are signed; e.g. byte 0xAB (-85) gives 0xA0 >>> 4 = 10 ('a'), then 0x0B = 11
		// ('b').
		for (int i = 0; i < nBytes; i++) {
			// Char for top 4 bits
			result[j++] = HEX_DIGITS[(0xF0 & bytes[i]) >>> 4];
			// Bottom 4
			result[j++] = HEX_DIGITS[(0x0F & bytes[i])];
		}

		return result;
	}
}
