/*
 * Sends JSON requests to the backend on a worker thread and blocks the caller until an answer or
 * error comes back. Each public call builds a payload and hands it to getWebService, which refuses
 * when offline, tags the payload with an app flag and language, picks the public or private-cloud
 * URL, then runs a JsonServiceThread or DownPdfServiceThread and waits. With loading on and an
 * Activity context, a progress dialog is shown and a nested Looper.loop keeps the UI thread
 * pumping until the worker's handler message ends it. getShenTongWaybill takes the same threading
 * path but posts to a URL given by the caller.
 */
package com.miravo.api.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonObject;
import com.miravo.api.JsonInfo;
import com.miravo.application.MappApplication;
import com.miravo.qilibcScmBIP.R;
import com.miravo.util.Constans;
import com.miravo.util.JsonUtil;
import com.miravo.util.LangugeUtil;
import com.miravo.util.MD5Util;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;

import java.io.IOException;

import org.json.JSONArray;

public class JsonWebService {

	Context context = null;
	/**
	 * When true and the context is an Activity, requests show a progress dialog; only the
	 * two-argument constructor sets it.
	 */
	boolean isLoading = false;
	ProgressDialog pd = null;
	/**
	 * Separate dialog for getShenTongWaybill, so its handler dismisses its own dialog and not the
	 * one in pd.
	 */
	ProgressDialog pd1 = null;

	public JsonWebService(Context context) {
		this.context = context;
		// Loads the server settings if no server name is set yet, so the server and port used by
		// the calls below are filled in.
		if(Pfxx.getServerName() ==null || "".equals(Pfxx.getServerName())){
			Pfxx.initPfxx(context,true);
		}
		this.isLoading = false;
	}

	public JsonWebService(Context context, boolean loading) {
		this(context);
		this.isLoading = loading;
	}

	public String login(String account, String pwd) throws Exception {
		String login = JsonInfo.getLoginInfoXml(context, account, pwd);
		return getWebService(Pfxx.getServerName() + ":"
				+ Pfxx.getPortName(), login, Constans.LOGIN);
	}

	public String login(String account, String pwd, String stobId, String stob)
			throws Exception {
		String login = JsonInfo.getLoginInfoXml(context, account, pwd, stobId,
				stob);
		// Private cloud logs in through the SYYLOGIN operation; otherwise the plain LOGIN
		// operation is used.
		if (Pfxx.getIsPrivateCloud()) {
			return getWebService(Pfxx.getServerName() + ":"
					+ Pfxx.getPortName(), login, Constans.SYYLOGIN);
		} else {
			return getWebService(Pfxx.getServerName() + ":"
					+ Pfxx.getPortName(), login, Constans.LOGIN);
		}
	}

