/*
 * Shows and submits a form for booking care services, either as a new order built from intent
 * extras or as an edit of an existing order passed in serialized form. initView fills the fields
 * and works out the amount to pay, which is the listed price times any discount. On save,
 * check_input validates the form and update_cost_info sends it as an HTTP GET on a worker thread.
 * The worker stores the returned ids in shared fields and posts a result code to mHandler. On
 * success, mHandler offers to open the payment screen. Date selection and member lookup fill parts
 * of the form through a dialog and through a started activity.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.account.pay_confirm;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.bean.PeihuOrder;
import com.valtetia.vpeizhen.member.user_member_list;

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
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public class cost_input_peihu extends Activity {

	/**
	 * edit_flag "0" means a new order, which is sent with type "issue"; any other value means an
	 * update. real_pay is the amount shown to the user, sent as "money" and handed to the payment
	 * screen.
	 */
	private String serviceid, rec_id, type_id, need_doctor, need_reg,
			edit_flag, money, city_id, title, real_pay, unit, discount;
	private EditText edt_name, edt_starttime, edt_phone, edt_address,
			edt_address_desc, edt_days, edt_detail;
	private TextView lab_price, lab_money, lab_city, lab_reg, lab_title,txt_city;
	private Button btn_submit, btn_select;
	GlobalVar appState;
	private InputMethodManager manager;
	private Spinner sp_ifSelfCare;
    private View firstday_layout;
	/**
	 * Also used as the request code for the payment screen, so onActivityResult closes this form
	 * when that screen returns result code 3.
	 */
	private static final int select_date = 3;
	private static final int select_member = 5;
	private static final int select_address = 6;
	private String start_time;
	private ProgressDialog pd1;
	private String userid, username,tele,  sex, lng, lat,BaseUrl;
	private Thread myThread;
	String uno = "";
	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initView();
		eventAction();
		// Message codes: 0 means the server answered with Tag "20010", 1 means it answered with
		// another Tag, and 2 means login or host is missing or the request or parsing threw.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:

					// pd1 is created in the save click handler before the worker starts, so it is
					// already showing when any of these codes arrives.
					pd1.dismiss();

					if (edit_flag.equals("0")) {
						Log.i("title",title);
						Toast.makeText(cost_input_peihu.this, "赔护预约成功！！",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(cost_input_peihu.this, "修改预约成功！！",
								Toast.LENGTH_LONG).show();
					}

					// The screen may have been left while the request ran.
					if (!isFinishing()) ask_will_pay();
					break;
				case 1:
					pd1.dismiss();
					Toast.makeText(cost_input_peihu.this, "陪护预约失败，请检查网络设置！",
							Toast.LENGTH_LONG).show();
					break;
				case 2:
					pd1.dismiss();
					Toast.makeText(cost_input_peihu.this, "网络连接错误！",
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

	}

	private void initView() {
		setContentView(R.layout.cost_input_peihu);
		((TextView) findViewById(R.id.tvTop)).setText("陪护登记");

		Intent intent = getIntent();
		edit_flag = intent.getStringExtra("edit_flag");
		// Edit mode never sets discount, so it stays "1" there; in new-order mode
		// getParamsFromIntent overwrites it.
		if (discount == null)
			discount = "1";
		txt_city = (TextView) findViewById(R.id.txt_city);
		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_phone = (EditText) findViewById(R.id.edt_phone_no);
		edt_address = (EditText) findViewById(R.id.edt_address);
		edt_starttime = (EditText) findViewById(R.id.edt_firstday);
		edt_days = (EditText) findViewById(R.id.edt_days);
		sp_ifSelfCare=(Spinner)findViewById(R.id.sp_careself);
		edt_detail = (EditText) findViewById(R.id.edt_detail);
		btn_submit = (Button) findViewById(R.id.b_finish);
		btn_submit.setText("保存");
		btn_select = (Button) findViewById(R.id.btn_select);
		firstday_layout = findViewById(R.id.firstday_layout);
		lab_title = (TextView) findViewById(R.id.lab_title);
		lab_price = (TextView) findViewById(R.id.lab_price);
		lab_money = (TextView) findViewById(R.id.lab_money);
		lab_money = (TextView) findViewById(R.id.lab_money);

		// Only "1" loads the serialized order; every other value reads the price, title, unit and
		// discount from separate extras.
		if (edit_flag.equals("1")) {
			setValue();
		} else
			getParamsFromIntent();

		// Starts as the undiscounted price; only the new-order discount branch below replaces it.
		real_pay = money;

		lab_title = (TextView) findViewById(R.id.lab_title);
		lab_title.setText("套餐：" + title);

		lab_price = (TextView) findViewById(R.id.lab_price);
		lab_price.setText(money + " 元/" + unit);

		if (edit_flag.equals("1")) {
			lab_money.setText("实际支付：" + real_pay + "元");
		} else {
			if (!discount.equals("1")) {

				try {
					Double discount_d = Math.round(Double.valueOf(discount) * 100) / 10.0; // 0.7 shows 7.0
					String dis_temp = Double.toString(discount_d);
					String temp = "折扣：" + dis_temp + "折优惠";
					// For example, discount "0.85" and money "200" show 8.5, and tt becomes 170.0.
					// DecimalFormat "0" then rounds that to the whole number "170", which becomes
					// real_pay.
					double tt = Double.valueOf(discount) * Double.valueOf(money);
					int i = Integer.parseInt(new DecimalFormat("0")
							.format(tt));

					// If anything above fails to parse, the exception is swallowed: real_pay keeps
					// the undiscounted money and lab_money keeps its layout text.
					real_pay = Integer.toString(i);
					lab_money.setText(temp + "  实际支付：" + real_pay + "元");
				} catch (Exception e) {

				}

			} else
				lab_money.setText("实际支付：" + real_pay + "元");

		}

		

	}

	private void eventAction() {

		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check_input shows its own toast when a field is empty, so a failed check needs
				// no further feedback here.
				if (check_input()) {
					pd1 = new ProgressDialog(cost_input_peihu.this);

					if (edit_flag.equals("0")) {
						pd1.setMessage("正在提交订单,请稍候......");
					} else {
						pd1.setMessage("正在修改订单,请稍候......");
					}

					pd1.show();

					update_cost_info();
				}
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Opens the member list in selection mode; onActivityResult copies the chosen name,
		// address and phone into the form.
		btn_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(cost_input_peihu.this,
						user_member_list.class);
				Bundle bundle = new Bundle();
				bundle.putString("select_member", "1");
				i.putExtras(bundle);
				startActivityForResult(i, select_member);

			}
		});
		
		edt_starttime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_date();
				
			}
		});

		sp_ifSelfCare.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {}
			

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
	}

	/**
	 * The Activity only receives touches that no view consumed, so tapping blank space hides the
	 * soft keyboard for the focused field.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null) {
				if (this.getCurrentFocus().getWindowToken() != null) {
					manager.hideSoftInputFromWindow(this.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == select_member) {
			// A null Intent, as when the member list is backed out of, leaves the fields
			// unchanged.
			if (data != null) {

				edt_name.setText(data.getStringExtra("c_name"));
				edt_address.setText(data.getStringExtra("address"));
				edt_phone.setText(data.getStringExtra("phone"));
			}
		}
		if (requestCode == select_date && resultCode == 3) {
			finish();
		}
	}

	/**
	 * The worker assigns userid, serviceid and rec_id, which the main thread reads later. These
	 * writes finish before the message is sent, so the handler and the payment screen see the new
	 * values.
	 */
	private void update_cost_info() {
		new Thread() {
			public void run() {
				Looper.prepare();
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				userid = appState.getLoginUserId();
				String url = appState.getHost();
				// Here BaseUrl is the host read in onCreate, while the request below uses the
				// freshly read url.
				if (userid == null || BaseUrl.equals("")) {
					mHandler.sendEmptyMessage(2);
				} else {

					// Builds po from the current widget text, so the parameters reflect the form
					// at the moment of submission.
					setDataToOrderBean();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userid", userid + ""));
					params.add(new BasicNameValuePair("type_id", type_id));
					params.add(new BasicNameValuePair("city_id", city_id));
					params.add(new BasicNameValuePair("days", po.getDays()));
					params.add(new BasicNameValuePair("care",sp_ifSelfCare.getSelectedItem().toString().trim()));
					params.add(new BasicNameValuePair("start_time", po
							.getStarttime()));
					params.add(new BasicNameValuePair("c_name", po.getName()));
					params.add(new BasicNameValuePair("phone", po.getPhoneNO()));
					params.add(new BasicNameValuePair("address", po
							.getAddress()));
					params.add(new BasicNameValuePair("memo", po.getDetail()));

					// Sends the possibly discounted amount, not the list price.
					params.add(new BasicNameValuePair("money", real_pay));
					if (edit_flag.equals("0"))
						params.add(new BasicNameValuePair("type", "issue"));
					else {
						params.add(new BasicNameValuePair("type", "update_rec"));
						params.add(new BasicNameValuePair("rec_id", rec_id));
					}
					// da and the value MD5_url derives from userid and da are both sent as
					// parameters.
					String da = GlobalVar.get_date_time();
					String para = GlobalVar.MD5_url(userid, da);
					params.add(new BasicNameValuePair("para", para));

					params.add(new BasicNameValuePair("da", da));

					try {
						String paramString = URLEncodedUtils
								.format(params, "utf-8");
						// Every field travels in the query string of a GET, so the values are
						// URL-encoded as UTF-8 first.
						String httpUrl = url + "cost_issue.php?" + paramString;

						// 创建HttpGet对象。
						HttpGet httpRequest = new HttpGet(httpUrl);

						HttpClient httpclient = new DefaultHttpClient();
						// 请求超时
						httpclient.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
						// 读取超时
						httpclient.getParams().setParameter(
								CoreConnectionPNames.SO_TIMEOUT, 60000);
						HttpResponse httpResponse = httpclient
								.execute(httpRequest);
						StringBuilder builder = new StringBuilder();
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent()));
						// Lines are joined with their line breaks dropped, which does not affect
						// JSON parsing.
						for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
								.readLine()) {
							builder.append(s);
						}
						Log.i("cat", ">>>>>>" + builder.toString());
						JSONObject jsonObject = new JSONObject(
								builder.toString());
						String reValue = jsonObject.getString("Tag");

						// Only new orders take serviceid and rec_id from the response. Edits keep
						// the ids from the intent, and the payment screen uses these ids either
						// way.
						if (reValue.equals("20010")) {
							if (edit_flag.equals("0")){

								serviceid = jsonObject.getString("serviceid");
								rec_id = jsonObject.getString("rec_id");
							}
							mHandler.sendEmptyMessage(0);
						} else
							mHandler.sendEmptyMessage(1);

					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(2);
					}
				}
			}

		}.start();
	}
	PeihuOrder po;

	/**
	 * Uses appState from the activity, not the worker's local copy, though both come from
	 * getApplicationContext.
	 */
	private void setDataToOrderBean() {
		po = new PeihuOrder();

		po.setCityId(appState.getCityId());
		po.setName(edt_name.getText().toString().trim());
		po.setPhoneNO(edt_phone.getText().toString().trim());
		po.setAddress(edt_address.getText().toString().trim());
		po.setDays(edt_days.getText().toString().trim());
		po.setStarttime(start_time);
		po.setIfSelfCare(sp_ifSelfCare.getSelectedItem().toString().trim());
		po.setDetail(edt_detail.getText().toString().trim());
}
	private void select_date() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = View.inflate(this, R.layout.date_time_dialog, null);

		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		builder.setView(view);
		// The picker opens on tomorrow, the earliest date date_time_over accepts.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH) + 1, null);
		// 禁用键盘弹出
		int inType = edt_starttime.getInputType();
		edt_starttime.setInputType(InputType.TYPE_NULL);
		edt_starttime.setInputType(inType);
		edt_starttime.setSelection(edt_starttime.getText().length());

		builder.setTitle("选取就医时间");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				String month;
				// DatePicker months are zero-based, so 1 is added; months and days are padded to
				// two digits. For example, month index 2 and day 5 give "-03-05", which matches
				// the yyyy-MM-dd pattern that date_time_over parses.
				if (datePicker.getMonth() + 1 < 10)
					month = "0" + String.valueOf(datePicker.getMonth() + 1);
				else
					month = String.valueOf(datePicker.getMonth() + 1);
				String da;
                if (datePicker.getDayOfMonth() < 10)
					da = "0" + String.valueOf(datePicker.getDayOfMonth());
				else
					da =String.valueOf(datePicker.getDayOfMonth());

				String s_date = String.valueOf(datePicker.getYear()) + "-" + month
						+ "-" + da;
				GlobalVar appState = (GlobalVar) getApplicationContext();
				// The text field shows the date followed by the weekday from getWeek, while
				// start_time keeps only the plain date that is sent to the server.
				String str = appState.getWeek(s_date);
				str = s_date + "  " + str;

				// A rejected date leaves the dialog action without setting start_time or the
				// field.
				if (date_time_over(s_date)) {
					Toast.makeText(cost_input_peihu.this, "请提前一天预约", 2)
							.show();
				} else {
					start_time = s_date;
					edt_starttime.setText(str);
					dialog.cancel();
				}
			}
		}).setNegativeButton("取消", null).create().show();
	}

	/**
	 * The first empty field, in form order, gets a toast and the result stays false. Only a form
	 * with every field filled returns true, and the days value is not checked to be a number.
	 */
	private boolean check_input() {
		boolean flag = false;
		if (edt_name.getText().toString().trim().equals("")) {
			Toast.makeText(cost_input_peihu.this, "请输入人员！", Toast.LENGTH_LONG)
					.show();
		} else if (edt_phone.getText().toString().trim().equals("")) {
			Toast.makeText(cost_input_peihu.this, "请输入电话号码！", Toast.LENGTH_LONG)
					.show();
		} else if (edt_address.getText().toString().trim().equals("")) {
			Toast.makeText(cost_input_peihu.this, "请选择地址！", Toast.LENGTH_LONG)
					.show();
		} else if (edt_starttime.getText().toString().trim().equals("")) {
			Toast.makeText(cost_input_peihu.this, "请选择开始日期！",
					Toast.LENGTH_LONG).show();
		}
		else if(edt_days.getText().toString().trim().equals("")){
			Toast.makeText(cost_input_peihu.this, "请输入护理天数 ！",
					Toast.LENGTH_LONG).show();
		}else if(sp_ifSelfCare.getSelectedItem().toString().trim().equals("")){
			Toast.makeText(cost_input_peihu.this, "请输入是否可自理！",
					Toast.LENGTH_LONG).show();
		}		
		else if(sp_ifSelfCare.getSelectedItem().toString().trim().equals("")){
				Toast.makeText(cost_input_peihu.this, "请输入是否可自理！",
						Toast.LENGTH_LONG).show();
		}		
		else
			flag = true;
		return flag;
	}
	/**
	 * Runs in edit mode after the views are bound, because it writes into them. The order object
	 * comes from the "peihu_order" extra, and the ids come from separate extras.
	 */
	private void setValue() {

		Intent intent = getIntent();
		PeihuOrder po = (PeihuOrder) intent
				.getSerializableExtra("peihu_order");		
		rec_id = appState.trimStr(intent.getStringExtra("rec_id"));

		serviceid = appState.trimStr(intent.getStringExtra("serviceid"));
		city_id = appState.getCityId();
		edit_flag = intent.getStringExtra("edit_flag");

		edt_name.setText(po.getName());
		edt_phone.setText(po.getPhoneNO());
		edt_address.setText(po.getAddress());
		edt_starttime.setText(po.getStarttime());
		start_time = po.getStarttime();
		edt_days.setText(po.getDays());
		String temp_care = po.getIfSelfCare();
		// Maps the stored self-care text to a spinner position: "可以自理" gives 0, "部分自理" gives 1,
		// and any other text gives 2.
		if(temp_care.equals("可以自理"))
			sp_ifSelfCare.setSelection(0);
		else if(temp_care.equals("部分自理"))
			sp_ifSelfCare.setSelection(1);
		else
			sp_ifSelfCare.setSelection(2);
		edt_detail.setText(po.getDetail());
		// In edit mode the price from the order becomes money, and initView then shows it as
		// real_pay without a discount.
		money = po.getPrice();

		title = po.getOrderTitle();
		lab_price.setText(money);
		unit = intent.getStringExtra("unit");

	}

	/**
	 * Each extra passes through trimStr before use. city_id comes from the global state rather
	 * than the intent.
	 */
	private void getParamsFromIntent() {
		Intent intent = getIntent();
		city_id = appState.getCityId();
		rec_id = appState.trimStr(intent.getStringExtra("rec_id"));
		type_id = appState.trimStr(intent.getStringExtra("type_id"));
		need_doctor = appState.trimStr(intent.getStringExtra("need_doctor"));
		need_reg = appState.trimStr(intent.getStringExtra("need_reg"));
		edit_flag = appState.trimStr(intent.getStringExtra("edit_flag"));
		money = appState.trimStr(intent.getStringExtra("money"));
		title = appState.trimStr(intent.getStringExtra("title"));
		unit = appState.trimStr(intent.getStringExtra("unit"));  
		discount = appState.trimStr(intent.getStringExtra("discount"));
	}

	/**
	 * Not cancelable, so the user must pick a button, and both buttons close this form.
	 */
	private void ask_will_pay() {
		new AlertDialog.Builder(this).setTitle("询问")
				.setMessage("提交成功！是否马上前往支付？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						call_pay_confirm();
						finish();
					}
				})

				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Started for a result with select_date as the request code, so onActivityResult sees result
	 * code 3 from that screen and finishes this form.
	 */
	private void call_pay_confirm() {
		Intent i = new Intent(this, pay_confirm.class);
		Bundle bundle = new Bundle();
		bundle.putString("order_title", title);
		bundle.putString("serviceid", serviceid);
		bundle.putString("pay_money", real_pay);
		bundle.putString("rec_id", rec_id);
		bundle.putString("from_form", "from_form");
		i.putExtras(bundle);
		startActivityForResult(i, select_date);
	}

	/**
	 * Returns true when the chosen date, parsed as midnight of that day, is before the current
	 * moment, so today and earlier are rejected and tomorrow passes. A string that cannot be
	 * parsed returns false and is accepted.
	 */
	public boolean date_time_over(String s_date) {
		boolean res = true;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cl = Calendar.getInstance();
			cl.roll(Calendar.DAY_OF_YEAR, 1);
			Date now = new Date();

			Date last_date = sdf.parse(s_date);
			if (last_date.before(now)) {
				return res;
			}
			return false;
		} catch (Exception e) {
			return false;
		}		
	}
}
