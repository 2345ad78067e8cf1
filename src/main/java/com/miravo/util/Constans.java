/*
 * Names of the cloud operations for login, syylogin, connection test, logout and scankey.
 */
package com.miravo.util;

/** 云端操作名 */
public class Constans {

	public static final String LOGIN = "login";

	public static final String SYYLOGIN = "syylogin";

	public static final String TESTSERVER = "testserver";

	public static final String LOGOUT = "logout";

	public static final String SCANKEY = "scankey";
}
