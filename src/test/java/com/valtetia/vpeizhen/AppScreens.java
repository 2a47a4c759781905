package com.valtetia.vpeizhen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valtetia.vpeizhen.base.GlobalVar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** What the job tests share: the backend stand-in on the app's host, and waiting on the app. */
public abstract class AppScreens {
	public static final String USER = "13800138000", PASSWORD = "123456";
	protected BackendServer server;
	protected GlobalVar app;

	@Before
	public void startBackend() throws Exception {
		app = (GlobalVar) RuntimeEnvironment.getApplication();
		server = BackendServer.start(Uri.parse(app.getHost()).getPort());
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** Runs the main looper until cond holds: the app's worker threads post their results there. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts, as the system would, the activity that from asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return start((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	public static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Logs the seeded user in from LoginActivity and returns the main screen that it opens. */
	public static MainTabActivity logIn(String user, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.etUid, user);
		type(login, R.id.etPwd, password);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login);
	}

	/** Books an order straight through the backend, signed as the app signs: name, value, … */
	public String issue(String typeId, String... fields) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", USER));
		params.add(new BasicNameValuePair("type", "issue"));
		params.add(new BasicNameValuePair("type_id", typeId));
		params.add(new BasicNameValuePair("city_id", "1"));
		for (int i = 0; i < fields.length; i += 2) {
			params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		String body = GlobalVar.get_body(app.getHost() + "cost_issue.php", params, USER);
		return new JSONObject(body).getString("rec_id");
	}

	public static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
