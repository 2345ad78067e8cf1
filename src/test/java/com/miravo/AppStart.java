package com.miravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.miravo.qilibcScmBIP.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test; the README's start command runs it): the app in Robolectric, its host here, with
 * the stub server. It starts the launcher activity as Android does and follows each screen that is
 * started, printing its class and title. With -Dlogin='LoginBean JSON' the sign-in page answers with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestSupport.useStub();
		System.out.println("stub server: " + TestSupport.stub().url());
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String login = System.getProperty("login");
		for (int i = 0; intent != null && i < 10; i++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(type, intent).setup().get();
			TextView title = screen.findViewById(R.id.tv_title);
			WebView web = screen.findViewById(R.id.web);
			String page = web == null ? null : shadowOf(web).getLastLoadedUrl();
			System.out.println(type.getSimpleName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()) + " | " + title.getText()
					+ (page == null ? "" : " | " + page));
			if (page != null && login != null) {
				TestSupport.answerLoginPage(screen, page, login);
				login = null;
			}
			intent = TestSupport.nextScreen(screen);
		}
	}
}
