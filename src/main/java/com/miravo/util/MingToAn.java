/*
 * Decodes a percent-encoded value as UTF-8, with plus signs becoming spaces; malformed escapes
 * make URLDecoder throw.
 */
package com.miravo.util;

import java.net.URLDecoder;

public class MingToAn {

	/** 标签网址中编码的查询串还原为明码 */
	public static String an2ming(String prefix, String value) throws Exception {
		return URLDecoder.decode(value, "UTF-8");
	}
}
