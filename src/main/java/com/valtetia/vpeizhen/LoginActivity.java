/*
 * Signs a user in from a screen that sends the user id and a triple-MD5 hash of the password to
 * the server's Login.php over HTTP GET on a worker thread. The reply's "Tag" picks one of four
 * Handler messages, which update or dismiss the progress dialog on the UI thread. On success the
 * credentials are saved to default SharedPreferences, with the password DES-encrypted, and local
 * data is refreshed before MainTabActivity opens. On a later start those saved values fill the
 * form and trigger an automatic login, unless the launching intent supplies a user id.
 */
package com.valtetia.vpeizhen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.valtetia.vpeizhen.base.DBHelper;
import com.valtetia.vpeizhen.base.Des;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.pushmsg.PushMessageUtils;
import com.valtetia.vpeizhen.system.RegActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * The running login worker; the cancel listener interrupts it and sets it to null.
	 */
	private Thread myThread;
	private GlobalVar appState;
	private String BaseUrl;
	ProgressDialog pd;
	private ProgressDialog pd1;
	private TextView mTextView;
	private String loginUser;
	private String loginPass;
	/**
	 * Set to "1" on a successful login and stored under the key "rember".
	 */
	private String remember;
	private String regdate;
	private String headpic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = ((GlobalVar) this.getApplicationContext());
		BaseUrl = appState.getHost();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("V陪诊登录");
		Button right = (Button) findViewById(R.id.b_finish);
		right.setVisibility(View.GONE);
		Button btnLogin = (Button) this.findViewById(R.id.btnLogin);
		pd1 = new ProgressDialog(LoginActivity.this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		// Cancelling interrupts the worker, but login() checks the flag only after checkUser
		// returns, so the request still runs to its end; after that, no message is sent and no
		// screen is opened.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (myThread != null) {
					myThread.interrupt();
				}
				myThread = null;
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Network state is read at click time, so a connection lost after onCreate is
				// still caught before any request.
				appState = ((GlobalVar) getApplicationContext());
				if (appState.isNetConnected()) {

					EditText etUid = (EditText) findViewById(R.id.etUid);
					EditText etPwd = (EditText) findViewById(R.id.etPwd);

					loginUser = etUid.getEditableText().toString().trim();
					String temp = etPwd.getEditableText().toString().trim();
					if (loginUser.equals("")) {
						Toast mToast = Toast.makeText(LoginActivity.this,
								"请输入正确的用户名！", Toast.LENGTH_LONG);
						mToast.show();
					} else if (temp.equals("")) {
						Toast mToast = Toast.makeText(LoginActivity.this,
								"密码不能为空！", Toast.LENGTH_LONG);
						mToast.show();
					} else {
						pd1.setMessage("正在连接服务器,请稍候......");
						pd1.show();
						// The trimmed password is kept in plain form here; login() hashes its own
						// copy, and write_user_setting stores this value.
						loginPass = temp;
						login();
					}
				} else {
					Toast.makeText(LoginActivity.this.getApplicationContext(),
							"连接服务器出错，请检查网络连接！!", Toast.LENGTH_SHORT).show();
				}

			}
		});
		Button btnReg = (Button) this.findViewById(R.id.btnReg);
		btnReg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegActivity.class);
				startActivity(intent);
				// Registration replaces this screen, while the forgot-password screen below is
				// stacked on top of it.
				finish();
			}
		});
		Button btn_pass = (Button) this.findViewById(R.id.btnpass);
		btn_pass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						password_forget.class);
				startActivity(intent);
			}
		});

		ImageButton ib = (ImageButton) findViewById(R.id.ib_top);
		ib.setVisibility(View.GONE);

		loginUser = getIntent().getStringExtra("userid");
		loginUser = appState.trimStr(loginUser);

		// A user id passed in the intent only prefills the form and clears the password, so no
		// auto-login happens; otherwise the saved settings are loaded and may log in at once.
		if (!loginUser.equals("")) {
			EditText etUid = (EditText) findViewById(R.id.etUid);
			etUid.setText(loginUser);
			EditText etPwd = (EditText) findViewById(R.id.etPwd);
			etPwd.setText("");
		} else {
			read_user_setting();
			auto_login();
		}
	}

	public void login() {

		myThread = new Thread() {
			public void run() {
				// Gives the worker thread a Looper; loop() is never called on it.
				Looper.prepare();
				try {					
					String temp_pass = loginPass;
					temp_pass = GlobalVar.MD5(GlobalVar.MD5(GlobalVar.MD5(temp_pass)));
					
					JSONObject rec = checkUser(loginUser, temp_pass, BaseUrl);
					if (!isInterrupted()) {
						if (rec != null) {
							String temp = rec.getString("Tag");
							if (temp.equals("20010")) {
								GlobalVar appState = ((GlobalVar) getApplicationContext());
								appState.setUserId(loginUser);
								remember="1";
								// Messages are sent in order 0, then 1 after the data refresh, so
								// the dialog says it is updating local data while
								// refresh_local_database blocks this thread.
								myHandler.sendEmptyMessage(0);
								
								// Read before write_user_setting, which stores both fields.
								regdate = rec.getString("regdate");
								headpic = rec.getString("headpic");
								write_user_setting(loginUser, loginPass, remember);
								
								refresh_local_database(loginUser);
								Intent intent = new Intent(LoginActivity.this,
										MainTabActivity.class);
								startActivity(intent);
								myHandler.sendEmptyMessage(1);
								finish();

							} else if ((temp.equals("40024")) || (temp.equals("40023")) || (temp.equals("20011"))) {
								myHandler.sendEmptyMessage(2);
							}else
							{
								myHandler.sendEmptyMessage(3);
							}
						} else {
							myHandler.sendEmptyMessage(3);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(3);
				}
				
			}
		};
		myThread.start();
	}

	public void auto_login() {
		// Both values come from read_user_setting; a failed decryption leaves loginPass as "",
		// which skips auto-login.
		if (!(loginUser.equals("")) && !(loginPass.equals(""))) {
			pd1.setMessage("正在自动登录,请稍候......");
			pd1.show();
			login();
		}

	}

	public void write_user_setting(String uid, String pwd,String remember) {
		// If encryption throws, the exception is ignored and pwd is stored as it was passed in.
		try {
			pwd = Des.encryptDES(pwd, "YOUR_KEY");
		} catch (Exception e) {
		}

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("uid", uid);
		editor.putString("pwd", pwd);
		// The key "rember" must match the one read in read_user_setting.
		editor.putString("rember", remember);
		editor.putString("regdate", regdate);
		editor.putString("headpic", headpic);
	

		editor.commit();
	}

	public void read_user_setting() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		loginUser = sp.getString("uid", "");
		loginPass = sp.getString("pwd", "");
		remember = sp.getString("rember", "0");
		try {
			EditText etUid = (EditText) findViewById(R.id.etUid);
			etUid.setText(loginUser);
			// Decryption runs after the user id is shown, so on failure the id stays in the form
			// and only the password is cleared.
			loginPass = Des.decryptDES(loginPass, "YOUR_KEY");

			if (loginUser != "") {
				EditText etPwd = (EditText) findViewById(R.id.etPwd);
				etPwd.setText(loginPass);
			}
		} catch (Exception e) {
			loginPass = "";
			e.printStackTrace();

		}

	}

	/**
	 * Builds the GET query from userid, msgs (the hashed password), type, a timestamp "da" and
	 * "para" from GlobalVar.MD5_url(user, da). It returns the parsed JSON reply, or null on any
	 * network, read or JSON error.
	 */
	public JSONObject checkUser(String user, String pass, String Url) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", user));
		params.add(new BasicNameValuePair("msgs", pass));
		params.add(new BasicNameValuePair("type", "user_login"));
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(user, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			// Url must already end with a path separator, since "Login.php" is appended directly.
			String httpUrl = Url + "Login.php?" + paramString;
			// The query carries the password hash, so only the endpoint is logged
			Log.i("cat", ">>>>>>" + Url + "Login.php");
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			
			// 请求超时

			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);

			// 读取超时

			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			StringBuilder builder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(httpResponse.getEntity()
							.getContent()));
			// Lines are joined without newlines; JSON does not need them.
			for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
					.readLine()) {
				builder.append(s);
			}
			Log.i("cat", ">>>>>>" + builder.toString());
			return new JSONObject(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Created when the activity is constructed, so handleMessage runs on the UI thread; the worker
	 * only posts message codes here and never touches views.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pd1.setMessage("登录成功，正在更新本地数据......");
				break;
			case 1:
				// Push work starts only after a successful login, using the "api_key" value read
				// by PushMessageUtils.getMetaValue.
				PushManager.startWork(getApplicationContext(),
						0, PushMessageUtils
								.getMetaValue(LoginActivity.this, "api_key"));
				pd1.dismiss();
				break;
			case 2:
				pd1.dismiss();
				Toast.makeText(LoginActivity.this, "用户名或密码错误！",Toast.LENGTH_LONG).show();

				EditText etPwd = (EditText) LoginActivity.this
							.findViewById(R.id.etPwd);
				// Only the password is cleared, so the user can retry with the same user id.
				etPwd.setText("");
					break;
				case 3:
					pd1.dismiss();
					Toast.makeText(LoginActivity.this, "登录失败，请检查网络！",Toast.LENGTH_LONG).show();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the login worker thread, so the server call inside DBHelper blocks it and not the
	 * UI. The database is opened before the fetch and closed after it.
	 */
	public void refresh_local_database(String t_userid) {
		GlobalVar appState = ((GlobalVar) this.getApplicationContext());
		String url = appState.getHost();
		Context context = getApplicationContext();
		DBHelper dbHelper = new DBHelper(context);
		dbHelper.getReadableDatabase();
		dbHelper.get_order_type_from_server(t_userid, url);
		dbHelper.close();
	}

}
