/*
 * Holds process-wide static settings. initPfxx copies the server address, port, private-cloud and
 * offline flags, the warehouse key and, optionally, the user name from SharedPreferenceUtil into
 * static fields, and the getters return those copies until initPfxx runs again. A flag saved to
 * preferences afterwards is therefore not seen until the next initPfxx. The warehouse key is
 * written through to preferences whenever it is set. The tenant id is read from preferences on
 * every call.
 */
package com.miravo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's state, loaded from the preferences.
 */
public class Pfxx {

	public static String dbizDate;
	/**
	 * When not blank, LangugeUtil uses this instead of the device language.
	 */
	public static String langcode;

	private static String serverName;
	private static String portName;
	private static boolean isPrivateCloud;
	private static boolean lx;
	private static boolean is_login;
	private static String loginUserName;
	private static String pk_stordoc = "";
	private static String isWlm;

	public static void initPfxx(Context context, boolean isLogExists) {
		serverName = SharedPreferenceUtil.getStringData("gatewayUrl");
		portName = SharedPreferenceUtil.getStringData("portName");
		isPrivateCloud = SharedPreferenceUtil.getBooleanData("isPrivateCloud");
		lx = SharedPreferenceUtil.getBooleanData("is_lx");
		pk_stordoc = SharedPreferenceUtil.getStringData("pk_stordoc");
		// Without isLogExists the previous in-memory user name stays.
		if (isLogExists) {
			loginUserName = SharedPreferenceUtil.getStringData("userName");
		}
	}

	public static String getServerName() {
		return serverName;
	}

	public static String getPortName() {
		return portName;
	}

	public static boolean getIsPrivateCloud() {
		return isPrivateCloud;
	}

	/** 离线模式 */
	public static boolean is_lx() {
		return lx;
	}

	/**
	 * False when the connectivity service or an active network is missing, so a device without a
	 * network reports not connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 公有云的数据源：当前租户 */
	public static String getDataSource() {
		// Not cached, so a tenant id saved at any time is seen by the next call.
		return SharedPreferenceUtil.getStringData("tenantId");
	}

	public static void setIs_login(boolean login) {
		is_login = login;
	}

	public static void setLoginUserName(String userName) {
		loginUserName = userName;
	}

	/** 清除组织、仓库信息 */
	public static void cleardata() {
		// Clears only the warehouse key, both in memory and in preferences.
		setPk_stordoc("");
	}

	public static String getPk_stordoc() {
		// Never returns null, so callers can compare or concatenate without a check.
		return pk_stordoc == null ? "" : pk_stordoc;
	}

	public static void setPk_stordoc(String pk) {
		pk_stordoc = pk;
		// Persisted as well, so the next initPfxx restores the same warehouse.
		SharedPreferenceUtil.SaveData("pk_stordoc", pk);
	}

	public static void setIsWlm(String wlm) {
		isWlm = wlm;
	}
}
