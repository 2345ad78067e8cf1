/*
 * Hashes the UTF-8 bytes of the string from DateUtil.getLocalDate with MD5 and returns the digest
 * as 32 lowercase hex characters.
 */
package com.miravo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/** 当天日期的 MD5（小写十六进制），公有云操作名的后缀 */
	public static String getMd5json() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(DateUtil.getLocalDate().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps a leading zero, so each of the 16 digest bytes adds exactly two
				// characters; a byte of 10 gives 0a.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
