/*
 * Gives today's date as yyyy-MM-dd in the device's default time zone.
 */
package com.miravo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** 今天，yyyy-MM-dd */
	public static String getLocalDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
