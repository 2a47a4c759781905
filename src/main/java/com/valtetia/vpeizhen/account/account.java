/*
 * Shows the account balance and the bound card holder's name, and opens account_input (inputType
 * "in" or "out") and BindBankCard. Each onResume calls load_data, which runs getJson on a new
 * thread to fetch get_account_money from account.php and stores the name, balance, bank name and
 * card number in fields. myHandler then shows them on the main thread. The click listeners read
 * those same fields: withdrawal passes the balance, and binding passes the stored card data so
 * BindBankCard can pre-fill its form.
 */
package com.valtetia.vpeizhen.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.base.GlobalVar;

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

public class account extends Activity {
	private TextView lab_account;
	private ImageButton mImageButton;
	private TextView mTextView;
	private String BaseUrl;
	private String userid;// 登陆用户
	private Button btn_in;
	private Button btn_out;
	/**
	 * account_money, realname, bankName and bankCard are written by the worker in load_data and
	 * read by the click listeners and myHandler. They stay null until the first successful load.
	 */
	private String account_money;
	private View bind_bank_card;
	private String realname;
	private TextView binding_txt;
	private Thread myThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("我的帐户");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lab_account = (TextView) findViewById(R.id.lab_account);
		bind_bank_card = findViewById(R.id.bind_bank_card);
		binding_txt = (TextView) findViewById(R.id.binding_txt);
		Button mButton = (Button) findViewById(R.id.b_finish);
		mButton.setVisibility(View.GONE);
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getLoginUserId();
		btn_in = (Button) findViewById(R.id.btn_in);
		btn_in.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The "in" path passes only inputType, without the balance that "out" sends.
				Intent i = new Intent(account.this, account_input.class);
				Bundle bundle = new Bundle();
				bundle.putString("inputType", "in");
				i.putExtras(bundle);
				startActivity(i);
			}
		});
		btn_out = (Button) findViewById(R.id.btn_out);
		btn_out.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is a plain string compare, so a balance of "0.00" still opens withdrawal
				// and only exactly "0" is refused. Before a balance has loaded, nothing opens.
				if (account_money == null) return;
				if (!account_money.equals("0")) {
					Intent i = new Intent(account.this, account_input.class);
					Bundle bundle = new Bundle();
					bundle.putString("inputType", "out");
					bundle.putString("account_money", account_money);
					i.putExtras(bundle);
					startActivity(i);
				} else {
					Toast.makeText(account.this, "您的帐户余额为0元，没法提现！",
							2).show();
				}

			}
		});
		bind_bank_card.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// These are whatever the last load stored. Before any load they are null, and
				// BindBankCard then leaves its fields empty.
				Intent i = new Intent(account.this, BindBankCard.class);
				Bundle bundle = new Bundle();
				bundle.putString("inputType", "out");
				bundle.putString("account_money", account_money);
				bundle.putString("bank_name", bankName);
				bundle.putString("bank_card", bankCard);
				bundle.putString("true_name", realname);
				i.putExtras(bundle);
				startActivity(i);
			}
		});

	}

	private String bankName;
	private String bankCard;

	/**
	 * Fetches the account record as a JSON array. rec_type 1 is a parsed array and 2 is a body of
	 * exactly "40024". 3 is a non-200 status, and 4 is any exception, including a body that is
	 * neither "40024" nor a JSON array.
	 */
	public Return_Type getJson(String f_user) {
		// 定义HttpGet、HttpClient对象并进行初始化
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getLoginUserId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("userid", userid + ""));
		params.add(new BasicNameValuePair("type", "get_account_money"));
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));

		Return_Type ret = new Return_Type();

		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "account.php?" + paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient(); // 创建HttpClient对象
			// Connecting may take up to 15 s and each read up to 60 s; a timeout ends as rec_type
			// 4.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000); // 请求超时
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000); // 读取超时
			HttpResponse httpResponse = httpclient.execute(httpRequest); // 取得返回的数据
			// 判斷请求是否成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取得返回的字符串
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());

				// The body is compared before parsing because "40024" is not a JSON array and
				// would fail in the constructor below, ending as 4.
				if (builder.toString().equals("40024")) {
					ret.rec_type = 2;
					ret.rec_data = null;
					return ret;
				} else {

					JSONArray json = new JSONArray(builder.toString());
					ret.rec_type = 1;
					ret.rec_data = json;
					return ret;
				}
			} else {

				ret.rec_type = 3;
				ret.rec_data = null;
				return ret;
			}
		} catch (Exception e) {
			ret.rec_type = 4;
			ret.rec_data = null;
			return ret;
		}

	}

	/**
	 * rec_data is set only when rec_type is 1.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}
	
	/**
	 * Runs one fetch on a new thread, then posts 1 when the fields are stored or 2 for any
	 * failure, including rec_type 2, 3 or 4.
	 */
	public void load_data(){
	 
		myThread = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					Return_Type result = getJson(userid);

					if (!isInterrupted()) {
						if (result.rec_type == 1) {

							// Every element overwrites the same four fields, so the last element
							// wins. An empty array keeps the earlier values and still posts 1.
							for (int i = 0; i < result.rec_data.length(); i++) {
								JSONObject obj = result.rec_data
										.getJSONObject(i);
								// getString throws on a missing key, and the catch then posts 2,
								// possibly after some fields were already updated.
								realname = obj.getString("true_name");
								account_money = obj.getString("money");
								bankName = obj.getString("bank_name");
								bankCard = obj.getString("bank_card");
								

							}

							if (!isInterrupted()) {
								myHandler.sendEmptyMessage(1);
							}
						} else {
							myHandler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(2);
				}
			}
		};
		myThread.start();
		
		
	}

	/**
	 * Created on the main thread as a field, so its messages are handled there and may update
	 * views.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				
				// account_money can still be null here if the first load returned an empty array.
				if (account_money!= null) {
				    lab_account.setText("帐户余额：" + account_money
						+ " 元");
				}
				// No name, or the text "null", means none is bound, and binding_txt is then left
				// unchanged.
				if (realname != null && !(realname.equals("null"))) {

					binding_txt.setText(realname);
				}
				
				break;

			case 2:
				Toast.makeText(account.this, "读取数据错误！", Toast.LENGTH_LONG)
						.show();
				break;

			}

			super.handleMessage(msg);
		}

	};
	@Override
	protected void onResume() {
		// Reloading on every resume refreshes the balance after the user returns from
		// account_input or BindBankCard.
		load_data();
		
		super.onResume();
	}
	
}
