/*
 * Hashes a string with MD5 into lowercase hex text.
 */
package com.telririo.utils;

import java.security.MessageDigest;

public class MD5Util {

	/** UTF-8 字节的 MD5，32 位小写十六进制 */
	public static String encrypt(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps a negative byte to 0–255, so -1 prints "ff", and %02x
				// pads 10 to "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