	/**
	 * 测试连接服务器
	 */
	public String toConnect(String path) throws Exception {
		String result = null;
		String connectStr = JsonInfo.getTestConnJson();
		try {
			result = getWebService(path, connectStr, Constans.TESTSERVER);
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
		return result;
	}

	private String getWebService(String path, String info, String action)
			throws IOException {

		// Both checks fail early with the same message, before any payload is parsed or thread
		// started.
		if(Pfxx.is_lx()) {// 离线，不允许验证
			throw new IOException(MappApplication.getContext().getResources().getString(R.string.msg_wlydk_bnfwfwq) + "");
		}
		if (!Pfxx.isNetworkConnected(context)) {
			throw new IOException(MappApplication.getContext().getResources()
					.getString(R.string.msg_wlydk_bnfwfwq) + "");
		}

		String result = null;
		JsonServiceThread thread = null;
		try {
			JsonObject jsonObject = JsonUtil.parseJsonStr(info);
			String appName = MappApplication.getContext().getResources().getString(R.string.app_name);
			// The app_name resource picks appFlag: the two product names give product, names
			// containing B2C好帮手 give B2C, and any other name falls back to SCM.
			if("云条码生产".equals(appName) || "YB CBC Product".equals(appName)) {//生产
				jsonObject.addProperty("appFlag", "product");
			} else if("云条码B2C好帮手".equals(appName) || appName.contains("B2C好帮手")) {//B2C好帮手
				jsonObject.addProperty("appFlag", "B2C");
			} else {//供应链系统
				jsonObject.addProperty("appFlag", "SCM");
			}
			// On public cloud every operation except downpdf gets MD5 plus the getMd5json value
			// appended, so an action X becomes XMD5 followed by that hash.
			if(!Pfxx.getIsPrivateCloud() && !"downpdf".equals(action)){//公有云
				action = action + "MD5"+ MD5Util.getMd5json();
			}
			jsonObject.addProperty("languge", LangugeUtil.getLanguage());
			info = jsonObject.toString();

			// The operation and data source go in as query parameters; the path argument plays no
			// part in this URL.
			String server_path = "https://isv-pro.yonisv.com/yonbip-yisv-c1-mfc-qilibcmm-be/app/yonsuite/api?operation="+action+"&dataSource=" + Pfxx.getDataSource();
			// downpdf is served under a different API segment, so only that segment of the URL is
			// swapped.
			if("downpdf".equals(action)) {
				server_path = server_path.replace("/yonsuite", "/yonbip");
			}

			// Private cloud replaces both path and URL with the saved gateway, using a default
			// address when none is saved, and leaves out dataSource.
			if(Pfxx.getIsPrivateCloud()) {
				//私有云：网关地址取自配置
				String gatewayUrl = SharedPreferenceUtil.getStringData("gatewayUrl");
				if(ValueFormat.isNull(gatewayUrl)) {
					gatewayUrl = "http://192.168.3.6";
				}
				path = gatewayUrl+"/qilibcscm/";
				server_path = path +"app/yonsuite/api?operation="+action;
			}

			// Without loading, the worker just starts and this call blocks in join below.
			if (!isLoading) {
				if("downpdf".equals(action)) {
					thread = new DownPdfServiceThread(server_path, info, context);
				} else {
					thread = new JsonServiceThread(server_path, info, context);
				}
				thread.start();
			} else {
				if (context instanceof Activity) {
					// The worker posts to this handler when it is done; dismissing the dialog and
					// then throwing is what ends the nested Looper.loop below.
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							pd.dismiss();
							throw new RuntimeException();
						}
					};

					if("downpdf".equals(action)) {
						thread = new DownPdfServiceThread(server_path, info, handler, context);
					} else {
						thread = new JsonServiceThread(server_path, info, handler, context);
					}
					// The dialog is assigned before the thread starts, so pd is already set when
					// the handler runs.
					pd = ProgressDialog.show(context,
							MappApplication.getContext().getResources().getString(R.string.msg_tips)  + "",
							MappApplication.getContext().getResources().getString(R.string.msg_wlqqz)  + "");
					thread.start();

					try {
						// Pumps the current thread's message queue so the dialog and handler keep
						// running while this call waits; the RuntimeException from handleMessage
						// is swallowed here to return.
						Looper.loop();
					} catch (RuntimeException e) {
					}
				} else {

					// A non-Activity context gets no dialog, so it runs the same way as the
					// no-loading case.
					if("downpdf".equals(action)) {
						thread = new DownPdfServiceThread(server_path, info, context);
					} else {
						thread = new JsonServiceThread(server_path, info, context);
					}
					thread.start();

				}
			}
			// wait for thread to completion
			thread.join();
			// After join, it also spins until the static hasThreadRunning check turns false.
			while (JsonServiceThread.hasThreadRunning()) {}
			// A null result means the worker failed, so the message of its stored exception
			// becomes this call's IOException.
			if (thread.getResult() == null) {
				throw new IOException(thread.getException().getMessage());
			} else {
				result = thread.getResult();
			}
			return result;
		} catch (Exception e) {
			// before any worker is created the failure is the request's own
			throw new IOException(thread == null ? e.getMessage()
					: thread.getException().getMessage());
		}
	}

	public String doService(String param, String action) throws Exception {
		// Reference queries also carry the stored isLogin value in the payload; other actions send
		// param unchanged.
		if("querybddoc".equals(action)){//参照查询
			JsonObject jsonObject = JsonUtil.parseJsonStr(param);
			jsonObject.addProperty("isLogin", SharedPreferenceUtil.getStringData("isLogin"));
			param = jsonObject.toString();
		}

		return getWebService(Pfxx.getServerName() + ":"
				+ Pfxx.getPortName(), param, action);
	}

	/**
	 * 注销登录
	 */
	public String toLogout() throws Exception {

		String result = null;
		String logoutStr = JsonInfo.getLogoutJson();
		try {
			result = getWebService(Pfxx.getServerName() + ":"
					+ Pfxx.getPortName(), logoutStr, Constans.LOGOUT);
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
		return result;
	}

	/**
	 * 条码注册
	 */
	public String scanKey(JSONArray listItemInfo) throws Exception {
		// Builds the registration payload from the item array and sends it as the SCANKEY
		// operation.
		String scanXml = JsonInfo.getScankeyInfoXml(context, listItemInfo);
		return getWebService(Pfxx.getServerName() + ":"
				+ Pfxx.getPortName(), scanXml, Constans.SCANKEY);
	}

	/**
	 * Posts jsonStr straight to path, without the app flag, language, MD5 suffix or URL building
	 * of getWebService, and always with a JsonServiceThread.
	 */
	public String getShenTongWaybill(String jsonStr, String path) throws IOException {

		if(Pfxx.is_lx()) {// 离线，不允许验证
			throw new IOException(MappApplication.getContext().getResources().getString(R.string.msg_wlydk_bnfwfwq) + "");
		}
		if (!Pfxx.isNetworkConnected(context)) {
			throw new IOException(MappApplication.getContext().getResources()
					.getString(R.string.msg_wlydk_bnfwfwq) + "");
		}

		String result = null;
		JsonServiceThread thread = null;
		try {
			if (!isLoading) {
				thread = new JsonServiceThread(path, jsonStr, context);
				thread.start();
			} else {
				if (context instanceof Activity) {
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Dismisses pd1, not pd, so the dialog shown by getWebService is left
							// alone.
							pd1.dismiss();
							throw new RuntimeException();
						}
					};
					thread = new JsonServiceThread(path, jsonStr, handler, context);
					pd1 = ProgressDialog.show(context,
							MappApplication.getContext().getResources().getString(R.string.msg_tips)  + "",
							MappApplication.getContext().getResources().getString(R.string.msg_wlqqz)  + "");
					thread.start();

					try {
						Looper.loop();
					} catch (RuntimeException e) {
					}
				} else {
					thread = new JsonServiceThread(path, jsonStr, context);
					thread.start();

				}
			}
			thread.join();
			// Completion waiting and error mapping are the same as in getWebService.
			while (JsonServiceThread.hasThreadRunning()) {}
			if (thread.getResult() == null) {
				throw new IOException(thread.getException().getMessage());
			} else {
				result = thread.getResult();
			}
			return result;
		} catch (Exception e) {
			// before any worker is created the failure is the request's own
			throw new IOException(thread == null ? e.getMessage()
					: thread.getException().getMessage());
		}
	}

}
