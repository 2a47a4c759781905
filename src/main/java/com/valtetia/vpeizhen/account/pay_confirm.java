/*
 * Shows an order passed in by intent (title, service id and amount) and fetches the account
 * balance in the background. After the fetch it enables the pay button. load_data runs getJson on
 * a worker thread, which stores username and account_money and posts message 1 to myHandler, or 2
 * on any failure. Message 1 shows the balance and makes btn_pay clickable. The pay button then
 * forwards the order fields and that balance to pay_select with inputType "1". Leaving through
 * back or the top button sets result code 3.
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

public class pay_confirm extends Activity{
	private TextView mTextView;
	private ImageButton mImageButton;
	
	private TextView lab_account;
	private Button btn_pay;
	private Thread myThread;
	
	private String BaseUrl;
	private String userid;
	private String username;
	/**
	 * Balance text taken from the response's "money" field. It stays null until the worker stores
	 * it.
	 */
	private String account_money;
	
	private String rec_id;
	private String pay_money;
	private String serviceid;
	private String order_title;
	private String from_form;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_confirm);

		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("我的帐户");
		//init ib
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routes through onBackPressed so the back arrow also sets result code 3.
				onBackPressed();
			}
		});
		
		lab_account = (TextView) findViewById(R.id.lab_account);
		Button finishButton = (Button) findViewById(R.id.b_finish);
		finishButton.setVisibility(View.GONE);
		
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		
		btn_pay = (Button)findViewById(R.id.btn_pay);
		btn_pay.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent i = new Intent(pay_confirm.this,pay_select.class);
				Bundle bundle = new Bundle();
				bundle.putString("order_title", order_title);
				bundle.putString("serviceid", serviceid);
				bundle.putString("pay_money", pay_money);
				bundle.putString("rec_id", rec_id);
				
				// Only reachable after message 1 has made the button clickable, so the fetched
				// balance is normally set here.
				bundle.putString("account_money", account_money);
				bundle.putString("inputType", "1");
				
				i.putExtras(bundle);
				startActivity(i);
				finish();
			}
		});
		// Must follow setOnClickListener, because setting a listener makes the view clickable
		// again.
		btn_pay.setClickable(false);
		
		
		Intent intent = getIntent();
		rec_id = appState.trimStr(intent.getStringExtra("rec_id"));
		serviceid = appState.trimStr(intent.getStringExtra("serviceid"));
		order_title = appState.trimStr(intent.getStringExtra("order_title"));
		pay_money = appState.trimStr(intent.getStringExtra("pay_money"));
		from_form = appState.trimStr(intent.getStringExtra("from_form"));
		
		TextView lab_title = (TextView) findViewById(R.id.lab_title);
		lab_title.setText("套餐名称："+order_title);
		TextView lab_serviceid = (TextView) findViewById(R.id.lab_serviceid);
		lab_serviceid.setText("订单编号："+serviceid);
		TextView lab_pay_money = (TextView) findViewById(R.id.lab_pay_money);
		lab_pay_money.setText("付款金额："+pay_money+"元");
		// The balance label stays empty until handler message 1 fills it.
		lab_account.setText("帐户余额："+"");
		
		
		load_data();
	}
	/**
	 * rec_type is 1 with the parsed array, 2 when the body is exactly "40024", 3 for a non-200
	 * status, and 4 for any exception, including a body that is not a JSON array.
	 */
	public class Return_Type {
		public JSONArray rec_data;
		public int rec_type;
	}
	public Return_Type getJson(String f_user){
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl = appState.getHost();
		userid=appState.getLoginUserId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("userid", userid+""));
		params.add(new BasicNameValuePair("type", "get_account_money"));
		
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		Return_Type ret = new Return_Type();
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl+"account.php?"+ paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
					builder.append(s);
				}
				
				Log.i("cat",">>>>>>"+builder.toString());
				// The whole body is compared as a string before JSON parsing is attempted.
				// load_data treats type 2 like any other failure.
				if(builder.toString().equals("40024")){
					ret.rec_type = 2;
					ret.rec_data = null;
					return ret;
				}else{
					JSONArray json = new JSONArray(builder.toString());
					ret.rec_type = 1;
					ret.rec_data = json;
					return ret;
				}
			}else{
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
	 * Created on the UI thread in field initialisation, so both cases update views safely. Fields
	 * written by the worker are read here only after its message arrives.
	 */
	private Handler myHandler = new Handler() {  
		public void handleMessage(Message msg) {   
			switch (msg.what) {   
			case 1:
		    	   lab_account.setText("帐户余额："+account_money+" 元");
		    	   btn_pay.setClickable(true);
		    	   break;
			case 2:
		    	   Toast.makeText(pay_confirm.this, "读取数据错误！", Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);       
		}   
    };   
	
    public void load_data(){
    	myThread=new Thread(){
	    	 public void run(){
	    		if (Looper.myLooper() == null){Looper.prepare();}
		    	Return_Type result;
		    	try {
		    	result = getJson(userid);
		    	
		    	if(!isInterrupted()){
		    	if(result.rec_type == 1){
		    		// Each element overwrites the two fields, so the last element wins. For
		    		// example, with two objects the second one's money is shown. An empty array
		    		// leaves the fields unchanged but still posts 1.
		    		for (int i=0;i<result.rec_data.length();i++){
						JSONObject obj = result.rec_data.getJSONObject(i); 
						
						username = obj.getString("username");
		    			account_money = obj.getString("money");
	    			}
		    		if(!isInterrupted()){
			    		myHandler.sendEmptyMessage(1);
		    		}
		    		return;
				}else{
					// Types 2, 3 and 4 all show the same error toast, and the pay button stays
					// disabled.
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
	@Override
    public void onBackPressed() {
    	// Set before finishing: a result set after finish() is not delivered.
    	setResult(3);
    	super.onBackPressed();
    	finish();
	}
}
