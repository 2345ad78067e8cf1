/*
 * Forwards error and debug messages to android.util.Log under the given tag.
 */
package com.miravo.util;

import android.content.Context;
import android.util.Log;

public class QLLog {

	public static void e(Context context, String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(Context context, String tag, String msg) {
		Log.d(tag, msg);
	}
}
