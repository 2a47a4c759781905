package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppScreens {
	@Test
	public void launcherOpensLoginThatRefusesAnEmptyUser() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity login = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		assertEquals("V陪诊登录", text(login, R.id.tvTop));
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("请输入正确的用户名！", ShadowToast.getTextOfLatestToast());
	}
}
