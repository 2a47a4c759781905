/*
 * Shows one care order fetched by its record id, and lets the user edit, pay for, cancel, delete
 * or repost it. onCreate reads the intent extras and builds the view, which shows a progress
 * dialog. Each onResume then runs load_data on a worker thread. That thread calls getJson, copies
 * the returned records into po and several fields, and posts a code to mHandler, whose case 0
 * fills the screen through setValue. Button clicks either open other screens or start an
 * update_state thread, whose outcome returns to the same handler as codes 4 to 9. A successful
 * cancel or delete sets result 4000 with the record id before finishing, and back navigation sets
 * it with the order's display fields.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.account.pay_confirm;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.bean.PeihuOrder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the loaded order in po and in loose string fields that setValue reads. The load thread
 * writes all of them, and the main thread reads them only after message 0 arrives.
 */
public class order_peihu_detail extends Activity {

	private TextView lab_title, lab_price, lab_reg, lab_money;
	private EditText edt_title, edt_city, edt_orderid, edt_posttime, edt_name,
			edt_phone, edt_address, edt_starttime, edt_days, edt_ifSelfCare,
			edt_detail, edt_state, pay_state;

	private View line_bottom;
	private Button btn_edit, btn_cancel, btn_pay;
	private InputMethodManager manager;

	String uno = "";
	/**
	 * One progress dialog serves every network action. It is created and shown in initView, its
	 * message is swapped before each update_state thread, and the handler cases dismiss it.
	 */
	ProgressDialog pd = null;

	/**
	 * state comes from the order_state extra and picks both the button labels and what each click
	 * does. edit_flag is read only by discountInfo. unit, pay_type, nurse_name, nurse_sex,
	 * nurse_phone and check_result are filled by the load thread for setValue.
	 */
	private String type_id, rec_id, userid, serviceid, pay_type, unit,
			state, edit_flag, money, real_pay, nurse_name, nurse_sex,
			nurse_phone, discount, city_id, check_result;

	private TextView txt_price;
	private int position;
	/**
	 * Request codes; only select_member is checked, in onActivityResult.
	 */
	private static final int select_date = 3;
	private static final int select_member = 5;
	private static final int select_address = 6;

	private String BaseUrl;
	private Thread myThread;

	/**
	 * po is the single order object. The load thread overwrites it, select_date replaces its start
	 * time before a repost, and the edit screen receives it whole.
	 */
	PeihuOrder po = new PeihuOrder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The cast holds only if GlobalVar is the application class declared for this app.
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();

		Intent intent = getIntent();
		rec_id = appState.trimStr(intent.getStringExtra("rec_id"));

		city_id = appState.getCityId();

		// position is only echoed back in the back-navigation result so the caller can find its
		// row; a missing extra gives 0.
		position = intent.getIntExtra("position", 0);

		edit_flag = appState.trimStr(intent.getStringExtra("edit_flag"));
		// state is not trimmed and must be non-null, because initView calls equals on it straight
		// away.
		state = intent.getStringExtra("order_state");

		// initView runs before mHandler exists. Nothing posts to the handler until onResume starts
		// load_data, and Android calls onResume only after onCreate returns.
		initView();

		// The no-argument Handler binds to the main thread's Looper, so worker threads post result
		// codes here and all UI work runs on the main thread. Codes: 0 loaded, 2 and 3 load
		// errors, 4/6 cancel success/failure, 5/7 repost, 8/9 delete.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {

