/*
 * Shows one 陪诊 order record loaded from the server and lets the user pay for it, edit it, cancel
 * it, reissue it or delete it. onCreate binds the views and button handlers from intent extras and
 * shows pd1. onResume starts load_data, whose worker thread calls getJson, copies the reply into
 * the String fields and posts a code to myHandler; myHandler then runs set_value on the main
 * thread to fill the form. Cancel, reissue and delete each ask for confirmation, then run an
 * update_state thread against the same get_bill.php endpoint, which posts a success or failure
 * code back to myHandler. Results for the calling screen are set through setResultToFragment with
 * result code 4000.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.account.pay_confirm;
import com.valtetia.vpeizhen.base.GlobalVar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

//登记表查看界面
public class order_detail extends Activity {
	/**
	 * Server host read from GlobalVar. It is re-read before each request, and get_bill.php plus
	 * the query is appended to it in a local string.
	 */
	private String BaseUrl;
	String uno = "";
	/**
	 * Filled from GlobalVar only inside getJson, so it stays null until the first detail load has
	 * run.
	 */
	private String userid;
	ProgressDialog pd = null;
	/**
	 * Detail-load thread. Cancelling pd1 interrupts it, and load_data then drops its reply.
	 * State-update threads go in the separate mythread field, which is never interrupted.
	 */
	private Thread myThread;
	/**
	 * Record key taken from the intent. It is sent with every request and passed on to the payment
	 * and edit screens.
	 */
	private String rec_id;
	private String title;
	private String hos_name = "";
	private String dep_id;
	private String dep_name;
	private String depart;
	private String doctor_id;
	private String doctor_name;
	/**
	 * Visit day. date_time_over parses it as yyyy-MM-dd before payment, and select_date overwrites
	 * it just before a reissue request sends it.
	 */
	private String start_time;
	private String c_name;
	private String phone;
	private String card_no;
	private String address;
	private String address_desc;
	private String memo;
	/**
	 * Payment kind from the reply. "0" marks an unpaid booking that shows the buy bar, "5" means
	 * pay on site with its status taken from check_result, and any other value shows as paid.
	 */
	private String pay_type;
	private String need_doctor;
	private String need_reg;
	/**
	 * Starts as the order_state extra and is replaced by the reply's value once a load succeeds.
	 * The button handlers read it at click time, so they act on whichever value is current.
	 */
	private String state;
	private String money;
	private String serviceid;
	private String type_id;
	private String unit;
	private String nurse_sex;
	private String nurse_name;
	private String nurse_phone;
	private String check_result;
	private String posttime;  //发布时间

	private EditText edt_reg;
	private EditText lab_reg;
	private EditText edt_hos;
	private EditText edt_depart;
	private EditText edt_doctor;
	private EditText edt_date;
	private TextView edt_title;
	private TextView edt_serviceid;
	private TextView edt_posttime;
	private EditText edt_name;
	private EditText edt_phone;
	private EditText edt_card_no;
	private EditText edt_address;
	private EditText edt_address_desc;
	private EditText edt_memo;
	private EditText edt_state;
	private EditText pay_state;
	private RelativeLayout line_bottom;
	private LinearLayout line_edit;
	private LinearLayout line_cancel;
	private LinearLayout line_doctor;
	private EditText lab_nurse_state;
	private Button btn_edit;
	private Button btn_issue;
	private Button btn_cancel;
	private Button btn_buy;
	private TextView txt_buy;
	private String reg = "";
	private String city_name;
	private InputMethodManager manager;
	private ProgressDialog pd1;
	/**
	 * List position from the intent, defaulting to 0. It is handed back unchanged in the
	 * modify_order result.
	 */
	private int position;
	
	private int fromLoad = 0;
	private int LoadStep = 10;
	
	private Thread mythread;

	/**
	 * Outcome of getJson. rec_type 1 carries the parsed array; 2 means the body was 40024 or the
	 * request or parsing threw; 3 means a non-200 status. rec_data is null unless rec_type is 1.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	};
	/**
	 * Created together with the Activity on the main thread, so handleMessage runs there and may
	 * touch views. Codes: 0 loaded, 2 and 3 load errors, 4 and 6 cancel success and failure, 5 and
	 * 7 reissue success and failure, 8 and 9 delete success and failure. Every case dismisses pd1
	 * first.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				set_value();
				// 消除对话框
				if(pd1!=null)
					pd1.dismiss();
				
				break;
			case 1:
				// 消除对话框
				if(pd1!=null)
					pd1.dismiss();
				
				Toast.makeText(getApplicationContext(), "陪诊预约失败，请检查网络设置！!",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// 消除对话框
				if(pd1 != null)
					pd1.dismiss();
				
				Toast.makeText(order_detail.this, "数据读取错误！", Toast.LENGTH_LONG)
						.show();
				break;
			case 3:
				// 消除对话框
				if(pd1!=null)
					pd1.dismiss();
				
				Toast.makeText(order_detail.this, "数据读取错误！", Toast.LENGTH_LONG)
						.show();
				break;
			case 4:
				// 消除对话框
				if(pd1 != null)
					pd1.dismiss();
				
				Toast.makeText(order_detail.this, "订单取消成功！", Toast.LENGTH_LONG)
						.show();
				// The removal result must be set before finish for the caller to receive it.
				setResultToFragment(1);
				finish();
				break;
			case 5:
				// 消除对话框
				if(pd1!= null)
					pd1.dismiss();
				
				Toast.makeText(order_detail.this, "陪诊单已重新发布！", Toast.LENGTH_LONG)
						.show();
				// Finishes without calling setResult, so the caller gets whatever result was last
				// set, if any.
				finish();
				break;
			case 6:
				// 消除对话框
				if(pd1 != null)
					pd1.dismiss();
				
				Toast.makeText(order_detail.this, "陪诊单取消失败！", Toast.LENGTH_LONG)
						.show();
				break;
			case 7:
				// 消除对话框
				if(pd1!= null)
					pd1.dismiss();
				
				Toast.makeText(order_detail.this, "陪诊单重新发布失败！", Toast.LENGTH_LONG)
						.show();
				break;	
			case 8:
				// 消除对话框
				if(pd1 != null)
					pd1.dismiss();
				
				Toast.makeText(order_detail.this, "陪诊单删除成功！", Toast.LENGTH_LONG)
						.show();
				
				setResultToFragment(1);
				finish();
				break;	
			case 9:
				// 消除对话框
				if(pd1 != null)
					pd1.dismiss();
				
				Toast.makeText(order_detail.this, "陪诊单删除失败！", Toast.LENGTH_LONG)
						.show();
				// Unlike the other failure cases, a failed delete also closes the screen.
				finish();
				break;	
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 得到全局变量值
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_detail);

		// 返回键
		ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// 设置标题
		TextView tv = (TextView) findViewById(R.id.tvTop);
		tv.setText("陪诊登记表");

		doctor_name = "";
		// 接受其他页面传递 过来的值
		Intent intent = this.getIntent();
		position = intent.getIntExtra("position", 0);

		need_doctor = intent.getStringExtra("need_doctor");
		rec_id = intent.getStringExtra("rec_id");
		state = intent.getStringExtra("order_state");
		
		lab_reg = (EditText) findViewById(R.id.edt_reg);
		edt_hos = (EditText) findViewById(R.id.edt_hos);
		edt_depart = (EditText) findViewById(R.id.edt_depart);
		edt_doctor = (EditText) findViewById(R.id.edt_doctor);
		edt_date = (EditText) findViewById(R.id.edt_date);
		lab_nurse_state = (EditText) findViewById(R.id.lab_nurse_state);
		edt_title = (TextView) findViewById(R.id.txt_title);
		edt_serviceid = (TextView) findViewById(R.id.txt_serviceid);
		edt_posttime = (TextView) findViewById(R.id.txt_posttime);
		
		line_edit = (LinearLayout) findViewById(R.id.line_edit);
		line_cancel = (LinearLayout) findViewById(R.id.line_cancel);
		line_doctor = (LinearLayout) findViewById(R.id.line_doctor);
		
		// The need_doctor extra must be present; a missing extra makes equals throw
		// NullPointerException here.
		if(need_doctor.equals("1"))
			line_doctor.setVisibility(View.VISIBLE);
		else
			line_doctor.setVisibility(View.GONE);
		
		line_bottom = (RelativeLayout)findViewById(R.id.line_bottom);
		
		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_card_no = (EditText) findViewById(R.id.edt_card_no);
		edt_address = (EditText) findViewById(R.id.edt_address);
		edt_address_desc = (EditText) findViewById(R.id.edt_address_desc);
		edt_memo = (EditText) findViewById(R.id.edt_memo);
		edt_state = (EditText) findViewById(R.id.edt_state);
		pay_state = (EditText) findViewById(R.id.pay_state);
		
        //跳转到修改界面，只是修改了一部分条件（时间）重新发布  如果单子取消（将单子的状态改为2）改为这里按钮改为 重新填写
		btn_edit = (Button)findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 0 opens the edit screen. States 1 and 2 both ask to reissue, which goes
				// through select_date to a rec_list_repeat request. Any other value does nothing.
				if(state.equals("0"))   //正在进行中
				{
					will_edit();
				}
				else
				{
					if(state.equals("1"))   //已完成状态
						ask_will_issue();
					else
						if(state.equals("2")) //已经取消 重新发布
							ask_will_issue();
				}
				
			}
		});
		//取消单子
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 0 asks to cancel (update_state with "0"). States 1 and 2 ask to delete
				// (update_state with "2"). Other values do nothing.
				if(state.equals("0"))   //正在进行中 取消单子
				{
					ask_will_cancel();
				}
				else
				{
					if(state.equals("1"))   //已完成状态 删除
						ask_will_delete();
					else if(state.equals("2"))
						ask_will_delete();
				}
				
			}
		});
		
		btn_buy = (Button)findViewById(R.id.btn_buy);
		// Payment opens only when start_time is no earlier than this moment tomorrow. Before a
		// load succeeds start_time is null, so parsing fails, date_time_over returns false and the
		// expired toast appears instead.
		btn_buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否还能够支持付款 （指定时间是否已经过了）
				if(date_time_over(start_time)) //预约时间还有效
				{
					//跳转到订单系统进行 下一步的选择
					Intent i = new Intent(order_detail.this, pay_confirm.class);
					Bundle bundle = new Bundle();
					bundle.putString("rec_id", rec_id);
					bundle.putString("serviceid", serviceid);
					bundle.putString("pay_money", money);
					bundle.putString("order_title", title);
					bundle.putString("from_form", "");  //订单界面过来的
					i.putExtras(bundle);
					startActivity(i); 
				}
				else
				{
					Toast.makeText(order_detail.this, "预约日期已过期 ，请重新设定！",
							Toast.LENGTH_LONG).show();
				}

			}
		});
		
		manager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)); 
		// 隐藏编辑按钮
		Button btn_finish = (Button) findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);

		// One progress dialog is shared by loading, cancel, reissue and delete. Back cancels it
		// but an outside touch does not, and its cancel listener interrupts only the load thread.
		pd1 = new ProgressDialog(order_detail.this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (myThread != null)
					myThread.interrupt();
				myThread = null;
			}
		});
		//开启数据加载界面  提示用户等待（数据加载过程）
		pd1.setMessage("正在加载数据,请稍候......");
		// Shown only here. Later loads started from onResume run without it, although the handler
		// still calls dismiss.
		pd1.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	// 加载信息
	public Return_Type getJson(int from, int step, String rec_type) {
		// Blocks on the network on the calling thread, so it is called from load_data's worker.
		// rec_type is decided only by the HTTP status and the body text, as Return_Type lists.
		Return_Type ret;
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getLoginUserId();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid + ""));
		params.add(new BasicNameValuePair("type", "get_peizhen_detail"));
		params.add(new BasicNameValuePair("rec_id", rec_id));
		// da is the current time string from GlobalVar and para is MD5_url over userid and da; the
		// two are always sent as a pair.
		String da =  GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid,da); 
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));		
		
		ret = new Return_Type();
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			// 发出HTTP request
			String httpUrl = BaseUrl + "get_bill.php?" + paramString;
			// 接口地址
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			
			//设置超时
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15*1000); 
			//设置读取超时
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60*1000);
			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出返回字符串
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined without separators, so the comparison below matches only a body
				// whose text is exactly 40024.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat1", ">>>>>>" + builder.toString());
				// Any other body is parsed as a JSON array. Text that is not a valid array throws
				// JSONException, which the catch turns into rec_type 2.
				if (!builder.toString().equals("40024")) {
					JSONArray json = new JSONArray(builder.toString());
					Log.i("tttt", "----------------------go");
					ret.rec_type = 1;
					ret.rec_data = json;
					return ret;
				} else {
					ret.rec_type = 2;
					ret.rec_data = null;
					return ret;
				}
			} else {
				ret.rec_type = 3;
				ret.rec_data = null;
				return ret;
			}
		} catch (Exception e) {
			ret.rec_type = 2;
			ret.rec_data = null;
		}

		return ret;
	}

	public void load_data() {
		myThread = new Thread() {
			public void run() {
				// Prepares a Looper for this worker thread. loop() is not called, so no messages
				// are processed on it; replies go to myHandler on the main thread.
				Looper.prepare();
				try {
					Return_Type result = getJson(fromLoad, LoadStep, "");
					
					// Interrupting does not abort getJson. This check and the one after the loop
					// only keep a late reply from being posted.
					if(!this.isInterrupted())
					{
						Log.i("rec_type", result.rec_type + "");
	
						if (result.rec_type == 1) {
							//从网络上获取的数量现在需要加上  参数 fromLoad 
							fromLoad += result.rec_data.length();
							GlobalVar appState = ((GlobalVar) getApplicationContext());
			
							Log.i("here", "---------------------go");
							// Every element overwrites the same fields, so the last object wins;
							// an empty array has no record to show and sends message 2.
							for (int i = 0; i < result.rec_data.length(); i++) {
								// getString throws JSONException when a key is missing. That ends
								// the loop and sends message 2 from the catch, so set_value never
								// runs on partly assigned fields.
								JSONObject obj = result.rec_data
										.getJSONObject(i);
								title = appState.trimStr(obj.getString("title"));
								hos_name = appState.trimStr(obj.getString("hos_name"));
								dep_id = appState.trimStr(obj.getString("dep_id"));
								dep_name = appState.trimStr(obj.getString("dep_name"));
								doctor_name = appState.trimStr(obj.getString("doctor"));
								start_time = appState.trimStr(obj.getString("start_time"));
								c_name = appState.trimStr(obj.getString("cname"));
								phone = appState.trimStr(obj.getString("phone"));
								card_no = appState.trimStr(obj.getString("card_num"));
								address = appState.trimStr(obj.getString("address"));
								address_desc = appState.trimStr(obj.getString("address_desc"));
								memo = appState.trimStr(obj.getString("memo"));
								reg = appState.trimStr(obj.getString("need_reg"));
								
								posttime =  appState.trimStr(obj.getString("posttime")); //发布时间
								money =  appState.trimStr(obj.getString("money"));   //价格
								state =  appState.trimStr(obj.getString("state"));  //状态
								pay_type =  appState.trimStr(obj.getString("pay_type"));  //单据类型
								serviceid =  appState.trimStr(obj.getString("serviceid"));  //单据id
								unit =  appState.trimStr(obj.getString("unit"));  //  /次  or  /天
								
								nurse_name =  appState.trimStr(obj.getString("nurse_name"));  //护士名字
								nurse_sex =  appState.trimStr(obj.getString("nurse_sex"));  //护士性别
								nurse_phone =  appState.trimStr(obj.getString("nurse_phone"));  //护士联系方式
								
								check_result = appState.trimStr(obj.getString("check_result")); //现场付款是否已经付款
							}
							if(!this.isInterrupted())
								myHandler.sendEmptyMessage(result.rec_data.length() > 0 ? 0 : 2);
							return;
						} else {
							// A rec_type of 2 or 3 is posted as is and shows the read-error toast.
							myHandler.sendEmptyMessage(result.rec_type);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(2);
				}
			}
		};
		myThread.start();
	}

	/**
	 * Runs only for message 0, after load_data has assigned every field it reads. nurse_name,
	 * pay_type, state and check_result are dereferenced here without null checks.
	 */
	public void set_value()
	{
		String temp ="";
		// reg is the reply's need_reg: "0" shows 否, any other value shows 是.
		if(reg.equals("0"))
			lab_reg.setText("否");
		else
			lab_reg.setText("是");

		// Example: title T, money 100 and unit 次 give "T ￥100元 /次".
		temp = title + " " + "￥"+ money + "元 /"+ unit;
		edt_title.setText(temp);
		edt_serviceid.setText(serviceid);
		edt_posttime.setText(posttime);
		edt_title.setText(temp);

		edt_hos.setText(hos_name);

		edt_depart.setText(dep_name);

		edt_doctor.setText(doctor_name);
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		// The visit date is shown followed by a space and whatever GlobalVar.getWeek returns for
		// start_time.
		String week =  appState.getWeek(start_time);
		edt_date.setText(start_time + " " + week);
		
		edt_name.setText(c_name);
		edt_phone.setText(phone);
		edt_card_no.setText(card_no);
		edt_address.setText(address);
		edt_address_desc.setText(address_desc);
		edt_memo.setText(memo);
		lab_nurse_state.setTextColor(getResources().getColor(R.color.color_cheng));
		pay_state.setTextColor(getResources().getColor(R.color.color_cheng));
		
		// A non-empty nurse_name means a nurse took the order. Only its first character is shown,
		// followed by 先生 when nurse_sex is "1" and 姑娘 otherwise. The emptiness check keeps
		// substring from failing on an empty name.
		if(!nurse_name.equals(""))
		{
			String xing = nurse_name.substring(0,1);
			if(nurse_sex.equals("1"))
				temp="已接单  护士：" + xing + "先生   联系电话：" + nurse_phone;
			else
				temp="已接单  护士：" + xing + "姑娘   联系电话：" + nurse_phone;
		}
		else
		{
			if(pay_type.equals("0"))  //单据是预约的
				temp = "未有护士接单，请确认付款！";
			else
				temp = "未有护士接单，请耐心等待！";
		}
		lab_nurse_state.setText(temp);
		
		String temp_state = "";
		// Any state other than 0, 1 or 2 leaves the status text empty.
		if(state.equals("0"))   //正在进行中
			temp_state = "正在进行";
		else
			if(state.equals("1"))  //已经完成
				temp_state ="已完成";
			else if(state.equals("2"))  
				temp_state ="已取消";    //单子取消  或者被删除 
		
		// Looks up the same view as the line_bottom field. The buy bar shows only for an unpaid
		// booking (pay_type "0") that is still in progress (state "0").
		RelativeLayout line_bottom = (RelativeLayout)findViewById(R.id.line_bottom);
		// 如果是正在进行中，而且是预约单  需要显示 购买选项
		if(pay_type.equals("0") && state.equals("0"))
		{
			line_bottom.setVisibility(View.VISIBLE);
		}
		else   //如果是其他状态 不显示
		{
			line_bottom.setVisibility(View.GONE);
		}
		
		txt_buy = (TextView)findViewById(R.id.txt_buy);
		temp = "金额：" + money + " 元";   
		txt_buy.setText(temp);
		
		edt_state.setText(temp_state);
		//预约单（未支付） 现场付款 （付款或者未付款） 在线支付 （付款） 
		if(pay_type.equals("0"))
			pay_state.setText("未付款");
		else
		{
			if(pay_type.equals("5"))
			{
				if(check_result.equals("0"))
					pay_state.setText("现场付款：未支付");
				else
					pay_state.setText("现场付款：已支付");
			}
			else
				pay_state.setText("已付款");
		}
		
		// The labels follow the same state codes the click handlers branch on. setWidth takes a
		// width in pixels.
		if (state.equals("0")) // 正在进行中
		{
			btn_edit.setText("修  改");
			btn_cancel.setText("取  消");
			btn_cancel.setWidth(100); //单位 最小单位
		} else {
			if (state.equals("1")) // 已经完成
			{
				btn_edit.setText("再次看病");
				btn_edit.setWidth(100); //单位 最小单位
				btn_cancel.setText("删  除");
				btn_cancel.setWidth(100); //单位 最小单位
			} else if (state.equals("2")) {
				btn_edit.setText("重新发布");
				btn_cancel.setText("删  除");
				btn_cancel.setWidth(100); //单位 最小单位
			}
		}

	}
	//询问是否要取消
	private void ask_will_cancel() {
		// Confirming sends update_state with "0", which requests rec_list_cancel. With
		// setCancelable(false), only the two buttons close this dialog.
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要取消此陪诊单吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pd1.setMessage("正在取消陪诊单,请稍候......");
						pd1.show();
						mythread = new update_state(rec_id,"0",userid);
						mythread.start();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).setCancelable(false).show();
	}
	//询问是否要重新发布  选择下面的关联
	private void ask_will_issue() {
		// Confirming sends nothing yet; it opens select_date, which starts the reissue once a date
		// is picked.
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要重新发布此陪诊单吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog, int which) {
						//选择看病日期
						select_date();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).setCancelable(false).show();
	}
	//询问是否删除此单据
	private void ask_will_delete() {
		// update_state with "2" requests rec_list_delete. On success, message 8 returns
		// remove_record and closes the screen.
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要删除此陪诊单吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pd1.setMessage("正在删除陪诊单,请稍候......");
						pd1.show();
						mythread = new update_state(rec_id,"2",userid);
						mythread.start();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).setCancelable(false).show();
	}
	
	// 修改单据
		private void will_edit() 
		{
			// 选择后直接再次预约
			// 1.跳转到输入难页面
			Intent i = new Intent(order_detail.this, cost_input.class);
			Bundle bundle = new Bundle();
			bundle.putString("rec_id", rec_id);
			bundle.putString("need_doctor", need_doctor);  //是否需要医生
			bundle.putString("need_reg", reg);  //是否需要挂号
			bundle.putString("hos_name", hos_name);
			bundle.putString("dep_name", dep_name);
			bundle.putString("dep_id", dep_id);
			bundle.putString("doctor_name", doctor_name);
			bundle.putString("doctor_id", doctor_id);
			bundle.putString("start_time", start_time);
			bundle.putString("edit_flag", "1"); //值为1 只修改金额 和 时间  
			bundle.putString("c_name", c_name);
			bundle.putString("phone", phone);
			bundle.putString("card_no", card_no);
			bundle.putString("address", address);
			bundle.putString("address_desc", address_desc);
			bundle.putString("memo", memo);
			bundle.putString("money", money);
			bundle.putString("title", title);
			bundle.putString("unit", unit);
			i.putExtras(bundle);
			startActivity(i);
		}
	//选择日期 
	private void select_date() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				order_detail.this);
		View view = View.inflate(order_detail.this, R.layout.date_time_dialog, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		builder.setView(view);
		
		// The picker starts at today's date. DatePicker months are 0-based, hence the +1 when
		// formatting below.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

		// Switching to TYPE_NULL and back leaves the original input type in place; the selection
		// call then moves the cursor to the end of the shown date.
		int inType = edt_date.getInputType(); 
		edt_date.setInputType(InputType.TYPE_NULL); 
		edt_date.setInputType(inType);
		edt_date.setSelection(edt_date.getText().length());
		
		builder.setTitle("选取就医时间");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				
				String month;
				// Month and day are zero-padded so start_time matches yyyy-MM-dd. For example,
				// month index 2 becomes "03" and day 7 becomes "07".
				if((datePicker.getMonth()+1) < 10)
					month = "0" + String.valueOf(datePicker.getMonth()+1);
				else
					month = String.valueOf(datePicker.getMonth()+1);
				String da;
				if(datePicker.getDayOfMonth()<10)
					da = "0" + String.valueOf(datePicker.getDayOfMonth());
				else
					da = String.valueOf(datePicker.getDayOfMonth());
				// Must be assigned before the thread starts, because update_state reads this field
				// when it builds the rec_list_repeat query. The new value stays even if the
				// reissue fails.
				start_time = String.valueOf(datePicker.getYear()) + "-" + month +"-" + da;
				//调用函数进行 重新发布数据 
				pd1.setMessage("正在重新发布陪诊单,请稍候......");
				pd1.show();
				mythread = new update_state(rec_id,"1",userid);
				mythread.start();
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
	
	/**
	 * Sends one cancel ("0"), reissue ("1") or delete ("2") request. It posts 4, 5 or 8 when the
	 * reply's Tag is 20010, and 6, 7 or 9 for any other Tag or an exception. A t_state outside
	 * these three adds no type and posts nothing; the callers here pass only those three.
	 */
	public class update_state extends Thread   //修改单据状态  取消、重新发布、删除
	{
		private String t_state;
		/**
		 * Takes the outer rec_id at the moment the thread object is created.
		 */
		private String t_recid = rec_id;
		private String t_userid; 
		
		public update_state(String temp_rec_id, String temp_state,String temp_userid)
		{
			t_state = temp_state;
			t_userid = temp_userid;
		}

		@Override
		public void run() {
			try {
				// 得到全局变量值
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				// BaseUrl is the host; the request URL is built in a local further down, so the
				// detail load never reads this query from the shared field.
				BaseUrl = appState.getHost();

				// 提交数据
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid", t_userid));

				if (t_state.equals("0")) // 取消
				{
					params.add(new BasicNameValuePair("type", "rec_list_cancel"));
				} else {
					if (t_state.equals("1")) // 重新发布
					{
						params.add(new BasicNameValuePair("type",
								"rec_list_repeat"));
						params.add(new BasicNameValuePair("start_time",
								start_time));
					} else {
						if (t_state.equals("2")) // 删除
						{
							params.add(new BasicNameValuePair("type",
									"rec_list_delete"));
						}
					}
				}
				
				
				params.add(new BasicNameValuePair("rec_id", t_recid));
				params.add(new BasicNameValuePair("state", t_state));
				String da =  GlobalVar.get_date_time();
				// The signature uses the outer userid, which only getJson sets, so cancel, reissue
				// and delete rely on a detail load having run first.
				String para = GlobalVar.MD5_url(userid,da); 
				params.add(new BasicNameValuePair("para", para));
				params.add(new BasicNameValuePair("da", da));
				
				String paramString = URLEncodedUtils.format(params, "utf-8");
				// 发出HTTP request
				String httpUrl = BaseUrl + "get_bill.php" + "?" + paramString;
				// 接口地址
				HttpGet httpRequest = new HttpGet(httpUrl);
				HttpClient httpclient = new DefaultHttpClient();
				
				//设置超时
				httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15*1000); 
				//设置读取超时
				httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60*1000);
				// 取得HttpResponse
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}

				Log.i("cat_22", ">>>>>>" + builder.toString());

				// The reply must be a JSON object with a Tag string. A non-JSON body or a missing
				// Tag throws, and the catch reports the matching failure code.
				JSONObject object = new JSONObject(builder.toString());
				String tag = object.getString("Tag");
				if (tag.equals("20010")) {
					if (t_state.equals("0")) //取消
					{
						myHandler.sendEmptyMessage(4);
					} else {
						if (t_state.equals("1")) //重新发布
						{
							myHandler.sendEmptyMessage(5);
						} else {
							if (t_state.equals("2")) //删除
							{
								myHandler.sendEmptyMessage(8);
							}
						}
					}
				} else {
					if (t_state.equals("0")) //取消
					{
						myHandler.sendEmptyMessage(6);
					} else {
						if (t_state.equals("1")) //重新发布
						{
							myHandler.sendEmptyMessage(7);
						} else {
							if (t_state.equals("2")) //删除
							{
								myHandler.sendEmptyMessage(9);
							}
						}
					}
				}

			} catch (Exception ex) {
				if (t_state.equals("0")) //取消
				{
					myHandler.sendEmptyMessage(6);
				} else {
					if (t_state.equals("1")) 
					{
						myHandler.sendEmptyMessage(7);
					} else {
						if (t_state.equals("2")) 
						{
							myHandler.sendEmptyMessage(9);
						}
					}
				}
			}
		}
	}
	
	//查看当前日期是否早于指定日期  如果 超过退出不能购买
	//比较是否指定的时间没有过期
	public boolean date_time_over(String s_date) {
		// Returns true when s_date, read as midnight of that day, is at or after this moment plus
		// one day. Example: at 10:00 today, tomorrow's date parses to 00:00 tomorrow, ten hours
		// before the limit, so it gives false; the day after tomorrow gives true. Null or
		// unparseable input returns false.
		try {
			boolean loop_mark = false;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			Date tomorrow = calendar.getTime();
	
			Date last_date = sdf.parse(s_date);
			if (last_date.getTime() - tomorrow.getTime() >= 0)   //选的时间不早于明天此刻
				loop_mark = true;
			else
				loop_mark = false;
			return loop_mark;
		} catch (Exception e) {
			return false;
		}
			
	}
	
	/**
	 * Result code 4000 carries type modify_order with the shown fields (type 0) or remove_record
	 * with rec_id (type 1); any other type sends an empty bundle. This only sets the result, and
	 * the caller still has to finish.
	 */
	private void setResultToFragment(int type){
        Intent intent = new Intent(); 
        Bundle bundle=new Bundle();
        if(type == 0) { //返回并更新数据
            bundle.putInt("position", position);
            bundle.putString("type", "modify_order");
            bundle.putString("hos_name", hos_name);
            bundle.putString("cname", c_name);
            bundle.putString("start_time", start_time);
            bundle.putString("post_time", posttime);
            bundle.putString("pay_type", pay_type);
        } else if(type == 1){
            bundle.putString("rec_id", rec_id);
            bundle.putString("type", "remove_record");
        }
        intent.putExtras(bundle);
        setResult(4000, intent);
    }
	
	@Override
    public void onBackPressed() {
        // The result is set before super closes the Activity, so Back reports modify_order with
        // whatever values the fields hold at that moment.
        setResultToFragment(0);
        super.onBackPressed();
    };
	
	
	@Override
	protected void onResume() {
		// load_data runs on every resume: the first one after onCreate and each return from
		// pay_confirm or cost_input. The form is therefore refreshed from the server each time.
		super.onResume();
		//查询完成后刷新数据 
		load_data();
	}
}
