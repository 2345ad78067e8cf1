/*
 * Saves and loads Java-serialized objects in files under the app's files directory, one file per
 * key. Failures are logged through QLLog instead of thrown.
 */
package com.miravo.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Objects kept in files of the app.
 */
public class CacheUtils {

	/** 登录返回的用户及租户信息 */
	public static final String VERSION_UPDATA = "VERSION_UPDATA";

	public static void saveObject(Context context, Serializable object, String key) {
		// Overwrites any object stored earlier under the same key.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(context, key)))) {
			out.writeObject(object);
		} catch (Exception e) {
			QLLog.e(context, "CacheUtils", "saveObject " + key + ": " + e.getMessage());
		}
	}

	/**
	 * Gives null both when nothing is stored and when the file cannot be read back, for example
	 * after the stored class has changed.
	 */
	public static Serializable readObject(Context context, String key) {
		File file = getFile(context, key);
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (Serializable) in.readObject();
		} catch (Exception e) {
			QLLog.e(context, "CacheUtils", "readObject " + key + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * True only when an object can actually be read back, not merely when the file exists.
	 */
	public static boolean isReadDataCache(Context context, String key) {
		return readObject(context, key) != null;
	}

	private static File getFile(Context context, String key) {
		return new File(context.getFilesDir(), key);
	}
}
