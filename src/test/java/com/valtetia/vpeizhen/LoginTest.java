/*
 * Drives the login, registration and password-reset screens under Robolectric against the server
 * that AppScreens provides, checking toasts, saved preferences, the local order-type table and
 * which activity opens next. Each test opens a fresh activity, and several end with logIn, which
 * must succeed for the test to pass. The tests cover the launcher entry, a full login, refusals
 * for missing or wrong input and for a stopped server, automatic login from saved credentials,
 * registration, and replacing a forgotten password.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import com.baidu.android.pushservice.PushManager;
import com.valtetia.vpeizhen.base.DBHelper;
import com.valtetia.vpeizhen.base.Des;
import com.valtetia.vpeizhen.system.RegActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppScreens {
	@Test
	public void launcherOpensLoginThatRefusesAnEmptyUser() throws Exception {
		// The activity is resolved from the package manager's launch intent rather than named
		// directly, so this checks which screen the manifest really starts on.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity login = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		assertEquals("V陪诊登录", text(login, R.id.tvTop));
		// With both fields empty, the click is refused before any network call, so the toast is
		// already there and no waitFor is needed.
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("请输入正确的用户名！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logInSavesTheUserCachesOrderTypesAndStartsPush() throws Exception {
		// Clearing the static key first means the waitFor below can only pass once this login has
		// started push.
		PushManager.startedApiKey = null;
		logIn(USER, PASSWORD);
		waitFor(() -> PushManager.startedApiKey != null);
		assertEquals("vpeizhen-push-key", PushManager.startedApiKey);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(USER, app.getLoginUserId());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(USER, sp.getString("uid", null));
		// The stored password must differ from the plain one yet decrypt back to it with Des, so
		// preferences never hold it in clear text.
		assertNotEquals(PASSWORD, sp.getString("pwd", null));
		assertEquals(PASSWORD, Des.decryptDES(sp.getString("pwd", null), "YOUR_KEY"));
		assertEquals("1", sp.getString("rember", null));
		assertEquals("2026-01-05", sp.getString("regdate", null));
		assertEquals("upload/13800138000/head.png", sp.getString("headpic", null));
		DBHelper db = new DBHelper(app);
		// Two rows match the two order types the server lists, which login copies into the local
		// table.
		assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DBHelper.TABLE));
		db.close();
	}

	@Test
	public void refusesEmptyPasswordWrongPasswordAndServerDown() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.etUid, USER);
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());

		// A wrong password is judged by the server, so the toast arrives later and must be polled;
		// the password field is cleared once it fails.
		type(login, R.id.etPwd, "wrong");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(login, R.id.etPwd));

		// With the server stopped, the same flow fails on the network, and the activity must stay
		// open so the user can retry.
		server.stop();
		type(login, R.id.etPwd, PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> "登录失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedUserLogsInByItself() throws Exception {
		// This first logIn saves uid and password; the new LoginActivity refills both fields from
		// preferences and moves on to MainTabActivity without any click.
		logIn(USER, PASSWORD);
		LoginActivity again = start(LoginActivity.class, new Intent());
		assertEquals(USER, text(again, R.id.etUid));
		assertEquals(PASSWORD, text(again, R.id.etPwd));
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerRefusesBadInputThenOpensLoginForTheNewUser() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.btnReg).performClick();
		RegActivity reg = next(login);
		// Checks run in this order: an empty username, then mismatched passwords, both refused
		// locally; only after that does the server reject USER as already registered.
		reg.findViewById(R.id.btnReg).performClick();
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.etUid, "13900000000");
		type(reg, R.id.etPwd, "abc");
		type(reg, R.id.etPwd2, "abd");
		reg.findViewById(R.id.btnReg).performClick();
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.etUid, USER);
		type(reg, R.id.etPwd2, "abc");
		reg.findViewById(R.id.btnReg).performClick();
		waitFor(() -> "该用户名已被注册！".equals(ShadowToast.getTextOfLatestToast()));

		// A new username succeeds, so RegActivity finishes and opens LoginActivity with that
		// username filled and the password empty; logIn then proves the new account works.
		type(reg, R.id.etUid, "13900000000");
		reg.findViewById(R.id.btnReg).performClick();
		waitFor(reg::isFinishing);
		LoginActivity back = next(reg);
		assertEquals("13900000000", text(back, R.id.etUid));
		assertEquals("", text(back, R.id.etPwd));
		logIn("13900000000", "abc");
	}

	@Test
	public void forgottenPasswordIsReplaced() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.btnpass).performClick();
		password_forget forget = next(login);
		type(forget, R.id.etUid, USER);
		type(forget, R.id.etPwd, "newpass");
		type(forget, R.id.etPwd2, "newpass");
		forget.findViewById(R.id.btnReg).performClick();
		waitFor(forget::isFinishing);

		// After the reset, the old password must fail on the server and the new one must log in.
		type(login, R.id.etUid, USER);
		type(login, R.id.etPwd, PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		logIn(USER, "newpass");
	}
}
