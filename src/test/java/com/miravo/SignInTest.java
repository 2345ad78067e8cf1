package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void startNotRememberedShowsTheWebSignIn() {
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = TestSupport.nextScreen(start);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("loginOut", 0));
		assertTrue(start.isFinishing());

		LoginActivity web = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		WebView view = web.findViewById(R.id.web);
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("/nativeapp/login"));
		assertEquals("android.permission.BLUETOOTH", shadowOf(web).getLastRequestedPermission().requestedPermissions[5]);
	}
}
