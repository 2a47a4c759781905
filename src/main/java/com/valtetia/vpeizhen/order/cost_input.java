/*
 * A form screen for booking a hospital visit: the user picks hospital, department, optional doctor
 * and date, fills in patient contact details and address, then submits the booking to the server.
 * onCreate reads the package price and any existing booking values from the launching Intent,
 * wires each picker box to a child activity started for result, and works out the payable amount
 * from money and discount. onActivityResult copies each picked value into both the matching field
 * and its edit box. Saving runs check_input on the UI thread, then update_cost_info on a
 * background thread, which reports an outcome code to myHandler; a successful new booking then
 * offers to go straight to payment.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.account.pay_confirm;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.hospital.depart_list;
import com.valtetia.vpeizhen.hospital.doctor_list;
import com.valtetia.vpeizhen.hospital.hospital_list;
import com.valtetia.vpeizhen.member.user_member_list;
import com.valtetia.vpeizhen.navi.point_select;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class cost_input extends Activity {
	/**
	 * Server host read in onCreate; update_cost_info only checks that it is non-empty and builds
	 * the request URL from a fresh getHost() call.
	 */
	private String BaseUrl;
	private EditText  edt_address_desc, edt_memo;
	private EditText edt_hos, edt_depart,edt_doctor,edt_date;
	private EditText edt_address,edt_name,edt_card_no,edt_phone;
	/**
	 * hos_name starts as "" and is replaced in onCreate and again by check_input; the department
	 * and doctor pickers test it for emptiness so that a hospital must be chosen first.
	 */
	private String hos_id,hos_name="",dep_id,dep_name,doctor_id,doctor_name,start_time,city_id="",city_name="";
	private String c_name,phone,card_no,address,address_desc,memo;
	/**
	 * real_pay starts as money and is replaced by the discounted whole-number amount; it is the
	 * value sent as "money" and passed on to the payment screen.
	 */
	private String money,unit,title,lng,lat,discount,real_pay;
	String uno="";
	ProgressDialog pd = null;
	private TextView lab_title,lab_price,lab_money,lab_reg,lab_city;
	private InputMethodManager manager;
	/**
	 * edit_flag "0" submits a new record; any other value updates the record named by rec_id.
	 */
	private String type_id,need_doctor,need_reg,edit_flag,rec_id,serviceid;
	/**
	 * reg_flag holds the yes/no text shown for need_reg and is also sent to the server as hos_reg.
	 */
	private String reg="",reg_flag="";
	private Thread myThread;
	private String username,tele,sex;
	/**
	 * Progress dialog shown while saving; it is created near the end of onCreate, which still
	 * comes before any click can reach the save listener that uses it.
	 */
	private ProgressDialog pd1;
	private String userid;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * which fields a returned Intent fills.
	 */
	private final static int select_hos=1;
	private final static int select_dep=2;
	private final static int select_date=3;
	private final static int select_doctor=4;
	private final static int select_member=5;
	private final static int select_address=6;

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker leaves every field as it was, and skipping it avoids
		// reading extras from a result that may carry no data.
		if (resultCode!=RESULT_OK){
			return;
		}
		
		switch(requestCode)
		{			
		case select_hos:
			hos_id=data.getStringExtra("hos_id");
			hos_name=data.getStringExtra("hos_name");
			edt_hos.setText(hos_name);
			break;
		case select_dep:
			dep_id=data.getStringExtra("dep_id");
			dep_name=data.getStringExtra("dep_name");
			edt_depart.setText(dep_name);
			break;
		case select_date :
			start_time=data.getStringExtra("start_date");
			edt_date.setText(start_time);
			break;
		case select_doctor :
			doctor_id=data.getStringExtra("doctor_id");
			doctor_name=data.getStringExtra("doctor_name");
			edt_doctor.setText(doctor_name);
			break;
		// The member picker fills all patient details at once, including the coordinates later
		// sent as lat and lng.
		case select_member :
			c_name=data.getStringExtra("c_name");
			phone=data.getStringExtra("phone");
			card_no=data.getStringExtra("card_no");
			address=data.getStringExtra("address");
			address_desc=data.getStringExtra("address_desc");
			lat=data.getStringExtra("lat");
			lng=data.getStringExtra("lng");
			edt_name.setText(c_name);
			edt_phone.setText(phone);
			edt_card_no.setText(card_no);
			edt_address.setText(address);
			edt_address_desc.setText(address_desc);
			break;
		// The address picker replaces only the address text and its coordinates; the address
		// description box keeps what the user typed.
		case select_address:
			address=data.getStringExtra("address");
			lat=data.getStringExtra("lat");
			lng=data.getStringExtra("lng");
			edt_address.setText(address);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GlobalVar is this app's Application object; the cast only works if the manifest declares
		// it as the application class.
		GlobalVar appState = (GlobalVar) getApplicationContext();
		BaseUrl = appState.getHost();
		city_id=appState.getCityId();
		city_name=appState.getCityName();
		// Android requires requestWindowFeature before setContentView, otherwise it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cost_input);
		ImageButton btnBack=(ImageButton)findViewById(R.id.ib_top);//加载资源文件中对一个的ID	
	    btnBack.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
		});
	TextView txtTitle=(TextView)findViewById(R.id.tvTop);
	txtTitle.setText("陪诊登记");
	
	// Gives the doctor fields and coordinates string defaults; lat and lng stay "" until the
	// member or address picker returns values.
	this.doctor_name="";this.doctor_id="";lat="";lng="";
		Intent intent = this.getIntent();   
		// Every extra goes through trimStr; when editing an existing booking these values prefill
		// the form through set_value.
		rec_id = appState.trimStr(intent.getStringExtra("rec_id"));
		hos_id = appState.trimStr(intent.getStringExtra("hos_id"));
		hos_name = appState.trimStr(intent.getStringExtra("hos_name"));
		dep_id = appState.trimStr(intent.getStringExtra("dep_id"));
		dep_name = appState.trimStr(intent.getStringExtra("dep_name"));
		doctor_id = appState.trimStr(intent.getStringExtra("doctor_id"));
		doctor_name = appState.trimStr(intent.getStringExtra("doctor_name"));
		start_time = appState.trimStr(intent.getStringExtra("start_time"));
		c_name = appState.trimStr(intent.getStringExtra("c_name"));
		phone = appState.trimStr(intent.getStringExtra("phone"));
		card_no = appState.trimStr(intent.getStringExtra("card_no"));
		address = appState.trimStr(intent.getStringExtra("address"));
		address_desc = appState.trimStr(intent.getStringExtra("address_desc"));
		memo = appState.trimStr(intent.getStringExtra("memo"));
		type_id = appState.trimStr(intent.getStringExtra("type_id"));
		need_doctor = appState.trimStr(intent.getStringExtra("need_doctor"));
		need_reg = appState.trimStr(intent.getStringExtra("need_reg"));
		edit_flag = appState.trimStr(intent.getStringExtra("edit_flag"));
		money = appState.trimStr(intent.getStringExtra("money"));
		title = appState.trimStr(intent.getStringExtra("title"));
		unit = appState.trimStr(intent.getStringExtra("unit"));
		discount = appState.trimStr(intent.getStringExtra("discount"));

		
		lab_city=(TextView)findViewById(R.id.txt_city);
		lab_city.setText(city_name);
		lab_reg=(TextView)findViewById(R.id.txt_reg);
		// need_reg "1" shows yes; any other value, including empty, shows no.
		if (need_reg.equals("1")) reg_flag="是";
		else  reg_flag="否";
		lab_reg.setText(reg_flag);
		edt_hos = (EditText) findViewById(R.id.edt_hos);
		// TYPE_NULL keeps the soft keyboard from opening, so a tap opens the picker instead of
		// allowing free typing.
		edt_hos.setInputType(InputType.TYPE_NULL);
		edt_hos.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent i = new Intent(cost_input.this, hospital_list.class);		
				Bundle bundle = new Bundle();
				bundle.putString("city_id", city_id);	
				bundle.putString("main_select_type", "0");
				i.putExtras(bundle);				
				startActivityForResult(i, select_hos);
			}
		});
		edt_depart = (EditText) findViewById(R.id.edt_depart);
		edt_depart.setInputType(InputType.TYPE_NULL);
		edt_depart.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {	
				if (!hos_name.isEmpty()){
					Intent i = new Intent(cost_input.this, depart_list.class);		
					Bundle bundle = new Bundle();
					bundle.putString("hos_id", hos_id);	
					bundle.putString("main_select_type", "0");
					i.putExtras(bundle);
					startActivityForResult(i, select_dep);
				}
				else {
					Toast.makeText(getApplicationContext(), "请先选择医院！", Toast.LENGTH_SHORT).show();	
				}
			}
		});
		edt_doctor = (EditText) findViewById(R.id.edt_doctor);
		edt_doctor.setInputType(InputType.TYPE_NULL);
		edt_doctor.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {				
				// Only the hospital is checked here; dep_id is passed as it stands, even if no
				// department has been picked yet.
				if (!hos_name.isEmpty()){
					Intent i = new Intent(cost_input.this, doctor_list.class);		
					Bundle bundle = new Bundle();
					bundle.putString("hos_id", hos_id);	
					bundle.putString("dep_id", dep_id);
					bundle.putString("main_select_type", "0");
					i.putExtras(bundle);				
					startActivityForResult(i, select_doctor);
				}
				else {
					Toast.makeText(getApplicationContext(), "请先选择医院和科室！", Toast.LENGTH_SHORT).show();	
				}
			}
		});
		
		edt_date = (EditText) findViewById(R.id.edt_date);			
		// Unlike the other picker boxes, the date box keeps its input type; the click opens the
		// date dialog from select_date.
		edt_date.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				select_date();
			}
		});
		LinearLayout line_doctor=(LinearLayout) findViewById(R.id.line_doctor);
		// need_doctor only controls whether the doctor row is visible; doctor_id is still sent on
		// save either way.
		if (need_doctor.equals("1")) line_doctor.setVisibility(View.VISIBLE);
		else line_doctor.setVisibility(View.GONE);

		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_card_no = (EditText) findViewById(R.id.edt_card_no);
		edt_address = (EditText) findViewById(R.id.edt_address);
		edt_address.setInputType(InputType.TYPE_NULL);
		edt_address.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {	
				Intent i = new Intent(cost_input.this, point_select.class);				
				Bundle bundle = new Bundle();
				i.putExtras(bundle);
				startActivityForResult(i, select_address);							
			}
		});

		lab_title=(TextView)findViewById(R.id.lab_title);
		lab_title.setText("套餐："+title);
		lab_price=(TextView)findViewById(R.id.lab_price);
		lab_price.setText(money+" 元/"+unit);
		lab_money=(TextView)findViewById(R.id.lab_money);
		real_pay=money;
		// In edit mode the stored money is shown unchanged. Otherwise a discount other than "1" is
		// applied, e.g. discount "0.7" and money "200" give tt = 140.0, so real_pay becomes "140".
		// If either value fails to parse, the exception is swallowed, real_pay stays equal to
		// money, and this code sets no text on lab_money.
		if (edit_flag.equals("1")){
			lab_money.setText("实际支付："+real_pay+"元");
		}else{
			if (!discount.equals("1")){
				try{
					// The factor is turned into tenths for display, e.g. 0.85 * 100 rounds to 85,
					// then 85 / 10.0 gives 8.5.
					Double dis_temp=Math.round(Double.valueOf(discount)*100)/10.0; // 0.7 shows 7.0
					String dis_temp1=Double.toString(dis_temp);
					String temp="折扣："+dis_temp1+"折优惠";
		        	double tt=Double.valueOf(discount)*Double.valueOf(money);
		  
		        	// Pattern "0" has no fraction digits and no grouping, so parseInt can read the
		        	// result; DecimalFormat rounds half-even by default, so 140.5 gives "140" and
		        	// 141.5 gives "142".
		        	DecimalFormat df = new DecimalFormat("0");
		        	dis_temp1=df.format(tt);
		        	
		        	int ii=Integer.parseInt(dis_temp1);
		        	real_pay=Integer.toString(ii);
		        	lab_money.setText(temp+"  实际支付："+real_pay+"元");
					
				}catch(Exception e1){
					
				}
				
			}else{
				lab_money.setText("实际支付："+real_pay+"元");
			}			
		}
		
		edt_address_desc = (EditText) findViewById(R.id.edt_address_desc);
		edt_memo = (EditText) findViewById(R.id.edt_memo);
		
  	  	 Button btn_select = (Button)this.findViewById(R.id.btn_select);
  	  	 btn_select.setOnClickListener(new OnClickListener() {				
  			public void onClick(View v) {
				Intent i = new Intent(cost_input.this, user_member_list.class);		
				Bundle b = new Bundle();
				b.putString("select_member", "1");
				i.putExtras(b);
				startActivityForResult(i, select_member);		
  			}});

		
		// Used by onTouchEvent to hide the keyboard.
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		       
		Button btn_finish = (Button) findViewById(R.id.b_finish);
		btn_finish.setText("保存");
		

		btn_finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				// check_input has already shown a toast naming the first missing field; this
				// second, general toast follows it.
				if (!check_input()){
					Toast.makeText(cost_input.this, "请填写完整 陪诊信息！", Toast.LENGTH_LONG).show();
				}						
				else {
					pd1.setMessage("正在保存数据,请稍候......");
					pd1.show();	
					// The request runs on its own thread, so this returns at once with the
					// progress dialog still showing until myHandler dismisses it.
					update_cost_info();	
				}
			}
		});

		   pd1 = new ProgressDialog(this);
		   pd1.setCancelable(true);
		   // Back can cancel the dialog, but a tap outside it cannot.
		   pd1.setCanceledOnTouchOutside(false);
		   pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {			
		    public void onCancel(DialogInterface arg0) {
		     if(myThread!=null){
		     myThread.interrupt();//停止线程
		     }  
		     myThread=null;
		 }
		});
		// Runs after every view has been found, because it writes into all the edit boxes.
		set_value();
	}  
	
	 /**
	  * Checks, in order, hospital, department, date, patient name and phone, and stops at the
	  * first empty one with its own toast. Text from the boxes is copied back into the fields that
	  * update_cost_info sends. The date is tested through start_time rather than the box, because
	  * the box also shows the weekday. Card number, address, address description and memo may be
	  * empty.
	  */
	 private  boolean check_input() {
		 boolean flag=false;
		 hos_name = edt_hos.getText().toString();
		 if (hos_name.equals("")) Toast.makeText(cost_input.this, "请选择医院！", Toast.LENGTH_LONG).show();	
		 else {
			 dep_name=edt_depart.getText().toString();
			 if (dep_name.equals("")) Toast.makeText(cost_input.this, "请选择科室！", Toast.LENGTH_LONG).show();	
			 else {
				 if (start_time.equals(""))  Toast.makeText(cost_input.this, "请选择看病时间！", Toast.LENGTH_LONG).show();	
				 else {
					 c_name = edt_name.getText().toString();
					 if (c_name.equals("")) Toast.makeText(cost_input.this, "请填写看病人姓名！", Toast.LENGTH_LONG).show();	
					 else {
						 phone = edt_phone.getText().toString(); 
						 if (phone.equals("")) Toast.makeText(cost_input.this, "请填写联系电话 ！", Toast.LENGTH_LONG).show();	
						 else {
							 card_no = edt_card_no.getText().toString(); 
							 address = edt_address.getText().toString(); 
							 address_desc = edt_address_desc.getText().toString();
							 memo = edt_memo.getText().toString(); 
								flag=true;
						}
					}
				 }								
			}			
		}		 

		 return flag;
	 }
	 
	 /**
	  * Builds a GET request on a new thread and reports through myHandler: 0 on success, 1 when
	  * the server answers with any other Tag, 2 when there is no login user or the request fails
	  * in any way. It reads fields set by check_input and onActivityResult on the UI thread, so it
	  * expects check_input to have run first.
	  */
	 public void update_cost_info (){  
			new Thread() {		
				public void run() {	
					Looper.prepare();
					GlobalVar appState = (GlobalVar) getApplicationContext();
					userid = appState.getLoginUserId();
					String url = appState.getHost();
					// A null login id or an empty host ends the attempt with the network error
					// message.
					if (userid==null || BaseUrl.equals("")){
						myHandler.sendEmptyMessage(2);
					}
					else{
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("userid", userid+""));
						params.add(new BasicNameValuePair("type_id", type_id));
						params.add(new BasicNameValuePair("city_id", city_id));
						params.add(new BasicNameValuePair("hos_reg", reg_flag));

						params.add(new BasicNameValuePair("hos_id", hos_id));
						params.add(new BasicNameValuePair("hos_name", hos_name));
						params.add(new BasicNameValuePair("dep_id", dep_id));
						params.add(new BasicNameValuePair("start_time", start_time));
						params.add(new BasicNameValuePair("doctor_id", doctor_id));
						params.add(new BasicNameValuePair("c_name", c_name));
						params.add(new BasicNameValuePair("phone", phone));
						params.add(new BasicNameValuePair("card_num", card_no));
						params.add(new BasicNameValuePair("address", address));
						params.add(new BasicNameValuePair("address_desc", address_desc));
						params.add(new BasicNameValuePair("memo",memo));
						
						params.add(new BasicNameValuePair("money", real_pay));
						params.add(new BasicNameValuePair("unit", unit));
						params.add(new BasicNameValuePair("lat", lat));
						params.add(new BasicNameValuePair("lng", lng));
						// A new booking sends type "issue"; an edit sends "update_rec" along with
						// the record id.
						if (edit_flag.equals("0"))
							params.add(new BasicNameValuePair("type", "issue"));
						else{
							params.add(new BasicNameValuePair("type", "update_rec"));
							params.add(new BasicNameValuePair("rec_id", rec_id));	
						}
						// para is computed by MD5_url from the user id and the timestamp da, and
						// both are sent together.
						String da=GlobalVar.get_date_time();
						String para = GlobalVar.MD5_url(userid,da);
						params.add(new BasicNameValuePair("para", para));
						params.add(new BasicNameValuePair("da", da));
						try {
							// URLEncodedUtils encodes every name and value as UTF-8, and the
							// result is appended as the query string of cost_issue.php.
							String paramString = URLEncodedUtils.format(params, "utf-8");
							url += "cost_issue.php?" + paramString;
							HttpGet httpRequest = new HttpGet(url);
							HttpClient httpclient = new DefaultHttpClient();
			   				// Times are in milliseconds: 15 seconds to connect and 60 seconds to
			   				// wait for data.
			   				httpclient.getParams().setParameter("http.connection.timeout", 15000);
							httpclient.getParams().setParameter("http.socket.timeout", 60000);							
							HttpResponse httpResponse = httpclient.execute(httpRequest);
							StringBuilder builder = new StringBuilder();
				   		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
						    // Lines are joined with no separator, which leaves a JSON body
						    // readable.
						    for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
						    	builder.append(s);
						     } 
						    Log.i("cat", ">>>>>>" + builder.toString());	
							JSONObject jsonObject = new JSONObject(builder.toString());	
							String reValue = jsonObject.getString("Tag");
							// Only Tag "20010" counts as success. New bookings also take serviceid
							// and rec_id from the reply, which call_pay_confirm later passes to
							// the payment screen.
							if (reValue.equals("20010")){
								if (edit_flag.equals("0")){
									serviceid=jsonObject.getString("serviceid");
									rec_id=jsonObject.getString("rec_id");
								}
								myHandler.sendEmptyMessage(0);
							}																																
							else myHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
							myHandler.sendEmptyMessage(2);
						}
					}
				}			
			}.start();		
		}  		

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        // Only touches that no view consumed reach the activity, so a tap on empty space hides
	        // the soft keyboard.
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
	                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	            }      
	        }
	        return super.onTouchEvent(event);
	    }

	    /**
	     * Created while the activity is being built on the main thread, so handleMessage runs on
	     * the UI thread even when a background thread sends the message.
	     */
	    Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
	         switch (msg.what) {
	         case 0:
		    		if (pd1!=null){
			    		pd1.dismiss();
			    	}	        	            			     
		            // For new bookings the payment question is skipped if the activity is
		            // finishing, because a dialog cannot be shown on a closing screen.
		            if (edit_flag.equals("0")){
			            Toast.makeText(getApplicationContext(), "陪诊预约成功！", Toast.LENGTH_SHORT).show();
			            // The screen may have been left while the request ran.
			            if (!isFinishing()) ask_will_pay();
					}
					else {
			            Toast.makeText(getApplicationContext(), "陪诊单修改成功！", Toast.LENGTH_SHORT).show();
			            finish();
					}				
					break;
	         case 1:
		    		if (pd1!=null){
			    		pd1.dismiss();
			    	}	        		            			        				     
		            Toast.makeText(getApplicationContext(), "陪诊预约失败，请检查网络设置！!", Toast.LENGTH_SHORT).show();
	        	break;
	         case 2:
		    		if (pd1!=null){
			    		pd1.dismiss();
			    	}	        		            	
		            Toast.makeText(cost_input.this, "网络连接错误！", Toast.LENGTH_LONG).show();								
	        	break;
	         case 3:
		    		if (pd1!=null){
			    		pd1.dismiss();
			    	}	        		            	
		            Toast.makeText(cost_input.this, "请输入完整信息！", Toast.LENGTH_LONG).show();								
	        	break;
	         
	        }
	        super.handleMessage(msg);
	     }
	    }; 	
			

		@Override
		protected void onDestroy() {
			super.onDestroy();
		}	
		
		/**
		 * Shows a date dialog that starts on the day after today. The month from DatePicker is
		 * zero-based, so it is incremented and both month and day are padded to two digits; month
		 * index 2 and day 5 give "-03-05".
		 */
		private void select_date(){
			Builder builder = new  AlertDialog.Builder(cost_input.this);
			View view = View.inflate(cost_input.this, R.layout.date_time_dialog, null);
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
					
			builder.setView(view);
			Calendar cal = Calendar.getInstance();	
			cal.setTimeInMillis(System.currentTimeMillis());	
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)+1, null);
			int inType = edt_date.getInputType();
			edt_date.setInputType(InputType.TYPE_NULL);
			edt_date.setInputType(inType);
			// Moves the cursor to the end of the existing text.
			edt_date.setSelection(edt_date.getText().length());
			builder.setTitle("选取就医时间");	
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					 StringBuffer sb = new StringBuffer();
					 String month;
					 if ((datePicker.getMonth() + 1)<10)
						 month="0"+String.valueOf(datePicker.getMonth() + 1);
					 else month=String.valueOf(datePicker.getMonth() + 1);
					 String da;
					 if (datePicker.getDayOfMonth()<10)
						 da="0"+String.valueOf(datePicker.getDayOfMonth());
					 else da=String.valueOf(datePicker.getDayOfMonth());
					String s_date = sb.append(String.valueOf(datePicker.getYear())).append("-").append(month) .append("-").append(da).append("").toString();
				    GlobalVar appState = (GlobalVar) getApplicationContext();
					String str = appState.getWeek(s_date); 
					str = s_date+"  "+str;	
					Log.i("start_time", s_date);									
					// A date before the current moment is rejected, and start_time and the box
					// keep their old values.
					if (date_time_over(s_date)){
						Toast.makeText(cost_input.this, "请提前一天预约", 2).show();
					}
					else{
						// start_time keeps the plain yyyy-MM-dd form for sending, while the box
						// shows the date followed by its weekday.
						start_time = s_date;
						edt_date.setText(str);
						dialog.cancel();
					}
				}
			}).setNegativeButton("取消", null).create().show();
		}
		
		/**
		 * Copies the field values taken from the Intent into the boxes; the date box gets
		 * start_time plus the weekday from getWeek.
		 */
		private void set_value(){
			edt_hos.setText(hos_name);
			edt_depart.setText(dep_name);
			if (need_doctor.equals("1")) edt_doctor.setText(doctor_name);
			GlobalVar appState = (GlobalVar) getApplicationContext();
			String str = appState.getWeek(start_time); 
			edt_date.setText(start_time+"  "+str);
			
			edt_hos.setText(hos_name);
			edt_depart.setText(dep_name);
			edt_doctor.setText(doctor_name);
			edt_name.setText(c_name);
			edt_phone.setText(phone);
			edt_card_no.setText(card_no);
			edt_address.setText(address);
			edt_address_desc.setText(address_desc);
			edt_memo.setText(memo);

		}
		
		/**
		 * The dialog cannot be dismissed with Back, so the user must choose; both answers close
		 * this screen.
		 */
		private void ask_will_pay(){
			  new AlertDialog.Builder(this).setTitle("询问").setMessage("赔护预约成功！是否马上前往支付？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						call_pay_confirm();
						finish();
					}
				})
		        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		             dialog.cancel(); 
					finish();
		            } })
		            .setCancelable(false)
					.show();			
		}

		/**
		 * Opens the payment screen with the title, the serviceid and rec_id from the server reply,
		 * and the amount in real_pay.
		 */
		private void call_pay_confirm(){
					Intent i = new Intent(cost_input.this, pay_confirm.class);		
					Bundle bundle = new Bundle();
					bundle.putString("order_title", title);
					bundle.putString("serviceid", serviceid);
					Log.i("titile", title+" "+serviceid);
					bundle.putString("pay_money", real_pay);
					bundle.putString("rec_id", rec_id);
					bundle.putString("from_form", "from_form");
					i.putExtras(bundle);
					startActivity(i);
					finish();
		}
		
		/**
		 * Returns true when the date is before now. A parsed date falls at midnight, so today's
		 * date is already before now and gets rejected, while tomorrow's is accepted. A string
		 * that does not parse returns false, which lets that date through.
		 */
		public boolean date_time_over(String s_date){   
			boolean flag = true;   
			try{    
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");    
			Calendar rightNow = Calendar.getInstance();
			rightNow.roll(Calendar.DAY_OF_YEAR,1);
			Date now=new Date();
			Date last_date=sdf.parse(s_date);
			//作比较   
			if(last_date.before(now)){     
				flag = true;    }    
			else{     
				flag = false;    }    
			}catch (Exception exception) {   
				flag = false;    
			} 
			return flag;  
			}
		
}
