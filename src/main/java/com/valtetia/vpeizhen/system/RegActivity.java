/*
 * The button checks the user name, the password and the repeated password in that order, and
 * toasts on the first failure. Once all pass, it shows a progress dialog and sends the password,
 * hashed three times with MD5, to Login.php on a worker thread. The worker maps the reply's Tag to
 * a message: 0 runs done(), 1 shows refused, 2 reports a connection error. password_forget reuses
 * this flow by setting type, title and refused before calling super.onCreate and by overriding
 * done().
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.LoginActivity;
import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.base.GlobalVar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Registers a new user with Login.php, then opens the login with the new user filled in. */
public class RegActivity extends Activity {
	/** The Login.php call, the title and the refusal; password_forget sets its own. */
	protected String type = "user_reg";
	/**
	 * The field initializers run when the object is built, before onCreate, so a subclass that
	 * assigns these at the start of its onCreate overrides them in time.
	 */
	protected String title = "注册";
	protected String refused = "该用户名已被注册！";
	/**
	 * userid is set on each valid tap and read later by the worker thread and by done().
	 */
	protected String userid;
	private EditText etUid, etPwd, etPwd2;
	private ProgressDialog pd1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg);
		((TextView) findViewById(R.id.tvTop)).setText(title);
		findViewById(R.id.b_finish).setVisibility(View.GONE);
		findViewById(R.id.ib_top).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		etUid = (EditText) findViewById(R.id.etUid);
		etPwd = (EditText) findViewById(R.id.etPwd);
		etPwd2 = (EditText) findViewById(R.id.etPwd2);
		pd1 = new ProgressDialog(this);
		findViewById(R.id.btnReg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userid = etUid.getText().toString().trim();
				String pwd = etPwd.getText().toString().trim();
				if (userid.equals("")) {
					Toast.makeText(RegActivity.this, "请输入用户名！", Toast.LENGTH_LONG).show();
				} else if (pwd.equals("")) {
					Toast.makeText(RegActivity.this, "密码不能为空！", Toast.LENGTH_LONG).show();
				} else if (!pwd.equals(etPwd2.getText().toString().trim())) {
					Toast.makeText(RegActivity.this, "两次输入的密码不一致！", Toast.LENGTH_LONG).show();
				} else {
					pd1.setMessage("正在提交,请稍候......");
					pd1.show();
					// The password is hashed, then the hex text is hashed again, and that result
					// once more. The server gets only the third hash.
					load_data(GlobalVar.MD5(GlobalVar.MD5(GlobalVar.MD5(pwd))));
				}
			}
		});
	}

	/**
	 * This throws if the body is not a JSON object or has no Tag field, and load_data turns the
	 * exception into message 2.
	 */
	public String getJson(String msgs) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("msgs", msgs));
		params.add(new BasicNameValuePair("type", type));
		String url = ((GlobalVar) getApplicationContext()).getHost() + "Login.php";
		// The request is signed with the same userid it sends.
		return new JSONObject(GlobalVar.get_body(url, params, userid)).getString("Tag");
	}

	public void load_data(final String msgs) {
		new Thread() {
			public void run() {
				try {
					// "20010" becomes message 0. Any other Tag, including an empty one, becomes
					// message 1.
					myHandler.sendEmptyMessage(getJson(msgs).equals("20010") ? 0 : 1);
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	/**
	 * The handler is built on the main thread when the activity is created, so the toasts and
	 * done() run there.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress dialog closes before any outcome is shown.
			pd1.dismiss();
			switch (msg.what) {
			case 0:
				done();
				break;
			case 1:
				Toast.makeText(RegActivity.this, refused, Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(RegActivity.this, "连接服务器出错，请检查网络连接！", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/** After registering: the login screen, with the new user filled in. */
	protected void done() {
		Toast.makeText(this, "注册成功！", Toast.LENGTH_LONG).show();
		// The new user name goes to the login screen so its field is filled in.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("userid", userid);
		startActivity(intent);
		finish();
	}

	/** The login screen closed itself when it opened this one, so going back opens it again. */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, LoginActivity.class);
		// Whatever is typed is passed on, even an empty name.
		intent.putExtra("userid", etUid.getText().toString().trim());
		startActivity(intent);
		finish();
	}
}
