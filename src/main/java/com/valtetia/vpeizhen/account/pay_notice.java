/*
 * Shows a confirmation screen after a payment or a recharge, choosing its layout from the
 * "inputType" intent extra. For an order ("1") it fills labels from intent extras, then load_data
 * runs getJson on a worker thread. Results go back through myHandler to the UI thread, where
 * set_data writes them. The worker and the UI thread share the notice and phone fields, and the
 * worker must write them before it sends message 1. Cancelling pd1 interrupts the worker, which
 * then posts nothing if it checks the flag in time.
 */
package com.valtetia.vpeizhen.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.MainTabActivity;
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

public class pay_notice extends Activity {

	private GlobalVar appState;
	private TextView lab_title;
	private TextView lab_serviceid;
	private TextView lab_state;
	private TextView lab_pay_money;
	private TextView lab_notice;
	private TextView lab_phone;
	
	/**
	 * Set by load_data and interrupted or cleared by pd1's cancel listener; the worker checks its
	 * own interrupt flag before posting results.
	 */
	private Thread myThread;
	
	private String inputType;
	private String BaseUrl;
	private String rec_id;			
	private String userid;
	private String serviceid;
	private String order_title;
	private String account_money;	
	private String pay_money;
	private String pay_type;	
	/**
	 * Written by the worker thread, then read by set_data on the UI thread only after message 1
	 * arrives.
	 */
	private String notice;
	private String phone;

