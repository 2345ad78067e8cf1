/*
 * Robolectric tests of JsonWebService against the local GatewayStub. Each test builds the service
 * on the test application and calls one operation. It checks the parsed reply and, through
 * stub.lastRequest, the JSON the service sent under that operation name. The tests cover login,
 * the appFlag and languge fields sent with requests, filtered reference queries, logout, key
 * counting, repeatable waybills and PDF download. They also check that nothing is sent when the
 * app is offline or has no network.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.miravo.api.service.JsonWebService;
import com.miravo.util.JsonUtil;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	private JsonWebService service;
	private GatewayStub stub;

	@Before
	public void setUp() throws Exception {
		// The stub must be in place before the service is built.
		TestSupport.useStub();
		stub = TestSupport.stub();
		service = new JsonWebService(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loginChecksTheCredentials() throws Exception {
		// The stub accepts admin with 123456 and answers with user id u001.
		JsonObject user = JsonUtil.parseJsonStr(service.login("admin", "123456"));
		assertEquals("u001", user.getAsJsonObject("data").get("userId").getAsString());

		// The four-argument login sends its third argument as stobId; the wrong password is
		// refused with 用户名或密码错误.
		JsonObject refused = JsonUtil.parseJsonStr(service.login("admin", "654321", "s01", "stob"));
		assertEquals("用户名或密码错误", refused.get("message").getAsString());
		assertEquals("s01", stub.lastRequest("syylogin").get("stobId").getAsString());
	}

	@Test
	public void everyRequestCarriesAppFlagAndLanguage() throws Exception {
		assertEquals("200", JsonUtil.parseJsonStr(service.toConnect(stub.url())).get("code").getAsString());
		JsonObject request = stub.lastRequest("testserver");
		assertEquals("SCM", request.get("appFlag").getAsString());
		// Robolectric's default locale is English, so LangugeUtil gives en_US.
		assertEquals("en_US", request.get("languge").getAsString());
	}

	@Test
	public void referenceQueryCarriesIsLoginAndIsFiltered() throws Exception {
		// isLogin is stored as the string Y and appears in the request as is.
		SharedPreferenceUtil.SaveData("isLogin", "Y");
		String answer = service.doService("{\"doctype\":\"material\",\"condition\":{\"code\":\"M002\"}}", "querybddoc");
		JsonObject json = JsonUtil.parseJsonStr(answer);
		// Of the seeded materials, the code filter M002 leaves one row, 螺母.
		assertEquals(1, json.getAsJsonArray("data").size());
		assertEquals("螺母", json.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("Y", stub.lastRequest("querybddoc").get("isLogin").getAsString());
	}

	@Test
	public void logoutScanKeyWaybillAndPdf() throws Exception {
		// logout takes the user id from preferences.
		SharedPreferenceUtil.SaveData("userId", "u001");
		assertEquals("200", JsonUtil.parseJsonStr(service.toLogout()).get("code").getAsString());
		assertEquals("u001", stub.lastRequest("logout").get("userId").getAsString());

		JSONArray keys = new JSONArray().put(new JSONObject().put("vbarcode", "KEY-A")).put(new JSONObject().put("vbarcode", "KEY-B"));
		JsonObject counted = JsonUtil.parseJsonStr(service.scanKey(keys)).getAsJsonObject("data");
		int total = counted.get("total").getAsInt();
		// Sending KEY-B again registers nothing new and leaves the total unchanged, so each key
		// counts once.
		counted = JsonUtil.parseJsonStr(service.scanKey(new JSONArray().put(new JSONObject().put("vbarcode", "KEY-B")))).getAsJsonObject("data");
		assertEquals(0, counted.get("registered").getAsInt());
		assertEquals(total, counted.get("total").getAsInt());

		// The same orderNo gives the identical waybill both times, and its number starts with ST.
		String first = service.getShenTongWaybill("{\"orderNo\":\"SO001\"}", stub.url() + "/waybill");
		String again = service.getShenTongWaybill("{\"orderNo\":\"SO001\"}", stub.url() + "/waybill");
		assertTrue(first.contains("\"waybillNo\":\"ST"));
		assertEquals(first, again);

		// downpdf returns a local file path, and the file starts with the PDF header.
		String pdf = service.doService("{\"billno\":\"SO001\"}", "downpdf");
		assertTrue(new String(Files.readAllBytes(Paths.get(pdf))).startsWith("%PDF"));
		try {
			// A bill with no PDF raises an IOException whose message contains 404.
			service.doService("{\"billno\":\"SO404\"}", "downpdf");
			fail("no PDF for that bill");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("404"));
		}
	}

	@Test
	public void offlineOrWithoutNetworkNoRequestIsSent() throws Exception {
		SharedPreferenceUtil.SaveData("is_lx", true);
		// initPfxx must run after the save, because Pfxx keeps its own copy of the offline flag.
		Pfxx.initPfxx(RuntimeEnvironment.getApplication(), true);
		assertRefusedBeforeAnyRequest();

		SharedPreferenceUtil.SaveData("is_lx", false);
		Pfxx.initPfxx(RuntimeEnvironment.getApplication(), true);
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isNetworkConnected reports false.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertRefusedBeforeAnyRequest();
	}

	private void assertRefusedBeforeAnyRequest() throws Exception {
		// The latest login request is taken before the call; getting back the same object
		// afterwards shows no new login reached the stub.
		JsonObject before = stub.lastRequest("login");
		try {
			service.login("admin", "123456");
			fail("refused");
		} catch (IOException e) {
			assertEquals("网络已断开，不能访问服务器", e.getMessage());
		}
		assertTrue(before == stub.lastRequest("login"));
	}
}
