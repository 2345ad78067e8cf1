/*
 * Reads and writes single keys in the private preferences file mapp_config of the application
 * context. Missing strings read as empty and missing booleans as false, so an absent key looks the
 * same as a stored default.
 */
package com.miravo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.miravo.application.MappApplication;

/**
 * The app's one preferences file.
 */
public class SharedPreferenceUtil {

	private static final String FILE_NAME = "mapp_config";

	private static SharedPreferences getPreferences() {
		return MappApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringData(String key) {
		return getPreferences().getString(key, "");
	}

	public static boolean getBooleanData(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public static void SaveData(String key, String value) {
		// commit writes synchronously, so a read made right after sees the value.
		getPreferences().edit().putString(key, value).commit();
	}

	public static void SaveData(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	/**
	 * Removes the key; later reads give the defaults again.
	 */
	public static void getDelectData(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
