/*
 * Collects an amount for either a top-up or a withdrawal, chosen by the "inputType" intent extra
 * ("in" means top-up, anything else withdrawal). A top-up forwards the typed amount to pay_select
 * with inputType "2" and closes this screen. A withdrawal is checked against the "account_money"
 * extra, then shows pd1 and calls load_data. load_data runs getJson on myThread and reports back
 * to myHandler as message codes, and the handler dismisses pd1 and may finish the screen. pd1 must
 * therefore exist before load_data starts, since handler cases 2 and 5 dismiss it.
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

public class account_input extends Activity{
	/**
	 * Created anew for each withdrawal submit, just before load_data, and dismissed only by
	 * handler messages 2 and 5 or by the user cancelling.
	 */
	private ProgressDialog pd1; 
	
	private TextView mTextView;
	private ImageButton mImageButton;
	private EditText edt_input;
	private TextView lab_account;
	/**
	 * Set by load_data. The cancel listener on pd1 interrupts it, and the worker reads that flag
	 * to skip posting results.
	 */
	private Thread myThread;
	
	
	private String BaseUrl;
	private String userid;
	private String username;
	private String inputType;
	private double account_money;
	private double input_money;

	private GlobalVar appState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_input);
		// The cast requires the application class to be GlobalVar, which supplies the host, the
		// login user id and the request signing values.
		appState = ((GlobalVar)getApplicationContext());
		
		Intent intent = getIntent();
		inputType = intent.getStringExtra("inputType");
		inputType = appState.trimStr(inputType);

		mTextView = (TextView) findViewById(R.id.tvTop);
		
		edt_input = (EditText) findViewById(R.id.edt_input);
		lab_account = (TextView) findViewById(R.id.lab_account);
		Button finishButton = (Button) findViewById(R.id.b_finish);
		
		// Must follow the lookups of mTextView and edt_input, because initWidgetText writes to
		// both.
		initWidgetText(inputType);
		//init ib
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		finishButton.setVisibility(View.GONE);
		
		BaseUrl = appState.getHost();
		userid=appState.getLoginUserId();
		
		//init btn
		Button btn_next = (Button)findViewById(R.id.btn_next);
		btn_next.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Blank text is rejected first. Only the exact text "0" is rejected next, so
				// "0.00" passes on to the later steps.
				if(!edt_input.getText().toString().trim().equals("")){
					//金额不能为0
					if(edt_input.getText().toString().trim().equals("0")){
						Toast.makeText(account_input.this, "亲！别闹，么么哒", Toast.LENGTH_LONG).show();
					}else{
						// The top-up path does not parse the amount. The trimmed text itself goes
						// to pay_select as pay_money.
						if(inputType.equals("in")){
							Intent i = new Intent(account_input.this,pay_select.class);
							Bundle bundle = new Bundle();
							bundle.putString("inputType", "2");
							bundle.putString("pay_money", edt_input.getText().toString().trim());
							i.putExtras(bundle);
							startActivity(i);
							finish();
						}else{
							// The balance comes as text from the launching intent and is parsed on
							// every click.
							account_money = Double.parseDouble(intent.getStringExtra("account_money")); 	 
							try {
								// Text that is not a number shows the prompt and returns before
								// any dialog is created.
								input_money = Double.parseDouble(edt_input.getText().toString().trim());
							} catch (NumberFormatException e) {
								Toast.makeText(account_input.this, "请输入金额！", Toast.LENGTH_LONG).show();
								return;
							}
														
							// An amount equal to the balance is allowed. For example, with a
							// balance of 50, an input of 50 proceeds and 50.01 is refused.
							if(input_money > account_money){
								Toast.makeText(account_input.this, "您输入的提现金额大于帐户余额，请重新输入！", Toast.LENGTH_LONG).show();
							}else{
								//调接口
								pd1=new ProgressDialog(account_input.this);
								pd1.setCancelable(true);
								pd1.setMessage("提交申请中,请稍候......");
								pd1.setCanceledOnTouchOutside(false);
								// Cancelling interrupts the worker. The worker checks
								// isInterrupted only after getJson returns, so a cancelled request
								// still runs but posts nothing.
								pd1.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										myThread.interrupt();
									}
								});
								pd1.show();
								// Called after pd1.show() so the dialog exists before the worker
								// can post a message that dismisses it.
								load_data();
							}
						}
					}
				}else{
					
					Toast.makeText(account_input.this, "请输入金额！", Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}
	/**
	 * 根据充值或提现设置标题和输入提示
	 */
	public void initWidgetText(String inputType){
		if(inputType.equals("in")){
			mTextView.setText("充值金额");
			edt_input.setHint("请输入充值金额");
			
		}else{
			mTextView.setText("提现金额");
			edt_input.setHint("请输入提现金额");
		}
	}
	
	/**
	 * rec_type is 1 when a 200 body parsed as a JSON object, 3 for any other status, and 4 for any
	 * exception, including a parse failure. rec_data is non-null only for 1.
	 */
	public class Return_Type {
		public JSONObject rec_data;
		public int rec_type;
	}
	/**
	 * Runs on the worker thread and rereads the host and the user id. Parameters depend on
	 * inputType. If it is neither "in" nor "out", only para and da are sent. para is derived from
	 * the user id and the da time string.
	 */
	public Return_Type getJson(String f_user){
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl = appState.getHost();
		userid=appState.getLoginUserId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		if(inputType.equals("in")){
			params.add(new BasicNameValuePair("userid", userid+""));
			params.add(new BasicNameValuePair("type", "get_account_money"));
		}else if(inputType.equals("out")){
			params.add(new BasicNameValuePair("userid", userid+""));
			params.add(new BasicNameValuePair("type", "account_will_draw"));
			// Sends the trimmed field text, not the parsed input_money.
			params.add(new BasicNameValuePair("pay_money", edt_input.getText().toString().trim()));
		}
		
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		
		
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		Return_Type ret = new Return_Type();
		
		try {
			// Pairs are URL-encoded as UTF-8, joined with '&', and appended to the host plus
			// "account.php?".
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl+"account.php?"+ paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			
			// Waits up to 15 seconds to connect and 60 seconds for data. A timeout throws and
			// gives rec_type 4.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				// readLine drops line breaks, so a multi-line body is joined with no separators
				// before parsing.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
					builder.append(s);
				}
				
				Log.i("cat",">>>>>>"+builder.toString());
				
				JSONObject jsonObject = new JSONObject(builder.toString());
				ret.rec_type = 1;
				ret.rec_data = jsonObject;
				return ret;
			}else{
				ret.rec_type = 3;
				ret.rec_data = null;
			}
		}catch (Exception e) {
			ret.rec_type = 4;
			ret.rec_data = null;
		}
		return ret;
    }
	
	
	/**
	 * Built on the main thread, so messages run on the UI thread. 1 does nothing, 2 closes the dialog
	 * and shows an error toast, and 5 closes the dialog and the screen.
	 */
	private Handler myHandler = new Handler() {  
		public void handleMessage(Message msg) {   
			switch (msg.what) {   
			case 1:
				break;
			case 2:
		    	   pd1.dismiss();
		    	   Toast.makeText(account_input.this, "读取数据错误！", Toast.LENGTH_LONG).show();
		    	   break;
			case 5:
				pd1.dismiss();
				finish();
				Toast.makeText(account_input.this, "的提现申请已提交成功！请等待处理结果", Toast.LENGTH_LONG).show();
		    	break;
			}
			super.handleMessage(msg);       
		}   
    };   
	
    /**
     * Starts a new worker on each call. The worker turns getJson's result into handler messages.
     */
    public void load_data(){
    	myThread=new Thread(){
	    	 public void run(){
	    		// Gives the worker a Looper if it has none. loop() is never called.
	    		if (Looper.myLooper() == null){Looper.prepare();}
		    	Return_Type result;
		    	try {
			    	result = getJson(userid);
			    	
			    	// A cancelled dialog has already interrupted the thread, so nothing is posted
			    	// and pd1 stays dismissed.
			    	if(!isInterrupted()){
			    	if(result.rec_type == 1){
			    		if(inputType.equals("out")){
							// A missing Tag throws and is reported as message 2. Only "20010"
							// posts success 5; other values are a failure and post 2.
							String temp = result.rec_data.getString("Tag");
							if( temp != null ){
								if(temp.equals("20010")){
									myHandler.sendEmptyMessage(5);
								}else{
									myHandler.sendEmptyMessage(2);
								}
							}
						}
			    		// Message 1 also follows a 5 or a 2 in withdrawal mode. The handler
			    		// ignores it.
			    		if(!isInterrupted()){
			    			myHandler.sendEmptyMessage(1);
			    		}
			    		
			    	}else{
			    		// rec_type 3 or 4 ends here as the error toast.
			    		myHandler.sendEmptyMessage(2);
			    	}
			    	}
				} catch (Exception e) {
					// Covers JSON errors, such as a missing Tag, as well as any other failure
					// inside run.
					myHandler.sendEmptyMessage(2);
				}
	    	 }
    	 };
		myThread.start();
    }
    
}