				case 0:
					// pd needs no null check here, since initView creates it before any load can
					// post 0.
					pd.dismiss();
					setValue();
					break;
				case 1: 
					if (pd != null)
						pd.dismiss();
					Toast.makeText(getApplicationContext(),
							"陪诊预约失败，请检查网络设置！!", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					if (pd != null)
						pd.dismiss();
					Toast.makeText(order_peihu_detail.this, "数据读取错误！", Toast.LENGTH_LONG)
							.show();
					break;

				case 3:
					if (pd != null)
						pd.dismiss();
					Toast.makeText(order_peihu_detail.this,
							"数据读取错误！", Toast.LENGTH_LONG).show();
					break;
				case 4:
					if (pd != null)
						pd.dismiss();
					Toast.makeText(order_peihu_detail.this, "订单取消成功！", Toast.LENGTH_LONG)
							.show();

					// Result type 1 tells the caller to drop rec_id. It must be set before finish
					// so that it is delivered.
					setResultToFragment(1);
					finish();
					break;
				case 5:
					if (pd != null)
						pd.dismiss();
					Toast.makeText(order_peihu_detail.this,
							 "陪诊单已重新发布！", Toast.LENGTH_LONG).show();
					// A successful repost closes the screen without calling setResultToFragment.
					finish();
					break;

				case 6:
					if (pd != null)
						pd.dismiss();
					Toast.makeText(order_peihu_detail.this, "陪诊单取消失败！", Toast.LENGTH_LONG)
							.show();
					break;

				case 7:
					if (pd != null)
						pd.dismiss();
					Toast.makeText(order_peihu_detail.this,
							"陪诊单重新发布失败！", Toast.LENGTH_LONG).show();
					break;
				case 8:
					if (pd != null)
						pd.dismiss();
					Toast.makeText(order_peihu_detail.this, "陪诊单删除成功！", Toast.LENGTH_LONG)
							.show();
					setResultToFragment(1);
					finish();
					break;
				case 9:
					if (pd != null)
						pd.dismiss();
					Toast.makeText(order_peihu_detail.this, "陪诊单删除失败！", Toast.LENGTH_LONG)
							.show();
					// A failed delete also closes the screen, without setting the removal result.
					finish();
					break;

				default:
					break;
				}
			}
		};

	}

	private void initView() {
		setContentView(R.layout.order_peihu_detail);

		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		TextView tvTop = (TextView) findViewById(R.id.tvTop);
		tvTop.setText("陪护登记表");
		// The shared title bar's finish button is hidden; leaving the screen goes through the back
		// button.
		findViewById(R.id.b_finish).setVisibility(View.GONE);

		edt_title = (EditText) findViewById(R.id.edt_title);
		edt_orderid = (EditText) findViewById(R.id.edt_orderId);
		edt_posttime = (EditText) findViewById(R.id.edt_posttime);
		edt_city = (EditText) findViewById(R.id.edt_city);
		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_phone = (EditText) findViewById(R.id.edt_phone_no);
		edt_address = (EditText) findViewById(R.id.edt_address);
		edt_starttime = (EditText) findViewById(R.id.edt_firstday);
		edt_days = (EditText) findViewById(R.id.edt_days);
		edt_ifSelfCare = (EditText) findViewById(R.id.edt_careself);
		edt_detail = (EditText) findViewById(R.id.edt_detail);
		edt_state = (EditText) findViewById(R.id.edt_state);
		pay_state = (EditText) findViewById(R.id.pay_state);
		txt_price = (TextView) findViewById(R.id.txt_price);

		btn_pay = (Button) findViewById(R.id.btn_buy);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		// For state "0" the bottom bar is left to setValue. State "1" and every other value hide
		// the bar at once. A state other than "0", "1" or "2" gets labels, but eventAction gives
		// its clicks no action.
		if (state.equals("0")) {
			btn_edit.setText("修改");
			btn_cancel.setText("取消");
		} else if (state.equals("1")) {
			btn_edit.setText("再次看病");
			btn_cancel.setText("取消");
			findViewById(R.id.line_bottom).setVisibility(View.GONE);
		} else {
			btn_edit.setText("重新发布");
			btn_cancel.setText("删除");
			findViewById(R.id.line_bottom).setVisibility(View.GONE);
		}

		lab_money = (TextView) findViewById(R.id.lab_money);
		real_pay = money;

		// The dialog is up before any request starts; the load begun in onResume dismisses it
		// through case 0 or an error case.
		eventAction();

		pd = new ProgressDialog(order_peihu_detail.this);
		pd.setCancelable(false);
		pd.setMessage("正在加载数据，请稍候......");
		pd.show();

	}
		
	/**
	 * With edit_flag "1" only real_pay goes into txt_price. Otherwise discount "1" means full
	 * price, and any other value is a fraction of money. Example: discount "0.8" and money "150"
	 * give "8.0折" and 0.8 × 150 = 120.0, formatted by DecimalFormat("0") as "120". Half values
	 * round to even, so 120.5 would give "120". If either string fails to parse, the exception is
	 * swallowed and lab_money stays unchanged.
	 */
	public void discountInfo() {
		String dis_temp;
		if (edit_flag.equals("1")) {
			txt_price.setText("实际支付：" + real_pay + "元");
		} else {
			if (discount.equals("1")) { // 未打折
				lab_money.setText("实际支付：" + real_pay + "元");
			} else {
				try {
					Double discount_d = (Double.valueOf(discount).doubleValue() * 10);
					dis_temp = Double.toString(discount_d.doubleValue());

					String temp = "折扣：" + dis_temp + "折优惠";

					double tt = (Double.valueOf(discount).doubleValue() * Double
							.valueOf(money).doubleValue());
					DecimalFormat df = new DecimalFormat("0");
					int i = Integer.parseInt(df.format(tt));
					real_pay = Integer.toString(i);

					lab_money.setText(temp + "  实际支付：" + real_pay + "元");

				} catch (Exception ex) {

				}
			}

		}

	}

	private void eventAction() {

		// 修改/再次看病
		btn_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// In state "0" the order is edited in cost_input_peihu with edit_flag "1" and the
				// whole po. No result is requested, so the edit shows only through the reload in
				// onResume. States "1" and "2" repost through ask_will_issue.
				if (state.equals("0"))
				{
					Intent it = new Intent(order_peihu_detail.this,
							cost_input_peihu.class);

					Bundle bundle = new Bundle();
					bundle.putString("edit_flag", "1");
					bundle.putString("unit", unit);
					bundle.putString("discount", discount);

					bundle.putSerializable("peihu_order", po);
					bundle.putString("rec_id", rec_id);
					bundle.putString("serviceid", serviceid);

					it.putExtras(bundle);

					order_peihu_detail.this.startActivity(it);
				} else if (state.equals("1"))
				{
					ask_will_issue();
				} else if (state.equals("2"))
				{
					ask_will_issue();
				}
			}
		});

		// 取消/删除
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only state "0" cancels (update_state "0"). States "1" and "2" both delete the
				// record, and state "1" keeps the 取消 label that initView gave it.
				if (state.equals("0"))
				{
					ask_will_cancel(); // 询问是否取消
				} else if (state.equals("1"))
				{
					ask_will_delete(); // 询问是否删除
				} else if (state.equals("2"))
				{
					ask_will_delete(); // 询问是否删除
				}
			}
		});

		// 去付款
		btn_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Payment happens in pay_confirm; when the user comes back, onResume reloads the
				// new pay state.
				call_pay_confirm();
			}
		});

		ImageButton btnBack = (ImageButton) this.findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Going through onBackPressed means the back button also sets the modify_order
				// result.
				onBackPressed();
			}
		});

	}

	// MotionEvent类是用于传递各种交互动作的事件数据，除了常见的触摸外还有轨迹球等引起的动作。
	// 当我们触摸屏幕的时候会触发此方法
	/**
	 * 按下屏幕时隐藏软键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Activity.onTouchEvent receives only touches that no view consumed, so this hides the
		// keyboard when the user taps outside the fields. The event still reaches the default
		// handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Without a focused view or window token there is no keyboard to hide.
			if (this.getCurrentFocus() != null
					&& this.getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	Handler mHandler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Copies the chosen contact into the name, address and phone fields. Only these views
		// change; po is not updated.
		if (requestCode == select_member) {
			edt_name.setText(data.getStringExtra("c_name"));
			edt_address.setText(data.getStringExtra("address"));
			edt_phone.setText(data.getStringExtra("phone"));
		}
	}

	/**
	 * rec_type 1 means rec_data holds the parsed array. 2 means the server answered 40024 or some
	 * step threw. 3 means a status other than 200. load_data forwards 2 and 3 unchanged as handler
	 * codes.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}

	/**
	 * Blocking GET of the record's details, so it must run off the main thread. It also refreshes
	 * BaseUrl and the userid field that the update threads later sign with.
	 */
	public Return_Type getJson(int from, int step, String rec_type) {
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getLoginUserId();
		List<NameValuePair> list = new ArrayList<NameValuePair>();

		list.add(new BasicNameValuePair("userid", userid + ""));

		list.add(new BasicNameValuePair("type", "get_peihu_detail"));

		list.add(new BasicNameValuePair("rec_id", rec_id));

		// para is derived by MD5_url from userid and the timestamp da, and both go into the query.
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		list.add(new BasicNameValuePair("para", para));
		list.add(new BasicNameValuePair("da", da));

		Return_Type ret = new Return_Type();

		try {

			String paramString = URLEncodedUtils.format(list, HTTP.UTF_8);

			String httpUrl = BaseUrl + "get_bill.php" + "?" + paramString;

			HttpGet httpRequest = new HttpGet(httpUrl);

			HttpClient httpclient = new DefaultHttpClient();

			// Connecting may take up to 15 s and each read may wait up to 60 s. A timeout throws
			// and ends as rec_type 2.
			httpclient.getParams()
					.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
							15000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					60000);

			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined without separators, so a multi-line body is compared and parsed
				// as one string.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat1", ">>>>>>" + builder.toString());

				// The exact body 40024 maps to rec_type 2. Any other body must be a JSON array;
				// one that is not throws into the catch and also gives 2.
				if (!builder.toString().equals("40024"))
				{
					JSONArray json = new JSONArray(builder.toString());
					ret.rec_type = 1;
					ret.rec_data = json;
					return ret;
				} else {
					ret.rec_type = 2;
					ret.rec_data = null;
					return ret;
				}

			} else {
				// A status other than 200 leaves rec_data null; load_data posts this as code 3.
				ret.rec_type = 3;
				ret.rec_data = null;
			}

		} catch (Exception e) {
			ret.rec_type = 2;
			ret.rec_data = null;
		}
		return ret;
	}

	public void load_data() {
		// All parsing happens here. The main thread touches po and the fields only after the
		// posted message, so these writes come before setValue reads them.
		myThread = new Thread() {

			public void run() {
				Looper.prepare();
				try {

					Return_Type result = getJson(0, 10, "");

					// If this thread was interrupted during the request, nothing is posted and pd
					// stays on screen.
					if (!this.isInterrupted()) {

						if (result.rec_type == 1) {

							String fromLoad = "";
							fromLoad = fromLoad + result.rec_data.length();

							GlobalVar appState = ((GlobalVar) getApplicationContext());
							// Each record overwrites the same po and fields, so when there are
							// several, the last one is shown. getString throws on any missing key,
							// which posts 2 through the catch.
							for (int i = 0; i < result.rec_data.length(); i++) {
								JSONObject obj = result.rec_data.getJSONObject(i);

								// rec_id is replaced by the server's id, which cancel, delete,
								// repost and payment then use.
								rec_id = appState.trimStr(obj.getString("id"));

								serviceid = appState.trimStr(obj
										.getString("serviceid"));

								po.setCityName(appState.trimStr(obj
										.getString("city")));
								// The order id shown and sent to payment is the serviceid, not the
								// record id.
								po.setOrderId(appState.trimStr(obj
										.getString("serviceid")));
								po.setOrderTitle(appState.trimStr(obj
										.getString("title")));
								po.setName(appState.trimStr(obj
										.getString("cname")));
								po.setPhoneNO(appState.trimStr(obj
										.getString("phone")));
								po.setAddress(appState.trimStr(obj
										.getString("hos_address")));
								po.setStarttime(appState.trimStr(obj
										.getString("start_time")));

								po.setPostTime(appState.trimStr(obj
										.getString("posttime")));

								po.setPrice(appState.trimStr(obj
										.getString("money")));

								po.setState(appState.trimStr(obj
										.getString("state")));
								po.setPay_type(appState.trimStr(obj
										.getString("pay_type")));
								unit = appState.trimStr(obj.getString("unit"));

								po.setDays(appState.trimStr(obj
										.getString("days")));
								po.setIfSelfCare(appState.trimStr(obj
										.getString("care")));
								po.setDetail(appState.trimStr(obj
										.getString("memo")));
								pay_type = appState.trimStr(obj
										.getString("pay_type"));
								serviceid = appState.trimStr(obj
										.getString("serviceid"));
								unit = appState.trimStr(obj.getString("unit"));

								nurse_name = appState.trimStr(obj
										.getString("nurse_name"));
								nurse_sex = appState.trimStr(obj
										.getString("nurse_sex"));
								nurse_phone = appState.trimStr(obj
										.getString("nurse_phone"));
								
								check_result=appState.trimStr(obj.getString("check_result"));

								Log.i("here", "---------------------go");

							}
							// An empty array has no record to show: a read error.
							if (!this.isInterrupted()) {

								mHandler.sendEmptyMessage(result.rec_data.length() > 0 ? 0 : 2);
							}
							return;
						} else {
							// rec_type 2 and 3 line up with handler cases 2 and 3.
							mHandler.sendEmptyMessage(result.rec_type);
							return;
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any parse failure, including a missing key, shows as the data-read error.
					mHandler.sendEmptyMessage(2);
				}

			}
		};
		myThread.start();
	}

	/**
	 * Must run on the main thread after a successful load, because it reads what the load thread
	 * filled. Example: title "X", price "80" and unit "天" give the heading "X ￥80元 /天".
	 */
	private void setValue() {
		edt_title.setText(po.getOrderTitle() + " ￥" + po.getPrice() + "元 /"
				+ unit);
		edt_orderid.setText(po.getOrderId());
		edt_posttime.setText(po.getPostTime());
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		// The weekday for the start time is appended to it in the start-time field.
		String week = appState.getWeek(po.getStarttime());
		edt_city.setText(po.getCityName());
		edt_name.setText(po.getName());
		edt_phone.setText(po.getPhoneNO());
		edt_address.setText(po.getAddress());
		edt_days.setText(po.getDays() + " 天");
		edt_starttime.setText(po.getStarttime() + " " + week);
		edt_ifSelfCare.setText(po.getIfSelfCare());
		edt_detail.setText(po.getDetail());
		txt_price.setText("金额：" + po.getPrice() + " 元");

		edt_state.setTextColor(getResources().getColor(R.color.color_cheng));
		pay_state.setTextColor(getResources().getColor(R.color.color_cheng));
		
		// A non-empty nurse_name means the order was taken. Only its first character is shown,
		// with 先生 for nurse_sex "1" and 姑娘 for any other value. With no nurse, pay_type "0" asks
		// for payment and any other value asks the user to wait.
		String ordertemp;
		if (!nurse_name.equals("")) {
			String xing = nurse_name.substring(0, 1);
			if (nurse_sex.equals("1")) {
				ordertemp = "已接单  护士：" + xing + "先生   联系电话："
						+ nurse_phone;
			} else {
				ordertemp = "已接单  护士：" + xing + "姑娘   联系电话：" + nurse_phone;
			}

		} else {
			if (pay_type.equals("0")) {
				ordertemp = "未有护士接单，请确认付款！";
			} else {
				ordertemp = "未有护士接单，请耐心等待！";
			}
		}

		// pay_type "0" is unpaid. "5" is on-site payment, whose status comes from check_result
		// ("0" unpaid, anything else paid). Every other value counts as paid.
		if (pay_type.equals("0")) {
			pay_state.setText("未付款");
		} else if (pay_type.equals("5")) {
			
			if (check_result.equals("0"))
			{
				pay_state.setText("现场付款：未支付");
			}else
			{
				pay_state.setText("现场付款：已支付");
			}
		}
		else
		{
			pay_state.setText("已付款");
		}
		edt_state.setText(ordertemp);

		if (state.equals("0")) {
		} else if (state.equals("1")) {
		} else if (state.equals("2")) {
		}

		RelativeLayout line_bottom = (RelativeLayout) findViewById(R.id.line_bottom);

		// The pay/edit/cancel bar shows only for an unpaid order in state "0". This overrides the
		// visibility set in initView and is applied again after each reload.
		if (pay_type.equals("0") && state.equals("0")) // 未付款
		{
			line_bottom.setVisibility(View.VISIBLE);
		} else {
			line_bottom.setVisibility(View.GONE);
		}

	}

	/**
	 * Gives pay_confirm the title, the serviceid-based order id, the price as the amount to pay
	 * and the record id; from_form marks the caller. No result is awaited.
	 */
	private void call_pay_confirm() {
		Intent i = new Intent(this, pay_confirm.class);

		Bundle bundle = new Bundle();
		bundle.putString("order_title", po.getOrderTitle());
		bundle.putString("serviceid", po.getOrderId());
		bundle.putString("pay_money", po.getPrice());

		bundle.putString("rec_id", rec_id);

		bundle.putString("from_form", "from_form");

		i.putExtras(bundle);
		startActivity(i);

	}

	/**
	 * A repost asks first, then select_date picks the new start date, and only that dialog's
	 * confirm starts the request. setCancelable(false) lets the dialog close only through its
	 * buttons.
	 */
	private void ask_will_issue() {
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要重新发布此陪诊单吗？")

				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								select_date();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).setCancelable(false).show();

	}

	private void ask_will_delete() {
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要删除此陪诊单吗？")

				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The shared pd is shown again with a delete message. update_state
								// code "2" reports back as handler code 8 or 9.
								pd.setMessage("正在删除陪诊单,请稍候......");
								pd.show();

								myThread = new update_state(rec_id, "2", userid);
								myThread.start(); // 启动线程

							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).setCancelable(false).show();

	}

	private void ask_will_cancel() {
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要取消此陪诊单吗？")

				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// update_state code "0" reports back as handler code 4 on success
								// or 6 on failure.
								pd.setMessage("正在取消陪诊单,请稍候......");
								pd.show();

								myThread = new update_state(rec_id, "0", userid);
								myThread.start(); // 启动线程

							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).setCancelable(false).show();
	}

	private void select_date() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_dialog, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		builder.setView(view);

		// The picker starts at today's date, whatever the order's previous start time was.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);

		int inType = edt_starttime.getInputType(); // 当前类型
		edt_starttime.setInputType(InputType.TYPE_NULL); // 设置无光标
		edt_starttime.setInputType(inType); // 设置原有类型

		// Once setValue has run, the field holds the start time plus a space and weekday, so this
		// index stays within the text.
		edt_starttime.setSelection(po.getStarttime().length()); // 定位光标在结尾

		builder.setTitle("选取就医时间");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();

				String month, da;

				// DatePicker months are 0-based, so 1 is added, and month and day are padded to
				// two digits. Month index 2 and day 5 give "03" and "05", so the stored start time
				// looks like year-03-05.
				if ((datePicker.getMonth() + 1) < 10) {
					month = "0"
							+ String.valueOf(datePicker.getMonth() + 1);
				} else {
					month = String.valueOf(datePicker.getMonth() + 1);
				}

				if (datePicker.getDayOfMonth() < 10) {
					da = "0"
							+ String.valueOf(datePicker.getDayOfMonth());
				} else {
					da = String.valueOf(datePicker.getDayOfMonth());
				}
				// The start time must be set before the thread starts, because update_state "1"
				// sends po.getStarttime() as start_time. It stays changed even if the repost
				// fails.
				po.setStarttime(sb.append(String.valueOf(datePicker.getYear()))
						.append("-").append(month).append("-").append(da)
						.toString());

				pd.setMessage("正在重新发布陪诊单,请稍候......");
				pd.show();

				myThread = new update_state(rec_id, "1", userid);
				myThread.start(); // 启动线程
				dialog.cancel();

			}
		});
		builder.setNegativeButton("取消", null);

		builder.create().show();

	}

	/**
	 * Sends one state change for the record and posts the outcome to mHandler. t_state "0"
	 * cancels, "1" reposts with the new start time and city, and "2" deletes. The code selects the
	 * action type and is also sent as state.
	 */
	public class update_state extends Thread {

		private String t_recid;
		private String t_state;
		private String t_userid;

		public update_state(String temp_rec_id, String temp_state,
				String temp_userid) {

			this.t_recid = rec_id;
			this.t_state = temp_state;
			this.t_userid = temp_userid;

		}

		@Override
		public void run() {
			try {
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				BaseUrl = appState.getHost();

				List<NameValuePair> list = new ArrayList<NameValuePair>();

				list.add(new BasicNameValuePair("userid", t_userid));

				// Any other t_state adds no type parameter; the callers shown pass only "0", "1"
				// or "2".
				if (t_state.equals("0")) {
					list.add(new BasicNameValuePair("type", "rec_list_cancel"));

				} else if (t_state.equals("1")) {
					list.add(new BasicNameValuePair("type", "rec_list_repeat"));
					list.add(new BasicNameValuePair("start_time", po
							.getStarttime()));

					// city_id is the app's city, read once in onCreate.
					list.add(new BasicNameValuePair("city_id", city_id));

				} else if (t_state.equals("2")) {
					list.add(new BasicNameValuePair("type", "rec_list_delete"));
				}

				list.add(new BasicNameValuePair("rec_id", t_recid));
				list.add(new BasicNameValuePair("state", t_state));

				String da = GlobalVar.get_date_time();
				// para is signed with the activity's userid field, not t_userid. The shown callers
				// pass that same field, so the two agree. userid is only set once getJson has run.
				String para = GlobalVar.MD5_url(userid, da);
				list.add(new BasicNameValuePair("para", para));
				list.add(new BasicNameValuePair("da", da));

				String paramString = URLEncodedUtils.format(list, HTTP.UTF_8);

				// Built in a local, so the BaseUrl field that the detail load reads stays the host.
				String httpUrl = BaseUrl + "get_bill.php" + "?" + paramString;
				HttpGet httpRequest = new HttpGet(httpUrl);
				HttpClient httpclient = new DefaultHttpClient();

				httpclient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
				httpclient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 60000);

				// The HTTP status is not checked here. Whatever body comes back must be a JSON
				// object with a Tag.
				HttpResponse httpResponse = httpclient.execute(httpRequest); // 执行

				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat_22", ">>>>>>" + builder.toString());

				// A body that is not a JSON object, or has no Tag, throws and is reported as this
				// action's failure code.
				JSONObject josn = new JSONObject(builder.toString());
				String t_Tag = josn.getString("Tag");

				// Tag 20010 is success and posts 4, 5 or 8 by t_state. Any other Tag posts 6, 7 or
				// 9.
				if (t_Tag.equals("20010")) // 操作成功
				{
					if (t_state.equals("0")) {
						mHandler.sendEmptyMessage(4);
					} else if (t_state.equals("1")) {
						mHandler.sendEmptyMessage(5);
					} else if (t_state.equals("2")) {
						mHandler.sendEmptyMessage(8);
					}
				} else {

					if (t_state.equals("0")) {
						mHandler.sendEmptyMessage(6);
					} else if (t_state.equals("1")) {
						mHandler.sendEmptyMessage(7);
					} else if (t_state.equals("2")) {
						mHandler.sendEmptyMessage(9);
					}
				}

			}

			catch (Exception e) {
				e.printStackTrace();

				// Network or parse failures post the same failure codes, so the handler still
				// dismisses pd.
				if (t_state.equals("0")) {
					mHandler.sendEmptyMessage(6);
				} else if (t_state.equals("1")) {
					mHandler.sendEmptyMessage(7);
				} else if (t_state.equals("2")) {
					mHandler.sendEmptyMessage(9);
				}

			}
		}
	}

	/**
	 * 
	 * 设置返回给上一页的结果
	 */
	private void setResultToFragment(int type) {
		// Type 0 sends the row position and display fields as modify_order. Type 1 sends the
		// record id as remove_record. Any other type sends an empty bundle. Both use result code
		// 4000, so the caller tells them apart by the type extra.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		if (type == 0) {
			bundle.putInt("position", position);
			bundle.putString("type", "modify_order");
			// hos_name takes the address, which the load filled from the server's hos_address.
			bundle.putString("hos_name", po.getAddress());
			bundle.putString("cname", po.getName());
			bundle.putString("start_time", po.getStarttime());

			bundle.putString("post_time", po.getPostTime());

			bundle.putString("pay_type", pay_type);

		} else if (type == 1) {
			bundle.putString("rec_id", rec_id);

			bundle.putString("type", "remove_record");
		}

		intent.putExtras(bundle);
		setResult(4000, intent);
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setResultToFragment(0);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on every resume picks up changes made in the edit and payment screens. The
		// first time, it completes the load that initView's progress dialog is waiting for.
		load_data();
	}

}
