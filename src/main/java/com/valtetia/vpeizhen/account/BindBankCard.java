/*
 * Lets the user bind a bank card. When the card-number field loses focus, the first six characters
 * are sent to account.php to look up the bank name. The 绑定 button sends the bank name, card number
 * and real name to be saved. Both requests go through load_data, which runs getJson on a new
 * worker thread and reports to myHandler by message code: 1 carries a looked-up bank name, 2 is
 * any failure, and 5 is a successful bind that closes the screen. bankName is shared state:
 * initEditText seeds it from the intent extras, the focus listener clears it, the lookup reply
 * sets it, and the bind request sends it.
 */
package com.valtetia.vpeizhen.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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
import org.json.JSONObject;

public class BindBankCard extends Activity {
	private EditText bind_bank_name;
	private EditText real_name;
	private EditText bind_bank_account;
	private Button btn_bind;
	private String userid;
	private String BaseUrl;
	private String bankName;
	private String bankCard;
	/**
	 * Created anew on each 绑定 tap, so it stays null until the first tap; myHandler dismisses it
	 * when a reply arrives.
	 */
	private ProgressDialog pd1;
	private Thread myThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_bind_bank);
		Button mButton = (Button) findViewById(R.id.b_finish);
		mButton.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.tvTop);
		tv.setText("绑定银行卡");

		bind_bank_name = (EditText) findViewById(R.id.bind_bank_name);
		// The bank name is never typed. Only initEditText or the lookup reply in myHandler case 1
		// fills it.
		bind_bank_name.setEnabled(false);
		bind_bank_account = (EditText) findViewById(R.id.bank_account);
		real_name = (EditText) findViewById(R.id.bind_bank_user_name);
		btn_bind = (Button) findViewById(R.id.btn_bind);
		// Focus starts on the card field, so leaving it later fires the lookup listener below.
		bind_bank_account.setFocusable(true);
		bind_bank_account.setFocusableInTouchMode(true);
		bind_bank_account.requestFocus();
		// Must run after the views are found, because it writes the intent's prior binding into
		// them.
		initEditText();
		bind_bank_account
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							if (bind_bank_account.getText().toString().trim().equals("")) {
								Toast.makeText(BindBankCard.this, "请输入银行卡号！",
										Toast.LENGTH_LONG).show();
							} else {
								// The lookup runs only when focus leaves a non-blank card field. The
								// earlier card's bank name is cleared so it never goes with this card.
								bankName = "";
								bind_bank_name.setText("");
								load_data(1);
							}
						}
					}
				});
		btn_bind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pd1 = new ProgressDialog(BindBankCard.this);
				pd1.setCancelable(true);
				pd1.setMessage("绑定中,请稍候......");
				pd1.setCanceledOnTouchOutside(false);
				pd1.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// The worker checks isInterrupted only after getJson returns, so
						// cancelling drops the reply rather than ending the request. load_data
						// replaces myThread, so this interrupts the worker started last.
						myThread.interrupt();
					}
				});
				// Only the real name is checked here; an empty card number still goes out with the
				// bind request.
				if (real_name.getText().toString().trim().equals("")) {
					Toast.makeText(BindBankCard.this, "请输入真实姓名！",
							Toast.LENGTH_LONG).show();
				} else {
					// pd1 is assigned before load_data(2) starts the worker, so myHandler case 5
					// can dismiss it without a null check.
					pd1.show();
					load_data(2);
				}

			}
		});
		ImageButton mImageButton = (ImageButton) this
				.findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Sends one blocking GET to BaseUrl + "account.php?" and sorts the outcome into a Return_Type.
	 * requestType 1 asks for the bank of a card prefix, and 2 saves the binding. Because it
	 * blocks, it is called only from load_data's worker thread.
	 */
	public Return_Type getJson(String f_user, int requestType) {
		// 定义HttpGet、HttpClient对象并进行初始化
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		// userid and BaseUrl are re-read from GlobalVar on every call rather than kept from an
		// earlier one.
		userid = appState.getLoginUserId();
		BaseUrl = appState.getHost();

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		switch (requestType) {
		case 1:
			params.add(new BasicNameValuePair("userid", userid + ""));
			params.add(new BasicNameValuePair("type", "get_bank_name"));
			bankCard = bind_bank_account.getText().toString().trim();
			// substring(0, 6) throws when the trimmed card number has fewer than six characters,
			// and the catch below then returns rec_type 4. For "1234567890" the prefix sent is
			// "123456".
			params.add(new BasicNameValuePair("bank_card_pre", bankCard
					.substring(0, 6)));
			Log.i("pre", bankCard.substring(0, 6));
			break;
		case 2:
			params.add(new BasicNameValuePair("userid", userid + ""));
			params.add(new BasicNameValuePair("type", "account_set_bank"));
			bankCard = bind_bank_account.getText().toString().trim();
			// bankName holds what the lookup of this card found, or the intent extras set.
			params.add(new BasicNameValuePair("bank_name", bankName));
			params.add(new BasicNameValuePair("bank_card", bankCard));
			params.add(new BasicNameValuePair("true_name", real_name.getText()
					.toString().trim()));
			break;
		}
		String da = GlobalVar.get_date_time();
		// para comes from GlobalVar.MD5_url over userid and the timestamp da. Both are appended
		// after the request-specific parameters.
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));

		Return_Type ret = new Return_Type();

		try {
			// Each value is percent-encoded as UTF-8, so a real name in Chinese characters is
			// carried encoded in the query string.
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "account.php?" + paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient(); // 创建HttpClient对象
			// Connecting may take up to 15000 ms (15 s) and each read may wait up to 60000 ms (60
			// s). A timeout throws into the catch and gives rec_type 4.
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
				// Lines are joined without separators, which a JSON parser does not need.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("catabck", ">>>>>>" + builder.toString());

				// A body that is not a JSON object throws here and ends as rec_type 4.
				JSONObject rjson = new JSONObject(builder.toString());

				ret.rec_type = 1;
				ret.rec_data = rjson;
				return ret;
			} else {

				// Any HTTP status other than 200 gives rec_type 3 without reading the body.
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
	 * rec_type is 1, 3 or 4 as set in getJson. rec_data is set only for 1.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONObject rec_data;
	}

	/**
	 * Starts a new thread for one request and returns at once. A second call made while one is
	 * running starts a second thread.
	 */
	public void load_data(int requestType) {
		final int int_requestType = requestType;
		myThread = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					Return_Type result = getJson(userid, int_requestType);

					// A worker interrupted by the dialog's cancel posts nothing, so the screen is
					// left as it is.
					if (!isInterrupted()) {
						if (result.rec_type == 1) {

							if (int_requestType == 1) {
								// getString throws if the reply has no bank_name key, and the
								// outer catch then posts 2.
								String temp = result.rec_data.getString("bank_name");
								Log.i("getTemp", temp);
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								msg.obj = temp;
								msg.sendToTarget();
							} else {

								String temp = result.rec_data.getString("Tag");
								if (temp != null) {
									// Tag "20010" posts 5; any other Tag is a failure and posts 2.
									if (temp.equals("20010")) {
										myHandler.sendEmptyMessage(5);
									} else {
										myHandler.sendEmptyMessage(2);
									}

								}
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
	 * Fills the three fields from the extras that account passes, but only when all three are
	 * present and none is the text "null". bankName keeps the extra's value either way, so a bind
	 * made without a new lookup sends it.
	 */
	public void initEditText() {
		Intent intent = getIntent();
		bankName = intent.getStringExtra("bank_name");
		bankCard = intent.getStringExtra("bank_card");
		String realname = intent.getStringExtra("true_name");
		if (bankName != null && bankCard != null && realname != null
				&& !(bankName.equals("null")) && !(bankCard.equals("null"))
				&& !(realname.equals("null"))) {

			bind_bank_name.setText(bankName);
			bind_bank_account.setText(bankCard);
			real_name.setText(realname);
			Toast.makeText(this, "您已经绑定了银行卡，重新输入可修改",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Built as a field initializer with no Looper argument, so it is tied to the main thread.
	 * handleMessage can therefore touch views, and the workers only post to it.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				// The text "null" means no bank matched the prefix. bankName then stays empty, as
				// the focus listener left it.
				if (!msg.obj.equals("null")) {
					bankName = (String) msg.obj;
					bind_bank_name.setText(bankName);
				} else {
					Toast.makeText(BindBankCard.this, "没有查询到相关银行，请重新输入！",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 2:
				// pd1 exists only once 绑定 was tapped; the lookup alone shows no dialog.
				if (pd1 != null)
					pd1.dismiss();
				Toast.makeText(BindBankCard.this, "读取数据错误！", Toast.LENGTH_LONG)
						.show();
				break;
			case 5:
				// finish() only schedules the close, so the toast after it still appears.
				pd1.dismiss();
				finish();
				Toast.makeText(BindBankCard.this, "绑定成功！", Toast.LENGTH_LONG)
						.show();
				break;
			}

			super.handleMessage(msg);
		}
	};
}