	private ImageButton mImageButton;
	private TextView mTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_notice);

		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("订单完成");

		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		// Cancelling the dialog interrupts the worker, so its isInterrupted checks skip posting
		// results for a screen the user dismissed.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (myThread != null)
					myThread.interrupt();
				myThread = null;
			}
		});

		findViewById(R.id.b_finish).setVisibility(View.GONE);

		// Same view as mImageButton, and a view holds a single click listener, so this one
		// replaces the finish() listener: a tap returns to the main tab screen, and
		// FLAG_ACTIVITY_CLEAR_TOP clears the activities above it.
		ImageButton left = (ImageButton) findViewById(R.id.ib_top);
		left.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(pay_notice.this, MainTabActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		appState = ((GlobalVar) this.getApplicationContext());

		Button btn_finish = (Button) findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Result code 1 tells the calling activity the user confirmed and closed this
				// screen.
				pay_notice.this.setResult(1);
				pay_notice.this.finish();
			}
		});
		
		lab_title = (TextView)findViewById(R.id.lab_title);
		lab_serviceid = (TextView)findViewById(R.id.lab_serviceid);
		lab_state = (TextView)findViewById(R.id.lab_state);
		lab_pay_money = (TextView)findViewById(R.id.lab_pay_money);
		lab_notice = (TextView)findViewById(R.id.lab_notice);
		lab_phone = (TextView)findViewById(R.id.lab_phone);
		
		// initWidget calls equals on this value, so a missing extra throws.
		inputType = getIntent().getStringExtra("inputType");
		initWidget(inputType);
	}

	public void initWidget(String inputType) {

		// "1" means an order payment, whose notice and phone come from the server; any other value
		// shows a recharge summary built only from extras.
		if (inputType.equals("1")) {
			Intent intent = getIntent();
			rec_id = appState.trimStr(intent.getStringExtra("rec_id"));
			serviceid = appState.trimStr(intent.getStringExtra("serviceid"));
			order_title = appState.trimStr(intent.getStringExtra("order_title"));
			pay_money = appState.trimStr(intent.getStringExtra("pay_money"));
			pay_type = appState.trimStr(intent.getStringExtra("pay_type"));
			// Assigns the parameter, not the field, so it affects only the rest of this method.
			inputType = appState.trimStr(intent.getStringExtra("inputType"));

			lab_title.setText("套餐名称：" +  order_title);
			lab_serviceid.setText("订单编号：" +  serviceid);
			lab_state.setText("付款状态：" +  account_money);
			lab_pay_money.setText("付款金额：" +  pay_money + "元");
			
			load_data();
		}else {
			Intent intent = getIntent();
			lab_title.setText("充值用户：" +  appState.trimStr(intent.getStringExtra("userid")));
			lab_serviceid.setVisibility(View.GONE);
			lab_pay_money.setText("充值金额：" +  appState.trimStr(intent.getStringExtra("pay_money")));
			lab_notice.setText("充值成功！");
			pay_type = appState.trimStr(intent.getStringExtra("pay_type"));
			
			// Codes 5, 1, 2 and 3 each pick a payment-method label; any other code leaves
			// lab_state as laid out.
			if(pay_type.equals("5")){
				lab_state.setText("现场支付");
			}else if(pay_type.equals("1")){
				lab_state.setText("银行卡支付");
			}else if(pay_type.equals("2")){
				lab_state.setText("支付宝支付");
			}else if(pay_type.equals("3")){
				lab_state.setText("微信支付");
			}
		}
	}
	
	/**
	 * Builds a GET to the host's account.php with userid, type, cityid, timestamp da and para =
	 * MD5_url(userid, da), then classifies the outcome into a Return_Type code.
	 */
	public Return_Type getJson(String f_user) {
		GlobalVar appState = ((GlobalVar) this.getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getLoginUserId();
		String cityid = appState.getCityId();
		String type = "get_notice";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Appending "" makes a null user id the literal text "null" instead of failing.
		params.add(new BasicNameValuePair("userid", userid + ""));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("cityid", cityid));
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));

		Return_Type ret = new Return_Type();

		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "account.php?" + paramString;

			HttpGet httpRequest = new HttpGet(httpUrl);

			HttpClient httpclient = new DefaultHttpClient();
			// Connecting may take 15000 ms and each read 60000 ms before the call throws and
			// yields code 4.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Line breaks are dropped while the body is joined, which JSON parsing tolerates.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine())
					builder.append(s);
				Log.i("cat", ">>>>>>" + builder.toString());
				// A body equal to "40024" gives code 2. Any other body must parse as a JSON array,
				// or the exception becomes code 4.
				if (!builder.toString().equals("40024")) {
					JSONArray json = new JSONArray(builder.toString());
					ret.rec_type = 1;
					ret.rec_data = json;
				} else {
					ret.rec_type = 2;
					ret.rec_data = null;
				}
			} else {
				ret.rec_type = 3;
				ret.rec_data = null;
			}
		} catch (Exception e) {
			ret.rec_type = 4;
			ret.rec_data = null;
		}
		return ret;
	}
	
	/**
	 * rec_type 1 carries data; 2 is the "40024" reply, 3 a non-200 status, 4 any exception; only 1
	 * has non-null rec_data.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}
	
	public void load_data() {
		myThread = new Thread() {
			public void run() {
				// Gives the worker thread its own Looper.
				Looper.prepare();
				try {
					Return_Type result = getJson(userid);
					if (!this.isInterrupted()) {
						if (result.rec_type == 1) {
							// Each element overwrites notice and phone, so the last one wins. An
							// empty array leaves them unchanged, null on first load.
							for (int i = 0; i < result.rec_data.length(); i++) {
								JSONObject obj = result.rec_data.getJSONObject(i);
								notice = obj.getString("notice");
								phone = obj.getString("telephone");
							}
							if (!this.isInterrupted()) {
								myHandler.sendEmptyMessage(1);
							}
						} else {
							// Codes 2, 3 and 4 all end in the same error toast.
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

	private ProgressDialog pd1;
	/**
	 * Created during construction on the main thread, so it is bound to the main Looper and its
	 * messages run where views may be touched.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			switch (msg.what) {
			case 1:
				if (pd1 != null)
					pd1.dismiss();
				set_data();
				break;
			case 2:
				Toast.makeText(pay_notice.this, "读取数据错误！", Toast.LENGTH_LONG)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the UI thread after the worker has stored notice and phone, then repeats the
	 * payment-method mapping used by the recharge branch.
	 */
	private void set_data() {	
		lab_notice.setText(notice);
		lab_phone.setText("服务电话：" + phone);
		if(pay_type.equals("5")){
			lab_state.setText("现场支付");
		}else if(pay_type.equals("1")){
			lab_state.setText("银行卡支付");
		}else if(pay_type.equals("2")){
			lab_state.setText("支付宝支付");
		}else if(pay_type.equals("3")){
			lab_state.setText("微信支付");
		}
	}
}
