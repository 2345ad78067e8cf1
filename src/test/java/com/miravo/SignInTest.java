/*
 * Robolectric tests of the sign-in flow: the start screen, the web and SSO sign-in pages, the
 * settings screen and the home screen. Each test first seeds preferences, the cache or the
 * database, then opens an activity and reads which screen it starts next. The sign-in page is
 * never loaded for real: TestSupport.answerLoginPage passes a LoginBean JSON to the page's WebView
 * clients as the page's alert. The settings and home tests also call TestSupport.useStub, which
 * points the private-cloud gateway at the local GatewayStub server, so their lists and answers
 * come from its data file.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.LoginActivity;
import com.miravo.ui.LoginSSOActivity;
import com.miravo.ui.MainActivity;
import com.miravo.ui.SetConnActivity;
import com.miravo.ui.homemade.HomeMadeLLSMSCgrkActivity;
import com.miravo.ui.rkgl.CgrkCollectDataActivity;
import com.miravo.ui.sscx.WlxclActivity;
import com.miravo.util.CacheUtils;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.vo.LoginBean;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * A successful sign-in answer: code 0, user u001, and one tenant, t001. Tests parse it into
	 * the cached LoginBean, or replace t001 in it to list another tenant.
	 */
	private static final String USER = "{\"code\":0,\"data\":{\"userId\":\"u001\",\"userName\":\"管理员\","
			+ "\"tenantList\":[{\"tenantId\":\"t001\",\"tenantName\":\"演示租户\"}]}}";

	/**
	 * setup() takes the activity through create, start and resume, so any redirect or page load
	 * made at launch has already happened when it returns.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * loginOut=1 is the extra the start screen puts on the intent it forwards to, so this opens
	 * the web sign-in page itself rather than the start screen's redirect.
	 */
	private static LoginActivity webSignIn() {
		return open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("loginOut", 1));
	}

	/**
	 * Tests pass this URL as the alert's origin, so the answer appears to come from the page that
	 * was actually loaded.
	 */
	private static String loginPage(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl();
	}

	/**
	 * Intents from nextScreen carry a component name rather than a Class, so the two are compared
	 * by class name.
	 */
	private static void assertScreen(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void startNotRememberedShowsTheWebSignIn() {
		// A tenant is stored but isChecked is not, so the user counts as not remembered.
		SharedPreferenceUtil.SaveData("tenantId", "bj3py1go");
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// nextScreen skips the component-less intents of permission requests, so the screen is the
		// first real activity started.
		Intent next = TestSupport.nextScreen(start);
		assertScreen(LoginActivity.class, next);
		assertEquals(1, next.getIntExtra("loginOut", 0));
		assertTrue(start.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start.getRequestedOrientation());

		LoginActivity web = open(LoginActivity.class, next);
		assertTrue(loginPage(web).contains("/nativeapp/login"));
		// Index 5 of the last permission request must be Bluetooth, so reordering that request's
		// list breaks this check.
		assertEquals("android.permission.BLUETOOTH", shadowOf(web).getLastRequestedPermission().requestedPermissions[5]);
	}

	@Test
	public void startRememberedGoesHomeOnlyWithTheCachedLogin() {
		// Remembered with a userId but no cached LoginBean, the start screen still forwards to web
		// sign-in.
		SharedPreferenceUtil.SaveData("isChecked", true);
		SharedPreferenceUtil.SaveData("userId", "u001");
		Intent noCache = TestSupport.nextScreen(open(LoginActivity.class, null));
		assertScreen(LoginActivity.class, noCache);
		assertEquals(1, noCache.getIntExtra("loginOut", 0));

		// Once the parsed USER is cached under VERSION_UPDATA, the same remembered start goes to
		// MainActivity.
		CacheUtils.saveObject(RuntimeEnvironment.getApplication(), new Gson().fromJson(USER, LoginBean.class),
				CacheUtils.VERSION_UPDATA);
		assertScreen(MainActivity.class, TestSupport.nextScreen(open(LoginActivity.class, null)));
	}

	@Test
	public void webSignInOfANewUserGoesToSettingsAndWipesTheOldTenant() {
		// An earlier user, u009, with tenant old1, org org9 and a stock-org row; signing in as
		// u001 must clear all of them.
		SharedPreferenceUtil.SaveData("tenantId", "old1");
		SharedPreferenceUtil.SaveData("orgId", "org9");
		SharedPreferenceUtil.SaveData("userId", "u009");
		DBCrud.execSql(RuntimeEnvironment.getApplication(), "insert into mapp_org_stockorg (id, name) values (?, ?)", "org9", "旧组织");
		LoginActivity web = webSignIn();
		// Passing the loaded page's own URL makes the alert count as coming from that page.
		TestSupport.answerLoginPage(web, loginPage(web), USER);

		assertScreen(SetConnActivity.class, TestSupport.nextScreen(web));
		assertEquals("u001", SharedPreferenceUtil.getStringData("userId"));
		assertEquals("", SharedPreferenceUtil.getStringData("tenantId"));
		assertEquals("", SharedPreferenceUtil.getStringData("orgId"));
		assertTrue(DBCrud.select(web, "select * from mapp_org_stockorg").isEmpty());
		assertTrue(CacheUtils.isReadDataCache(web, CacheUtils.VERSION_UPDATA));
		// Pfxx.langcode is a static field, so this also checks the value sign-in leaves there.
		assertEquals("en", Pfxx.langcode);
	}

	@Test
	public void webSignInKeepsATenantOfTheListButAlwaysWipesCjlrq53u() {
		// The same user and a tenant that appears in the answer's list: sign-in goes straight home
		// and keeps the stored org.
		SharedPreferenceUtil.SaveData("userId", "u001");
		SharedPreferenceUtil.SaveData("tenantId", "t001");
		SharedPreferenceUtil.SaveData("orgId", "org1");
		LoginActivity web = webSignIn();
		TestSupport.answerLoginPage(web, loginPage(web), USER);
		assertScreen(MainActivity.class, TestSupport.nextScreen(web));
		assertEquals("org1", SharedPreferenceUtil.getStringData("orgId"));

		// Here the answer lists cjlrq53u, yet the tenant and org are still cleared and settings
		// open; the stored userId, u009, also differs from the u001 in the answer.
		SharedPreferenceUtil.SaveData("tenantId", "cjlrq53u");
		SharedPreferenceUtil.SaveData("userId", "u009");
		web = webSignIn();
		TestSupport.answerLoginPage(web, loginPage(web), USER.replace("t001", "cjlrq53u"));
		assertScreen(SetConnActivity.class, TestSupport.nextScreen(web));
		assertEquals("", SharedPreferenceUtil.getStringData("tenantId"));
		assertEquals("", SharedPreferenceUtil.getStringData("orgId"));
	}

	@Test
	public void failedWebSignInShowsWhyAndStartsAgain() {
		LoginActivity web = webSignIn();
		// Code 0 with an empty tenant list counts as a failure: its message is toasted and
		// LoginActivity restarts without loginOut.
		TestSupport.answerLoginPage(web, loginPage(web), "{\"code\":0,\"data\":{\"tenantList\":[]}}");
		assertEquals("该用户不在任何已开通云条码的租户下", ShadowToast.getTextOfLatestToast());
		Intent again = TestSupport.nextScreen(web);
		assertScreen(LoginActivity.class, again);
		assertFalse(again.hasExtra("loginOut"));

		web = webSignIn();
		// A non-zero code toasts the answer's own message and restarts sign-in.
		TestSupport.answerLoginPage(web, loginPage(web), "{\"code\":500,\"message\":\"账号已停用\"}");
		assertEquals("账号已停用", ShadowToast.getTextOfLatestToast());
		assertScreen(LoginActivity.class, TestSupport.nextScreen(web));
	}

	@Test
	public void alertFromAnotherOriginIsDismissedUnread() {
		LoginActivity web = webSignIn();
		// The alert's origin differs from the loaded page, so it starts no screen and stores no
		// userId.
		TestSupport.answerLoginPage(web, "http://127.0.0.1:9/fake", USER);
		assertNull(TestSupport.nextScreen(web));
		assertEquals("", SharedPreferenceUtil.getStringData("userId"));

		web = webSignIn();
		// Alerts that are not LoginBean JSON, a hint text or empty text, start no screen.
		for (String hint : new String[] { "请输入密码", "" }) {
			TestSupport.answerLoginPage(web, loginPage(web), hint);
			assertNull(TestSupport.nextScreen(web));
		}
	}

	@Test
	public void ssoSignInLoadsTheStoredAddressAndGoesToSettings() {
		String sso = "http://127.0.0.1:9/sso/login?app=1";
		// LoginSSOActivity loads the address stored under loginurl, as the next assertion checks.
		SharedPreferenceUtil.SaveData("loginurl", sso);
		LoginSSOActivity screen = open(LoginSSOActivity.class, null);
		assertEquals(sso, loginPage(screen));
		TestSupport.answerLoginPage(screen, sso, "请输入密码");
		assertNull(TestSupport.nextScreen(screen));
		TestSupport.answerLoginPage(screen, sso, USER);
		assertScreen(SetConnActivity.class, TestSupport.nextScreen(screen));

		screen = open(LoginSSOActivity.class, null);
		// A failed SSO answer toasts its message and reopens LoginSSOActivity.
		TestSupport.answerLoginPage(screen, sso, "{\"code\":401,\"message\":\"令牌失效\"}");
		assertEquals("令牌失效", ShadowToast.getTextOfLatestToast());
		assertScreen(LoginSSOActivity.class, TestSupport.nextScreen(screen));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesEitherSignInScreen() {
		// Both sign-in screens must show the same back-key behaviour.
		for (Activity screen : new Activity[] { webSignIn(), open(LoginSSOActivity.class, null) }) {
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			// Idling 2100 ms passes the two-second window, so the second press counts as a first
			// press again and the screen stays open; the third press comes at once and finishes
			// it.
			ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertFalse(screen.isFinishing());
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void settingsSetTenantOrgWarehouseAndConnection() throws Exception {
		// The connection test, download and org list all come from GatewayStub and its data file.
		TestSupport.useStub();
		CacheUtils.saveObject(RuntimeEnvironment.getApplication(), new Gson().fromJson(USER, LoginBean.class),
				CacheUtils.VERSION_UPDATA);
		SetConnActivity screen = open(SetConnActivity.class, null);
		// Nothing is chosen yet, so confirm only shows a toast and starts no screen.
		screen.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请选择租户、组织和仓库", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.btn_testconn).performClick();
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_download).performClick();
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
		// Two entries each in the org and warehouse spinners, filled from the stub's download.
		assertEquals(2, ((Spinner) screen.findViewById(R.id.sp_org)).getCount());
		assertEquals(2, ((Spinner) screen.findViewById(R.id.sp_stordoc)).getCount());

		((CheckBox) screen.findViewById(R.id.cb_remember)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.cb_yybb)).setChecked(true);
		((EditText) screen.findViewById(R.id.et_loginurl)).setText("http://127.0.0.1:9/sso");
		// The SSO button saves the address typed in et_loginurl under loginurl and opens
		// LoginSSOActivity.
		screen.findViewById(R.id.btn_sso).performClick();
		assertScreen(LoginSSOActivity.class, TestSupport.nextScreen(screen));
		assertEquals("http://127.0.0.1:9/sso", SharedPreferenceUtil.getStringData("loginurl"));

		screen.findViewById(R.id.btn_confirm).performClick();
		assertScreen(MainActivity.class, TestSupport.nextScreen(screen));
		// t001 comes from the cached USER; org1, its name and wh1 are the first choices filled by
		// the download.
		assertEquals("t001", SharedPreferenceUtil.getStringData("tenantId"));
		assertEquals("org1", SharedPreferenceUtil.getStringData("orgId"));
		assertEquals("总部", SharedPreferenceUtil.getStringData("orgName"));
		assertEquals("wh1", Pfxx.getPk_stordoc());
		// The two ticked checkboxes are saved as isChecked and yybbCheck.
		assertTrue(SharedPreferenceUtil.getBooleanData("isChecked"));
		assertTrue(SharedPreferenceUtil.getBooleanData("yybbCheck"));
	}

	@Test
	public void homeOpensTheScreensAndLogsOut() throws Exception {
		TestSupport.useStub();
		SharedPreferenceUtil.SaveData("userId", "u001");
		MainActivity home = open(MainActivity.class, null);
		// Pairs of a home button's view id and the screen that button must open.
		Object[][] buttons = { { R.id.btn_wlxcl, WlxclActivity.class }, { R.id.btn_cgrk, CgrkCollectDataActivity.class },
				{ R.id.btn_llsms, HomeMadeLLSMSCgrkActivity.class }, { R.id.btn_setconn, SetConnActivity.class } };
		for (Object[] button : buttons) {
			home.findViewById((Integer) button[0]).performClick();
			assertScreen((Class<?>) button[1], TestSupport.nextScreen(home));
		}
		home.findViewById(R.id.btn_logout).performClick();
		// The stub records each request body by operation, so this checks that logout sends the
		// stored userId.
		assertEquals("u001", TestSupport.stub().lastRequest("logout").get("userId").getAsString());
		Intent login = TestSupport.nextScreen(home);
		assertScreen(LoginActivity.class, login);
		// loginOut=1 makes the next LoginActivity show the web page directly.
		assertEquals(1, login.getIntExtra("loginOut", 0));
	}
}
