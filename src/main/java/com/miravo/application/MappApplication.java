/*
 * Keeps the application object and its context in static fields when the process starts, so code
 * without a context of its own can reach them afterwards. Both are null before onCreate runs.
 */
package com.miravo.application;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieSyncManager;

public class MappApplication extends Application {

	private static Context context;
	private static MappApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		// CookieSyncManager.getInstance() throws until an instance is created.
		CookieSyncManager.createInstance(this);
	}

	public static Context getContext() {
		return context;
	}

	public static MappApplication getInstance() {
		return instance;
	}
}
