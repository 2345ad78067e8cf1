/*
 * String and number helpers for values that come from Gson or the database: blank checks, turning
 * any object or JSON element into text, lenient number parsing that falls back to zero, and
 * splitting on a literal separator.
 */
package com.miravo.util;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ValueFormat {

	/** null 或空白 */
	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** null 为空串；JSON 基本值取其原值 */
	public static String strToStr(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof JsonElement) {
			JsonElement element = (JsonElement) value;
			// A JSON string primitive gives its text without quotes; arrays and objects give their
			// JSON text.
			return element.isJsonNull() ? "" : element.isJsonPrimitive() ? element.getAsString() : element.toString();
		}
		return value.toString();
	}

	/** 是否全为数字 */
	public static boolean checkStr(String value) {
		// The empty string fails, since + needs at least one digit.
		return value != null && value.matches("[0-9]+");
	}

	/** 条码末尾的数字段作为批次号 */
	public static String getBatchcode(String barcode) {
		int start = barcode.length();
		// Walks back over trailing digits: for AB12X345 the scan stops at X and returns 345; a
		// code without trailing digits gives the empty string.
		while (start > 0 && Character.isDigit(barcode.charAt(start - 1))) {
			start--;
		}
		return barcode.substring(start);
	}

	public static double objToDouble(Object value) {
		try {
			// Blank or non-numeric text, and null, give 0.
			return Double.parseDouble(strToStr(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 数字的最简写法，如 2.0 为 2；不是数字为 0 */
	public static String objToNumberStr(Object value) {
		try {
			// 2.50 gives 2.5; 100 strips to 1E+2, which toPlainString prints as 100.
			return new BigDecimal(strToStr(value).trim()).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	public static String formatNum(double value) {
		// At most four decimals and no trailing zeros: 12.5 gives 12.5 and 3.0 gives 3.
		return new DecimalFormat("0.####").format(value);
	}

	/**
	 * 按分隔符原样切分，最多 count 段（count 不大于 0 不限）；count 大于 0 时总是返回 count 段，不足的为空串
	 */
	public static String[] splitMethod(String value, String separate, int count) {
		List<String> parts = new ArrayList<String>();
		int last = 0;
		int current;
		// Once count-1 parts are taken, the rest stays in the last part: a,b,c with count 2 gives
		// a and b,c.
		while ((count <= 0 || parts.size() < count - 1) && (current = value.indexOf(separate, last)) >= 0) {
			parts.add(value.substring(last, current));
			last = current + separate.length();
		}
		parts.add(value.substring(last));
		// Pads with empty strings: a with count 3 gives a, empty, empty.
		while (parts.size() < count) {
			parts.add("");
		}
		return parts.toArray(new String[0]);
	}
}
