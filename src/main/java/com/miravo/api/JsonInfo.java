/*
 * Builds the JSON bodies of the cloud requests as strings. Each one starts from a tenant-only
 * object and then adds the request's own fields, several of them read from the saved preferences.
 * So tenantId, and for logout and scankey also userId and orgId, must be saved before these are
 * called. For example, login with "a" and "p" gives tenantId, usercode "a" and password "p".
 */
package com.miravo.api;

import android.content.Context;

import com.miravo.util.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON of the cloud's requests.
 */
public class JsonInfo {

	public static String getLoginInfoXml(Context context, String account, String pwd) throws JSONException {
		JSONObject json = withTenant();
		json.put("usercode", account);
		json.put("password", pwd);
		return json.toString();
	}

	public static String getLoginInfoXml(Context context, String account, String pwd, String stobId, String stob)
			throws JSONException {
		// Reparses the base login JSON instead of rebuilding it, so both overloads share tenantId,
		// usercode and password, and this one only adds the two stob fields.
		JSONObject json = new JSONObject(getLoginInfoXml(context, account, pwd));
		json.put("stobId", stobId);
		json.put("stob", stob);
		return json.toString();
	}

	public static String getTestConnJson() throws JSONException {
		return withTenant().toString();
	}

	public static String getLogoutJson() throws JSONException {
		JSONObject json = withTenant();
		json.put("userId", SharedPreferenceUtil.getStringData("userId"));
		return json.toString();
	}

	public static String getScankeyInfoXml(Context context, JSONArray listItemInfo) throws JSONException {
		JSONObject json = withTenant();
		json.put("userId", SharedPreferenceUtil.getStringData("userId"));
		json.put("orgId", SharedPreferenceUtil.getStringData("orgId"));
		json.put("data", listItemInfo);
		return json.toString();
	}

	/**
	 * If the preference lookup returns null, org.json's put removes the key, so the request then
	 * carries no tenantId at all.
	 */
	private static JSONObject withTenant() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("tenantId", SharedPreferenceUtil.getStringData("tenantId"));
		return json;
	}
}
