package com.valtetia.vpeizhen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetia.vpeizhen.base.GlobalVar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** What the tests share: the backend stand-in on the app's host, and waiting on the app. */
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

	/** Calls the backend as the app does (signed for USER): name, value, … */
	public String call(String file, String type, String... fields) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", USER));
		params.add(new BasicNameValuePair("type", type));
		for (int i = 0; i < fields.length; i += 2) {
			params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		return GlobalVar.get_body(app.getHost() + file, params, USER);
	}

	/** Books an order of the type straight through the backend; returns its rec_id. */
	public String issue(String typeId, String... fields) throws Exception {
		String[] all = Arrays.copyOf(fields, fields.length + 4);
		System.arraycopy(new String[] { "type_id", typeId, "city_id", "1" }, 0, all, fields.length, 4);
		return new JSONObject(call("cost_issue.php", "issue", all)).getString("rec_id");
	}

	/** The server's get_peizhen_detail or get_peihu_detail row of the order. */
	public JSONObject detail(String type, String recId) throws Exception {
		return new JSONArray(call("get_bill.php", type, "rec_id", recId)).getJSONObject(0);
	}

	/** Opens the list screen that from asked for, taps its row and hands the result back. */
	public static void pick(Activity from, int position) throws Exception {
		IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		Activity list = start(Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class), asked.intent);
		ListView lv = list.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() > position);
		shadowOf(lv).performItemClick(position);
		shadowOf(from).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** In the date dialog on screen, picks today plus days and confirms; returns that day. */
	public static String pickDate(int days) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return String.format("%tF", c);
	}

	/** Answers the question on screen: true for 确定. */
	public static void answer(boolean yes) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String toastAfter(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		return text;
	}

	public static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
