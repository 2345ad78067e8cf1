package com.miravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.os.Looper;

import com.miravo.application.MappApplication;
import com.miravo.qilibcScmBIP.R;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;

import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import stub.GatewayStub;

/** The stub server for the tests, and the thread the app's modal waits run on. */
public final class TestSupport {

	private static GatewayStub stub;

	public static synchronized GatewayStub stub() throws Exception {
		if (stub == null) {
			stub = new GatewayStub(0, Paths.get("stubs/gateway-data.json"));
		}
		return stub;
	}

	/** Private cloud with its gateway at the stub. */
	public static void useStub() throws Exception {
		SharedPreferenceUtil.SaveData("isPrivateCloud", true);
		SharedPreferenceUtil.SaveData("gatewayUrl", stub().url());
		Pfxx.initPfxx(MappApplication.getContext(), true);
	}

	/** The next screen the activity started, past the permission requests. */
	public static Intent nextScreen(Activity activity) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null) {
		}
		return intent;
	}

	/** What the sign-in page does: hands its answer (LoginBean JSON) from pageUrl to the page's alert. */
	public static void answerLoginPage(Activity screen, String pageUrl, String loginBean) {
		WebView web = screen.findViewById(R.id.web);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pageUrl);
		shadowOf(web).getWebChromeClient().onJsAlert(web, pageUrl, loginBean, new JsResult(result -> { }));
	}

	/**
	 * Runs job on a thread with its own Looper, as a modal wait needs under Robolectric; each chooser or
	 * dialog it shows gets answer, posted to that Looper.
	 */
	public static <T> T onLooperThread(Callable<T> job, Consumer<AlertDialog> answer) throws Exception {
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		AtomicReference<Looper> looper = new AtomicReference<>();
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		Thread thread = new Thread(() -> {
			Looper.prepare();
			looper.set(Looper.myLooper());
			try {
				result.set(job.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
		thread.start();
		long end = System.currentTimeMillis() + 30000;
		while (thread.isAlive() && System.currentTimeMillis() < end) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != answered && !(dialog instanceof ProgressDialog) && answer != null) {
				answered = dialog;
				new Handler(looper.get()).post(() -> answer.accept(dialog));
			}
			Thread.sleep(20);
		}
		if (thread.isAlive()) {
			throw new AssertionError("the modal wait did not end");
		}
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}
}
