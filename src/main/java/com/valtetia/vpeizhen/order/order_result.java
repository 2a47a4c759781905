/*
 * Shows the logged-in user's orders as a paged list under three tab buttons, each tied to a status
 * code of "0", "1" or "2" that is sent to the server's get_bill.php endpoint. onActivityCreated
 * builds the list, its footer button, a progress dialog and the row adapter, then starts the first
 * load for tab "0". load_data runs getJson on a worker thread with fromLoad, LoadStep and
 * pre_button. Results return through myHandler on the UI thread, whose message codes 1 to 4 mirror
 * Return_Type.rec_type. Switching tabs clears mList and resets the offset first, while paging
 * appends rows and advances fromLoad by their count. Tapping a row opens a detail screen, whose
 * result edits or removes that row in place.
 */
package com.valtetia.vpeizhen.order;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.overlay.BusRouteOverlay;
import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.GlobalVar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class order_result extends Fragment {
	private SimpleAdapter mAdapter;
	/**
	 * Backing list of mAdapter; rows are appended only on the UI thread in message 1 and cleared
	 * before each tab's first load.
	 */
	private List<Map<String, Object>> mList;
	/** The rows list of the latest load_data; an older load's rows are dropped. */
	private List<Map<String, Object>> loading;
	/**
	 * Offset sent as "from": it grows by each page's row count and drops by one per removed row,
	 * so the next page starts after the rows already shown.
	 */
	private int fromLoad = 0;
	/**
	 * Sent as "to"; every fresh load resets it to 10.
	 */
	private int LoadStep = 10;
	private String filter_user = "";
	private TextView mTextView;
	private LinearLayout my_tab;
	private View loadMoreView;
	private Button btn_1;
	private Button btn_2;
	private Button btn_3;
	private Button loadMoreButton;
	private AsyncImageTask imageTask;
	private Thread myThread;
	/**
	 * Code of the selected tab ("0", "1" or "2"); it is sent as rec_type and picks the empty-list
	 * text, and clicking the tab that already matches it does nothing.
	 */
	private String pre_button;
	/**
	 * Set by getJson on the worker thread; the adapter later uses it to URL-encode picture paths.
	 */
	private String userid;
	/**
	 * Server root taken from GlobalVar in getJson and reused by the adapter to build picture URLs.
	 */
	private String BaseUrl;
	private ImageView img;
	private ListView mListView1;
	private ListView mListView2;
	private TabHost tabs;
	private ListView mListView;
	private BusRouteOverlay routeOverlay;
	private String rec_type;
	/**
	 * One dialog shared by every load; each handler case dismisses it, and cancelling it
	 * interrupts myThread.
	 */
	private ProgressDialog pd1;
	private String unit;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.order_result, null);
	}
	/**
	 * Builds the screen once the activity exists; pre_button must be set before initView so the
	 * tab listeners never compare against null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pre_button="0";
		mTextView = (TextView) getView().findViewById(R.id.tvTop);
		mTextView.setText("陪诊单");
		ImageButton mImageButton=(ImageButton)getView().findViewById(R.id.ib_top);
		mImageButton.setVisibility(View.GONE);
		mList = new ArrayList<Map<String, Object>>();
		Button btn_finish = (Button) getView().findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);
		btn_finish.setText("删除");
		btn_finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				routeOverlay.zoomToSpan();
			}
		});
		imageTask = new AsyncImageTask();
		pd1 = new ProgressDialog(getActivity());
		pd1.setCancelable(true);// 设置进度条是否可以按退回键取消
		pd1.setCanceledOnTouchOutside(false);
		// Interrupting only sets the worker's flag; the worker checks it after getJson returns and
		// again before posting rows, so a cancelled load posts no rows.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (myThread != null)
					myThread.interrupt();
				myThread = null;
			}
		});
		initView();
		loadMoreView = getActivity().getLayoutInflater().inflate(
				R.layout.loadmore, null);
		loadMoreView.setVisibility(View.GONE);
		loadMoreButton = (Button) loadMoreView
				.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				// Loads only when GlobalVar reports a connection; otherwise a toast appears and
				// nothing is requested.
				if (appState.isNetConnected()) {
					loadMoreButton.setText("数据加载中...");
					// Uses the current fromLoad, so the next page is appended after the rows
					// already shown.
					load_data();
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							"网络连接错误！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		mListView = (ListView) getView().findViewById(R.id.listview);
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(loadMoreView);
		// The rows carry no "img" key; every label and the picture are filled in by the overridden
		// getView below.
		String[] mFrom = new String[] { "img" };
		int[] mTo = new int[] { R.id.img };
		mListView.setEmptyView(getView().findViewById(R.id.my_text));
		mAdapter = new SimpleAdapter(getActivity(), mList,
				R.layout.order_result_item, mFrom, mTo) {
			// Each row map must hold every key that load_data puts, since each value is read with
			// toString and a missing key throws.
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				String hos_name = appState.trimStr(map.get("hos_name")
						.toString());
				String cname = appState.trimStr(map.get("cname").toString());
				String money = appState.trimStr(map.get("money").toString());
				String start_time = appState.trimStr(map.get("start_time")
						.toString());
				String title = appState
						.trimStr(map.get("title").toString());
				String state = appState.trimStr(map.get("state").toString());
				String posttime = appState
						.trimStr(map.get("posttime").toString());
				String serviceid = appState.trimStr(map.get("serviceid")
						.toString());
				unit = appState.trimStr(map.get("unit").toString());
				String order_type=map.get("order_type").toString();
				TextView lab_order_name = (TextView) view
						.findViewById(R.id.lab_order_name);
				// E.g. title "X", money "100", unit "天" gives "X (100 元/天)".
				title = title + " ("+money+" 元/"+unit+")";
				lab_order_name.setText(title);
				TextView lab_serviceid = (TextView) view
						.findViewById(R.id.lab_serviceid);
				serviceid = "订单编号：" + serviceid;
				lab_serviceid.setText(serviceid);
				TextView lab_hos_dep = (TextView) view
						.findViewById(R.id.lab_hos_dep);
				String hos_dep="";
				// The same hos_name value is labelled as hospital name for order_type "0" and as
				// hospital address for every other type.
				if(order_type.equals("0"))
				{
				 hos_dep = "医院名称：" + hos_name + " ";
				}else
				{
					 hos_dep = "医院地址：" + hos_name + " ";
				}
				lab_hos_dep.setText(hos_dep);
				TextView lab_name = (TextView) view.findViewById(R.id.lab_name);
				cname = "服务对象：" + cname;
				lab_name.setText(cname);

				TextView lab_start_time = (TextView) view
						.findViewById(R.id.lab_start_time);
				String str = appState.getWeek(start_time);
				start_time = "预约日期：" + start_time + "  " + str;
				lab_start_time.setText(start_time);
				String pay_type = appState
						.trimStr(map.get("pay_type").toString());
				TextView lab_state = (TextView) view
						.findViewById(R.id.lab_state);
				// Keeps the first 16 characters of posttime; a shorter value makes substring
				// throw.
				String post_time_text = "订单发布：" + posttime.substring(0, 16);
				String temp_state = "";
				// pay_type "0" shows unpaid, "5" shows pay on site, and any other value shows
				// paid.
				if(pay_type.equals("0"))
				{
					temp_state="  未付款";	
				}else if(pay_type.equals("5"))
				{
					temp_state="  现场支付";	
				}else
				{
					temp_state="  已付款";	
				}

				// The orange span covers only the payment part: "订单发布：" is 5 characters plus 16
				// gives i = 21, and "  未付款" gives j = 5, so characters 21 to 26 are coloured.
				int i = post_time_text.length();
				int j = temp_state.length();
				SpannableStringBuilder builder = new SpannableStringBuilder(
						post_time_text + temp_state);
				ForegroundColorSpan ye_span = new ForegroundColorSpan(
						Color.parseColor("#FF8C00"));
				builder.setSpan(ye_span, i, i + j,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				lab_state.setText(builder);

				img = (ImageView) view.findViewById(R.id.img);
				Log.d("report", "正在更新界面！");


				String headpic = map.get("headpic").toString();
				String imgUrl = BaseUrl + headpic;
				// The tag lets the download callback find the view now showing this position; a
				// recycled view retagged for another row is not updated.
				img.setTag(position);
				String cacheDir = Environment.getExternalStorageDirectory()
						.getPath() + "/zhuixunbao/";
				// Falls back to the default picture when headpic is the text "null", is empty, or
				// resolves outside the cache folder, e.g. a path with "../" segments.
				if (headpic.equals("null") || headpic.equals("")
						|| !isInsideFolder(cacheDir, cacheDir + headpic)) {
					img.setImageResource(R.drawable.person_default);
				} else {
					String path = cacheDir + headpic;
					File f = new File(path);
					// A cached picture is decoded on the UI thread, with no download.
					if (f.exists()) {
						try {
							FileInputStream fis = new FileInputStream(path);
							Bitmap bit = BitmapFactory.decodeStream(fis);
							img.setImageBitmap(bit);
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						// The default picture stays until the download callback replaces it.
						img.setImageResource(R.drawable.person_default);
						try {
							// Only the userid part of headpic is URL-encoded; if encoding fails,
							// imgUrl keeps its earlier BaseUrl + headpic value.
							imgUrl = headpic.replace(userid,
									URLEncoder.encode(userid, "utf-8"));
							imgUrl = BaseUrl + imgUrl;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						imageTask.loadImage(position, imgUrl, path,
								new AsyncImageTask.ImageCallback() {
									public void imageLoaded(
											Drawable imageDrawable,
											int imageViewTag, String mypath) {
										// The view is updated only if a row with that tag is still
										// attached, and the file is written only when the cache
										// does not already hold it.
										if (imageDrawable != null) {
											ImageView mainBg = (ImageView) mListView
													.findViewWithTag(imageViewTag);
											if (mainBg != null) {
												mainBg.setImageDrawable(imageDrawable);
												File f = new File(mypath);
												if (!f.exists())
													GlobalVar
															.Save_drawable_to_file(
																	imageDrawable,
																	mypath);
											}
										}
									}
								});
					}
				}
				return view;
			}
		};
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				String rec_id = map.get("id").toString();
				String need_doctor = map.get("need_doctor").toString();
				String state = map.get("state").toString();
				String order_type=map.get("order_type").toString();
				if(order_type.equals("0"))
				{
					Intent i = new Intent(getActivity(), order_detail.class);
				// send their info,such as tab,position,etc
					  Bundle bundle = new Bundle();
					  bundle.putInt("position", position);
					  bundle.putString("rec_id", rec_id);
					  bundle.putString("order_type", order_type);					  
					  bundle.putString("order_state", state);
					  bundle.putString("need_doctor", need_doctor);
					  i.putExtras(bundle);
					  // Request code 4000 is the one onActivityResult acts on.
					  startActivityForResult(i, 4000);
				}else//配护单，没有预约挂号
				{
					Intent i = new Intent(getActivity(), order_peihu_detail.class);
					// send their info,such as tab,position,etc
						  Bundle bundle = new Bundle();
						  bundle.putInt("position", position);
						  bundle.putString("rec_id", rec_id);
						  bundle.putString("order_type", order_type);
						  bundle.putString("order_state", state);
						  i.putExtras(bundle);
						  startActivityForResult(i, 4000);
					
				}
			}
		});
		mListView.setEmptyView(getActivity().findViewById(R.id.my_text));
		pd1.setMessage("正在加载数据,请稍候......");
		// First load for tab "0", shown under the dialog; the list is cleared and the offset reset
		// just as a tab click does.
		pd1.show();
		mList.clear();
		pre_button="0";
		fromLoad = 0;
		LoadStep = 10;
		load_data();
	}

	/**
	 * Canonical paths resolve ".." and links; the trailing separator stops "/x/zhuixunbao2/a" from
	 * matching base "/x/zhuixunbao/". An IOException yields false, so the row shows the default
	 * picture.
	 */
	private static boolean isInsideFolder(String baseDir, String path) {
		try {
			String basePath = new File(baseDir).getCanonicalPath()
					+ File.separator;
			return new File(path).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Wires the three tab buttons, which share one pattern: highlight the clicked tab, then reload
	 * from offset 0 with that tab's code.
	 */
	private void initView() {
		 btn_1 = (Button) getView().findViewById(R.id.btn_1);
		 btn_1.setOnClickListener(new View.OnClickListener(
		
		 ) {
		
		 @Override
		
		 public void onClick(View v) {
		
		 // A click on the tab already selected is ignored, so no duplicate load starts.
		 if (!pre_button.equals("0")) {  //0 waiting  1 finished 2 closed
		
		 ColorStateList whiteColor = getResources().getColorStateList(
		
		 R.color.qzone_white);
		
		 btn_1.setTextColor(whiteColor);
		
		 ColorStateList main_tab_color = getResources()
		
		 .getColorStateList(R.drawable.main_color);
		
		 btn_2.setTextColor(main_tab_color);
		
		 btn_3.setTextColor(main_tab_color);
		
		
		
		 // my_tab is looked up on every click; its background marks the left, middle or right tab.
		 my_tab = (LinearLayout) getView().findViewById(R.id.my_tab);
		
		
		
		 my_tab.setBackgroundResource(R.drawable.nav_left);
		
		 pd1.setMessage("正在加载数据,请稍候......");
		
		 pd1.show();
		
		 // Clearing before load_data, which replaces loading, means a page still pending from the
		 // previous tab is dropped when it arrives.
		 mList.clear();
		
		 pre_button="0";
		
		 fromLoad = 0;
		
		 LoadStep = 10;
		 load_data();
		
		 }
		
		 }
		
		 });
		 btn_2 = (Button) getView().findViewById(R.id.btn_2);
		 btn_2.setOnClickListener(new View.OnClickListener(
		
		 ) {
		
		 @Override
		
		 public void onClick(View v) {
		
		 if (!pre_button.equals("1")) {
		
		 ColorStateList whiteColor = getResources().getColorStateList(
		
		 R.color.qzone_white);
		
		 btn_2.setTextColor(whiteColor);
		
		 ColorStateList main_tab_color = getResources()
		
		 .getColorStateList(R.drawable.main_color);
		
		 btn_1.setTextColor(main_tab_color);
		
		 btn_3.setTextColor(main_tab_color);
		
		
		
		 my_tab = (LinearLayout) getView().findViewById(R.id.my_tab);
		
		
		
		 my_tab.setBackgroundResource(R.drawable.nav_middle);
		
		 pd1.setMessage("正在加载数据,请稍候......");
		
		 pd1.show();
		
		 mList.clear();
		
		 // The new code is set before load_data, since the worker reads pre_button when it runs.
		 pre_button="1";
		
		 fromLoad = 0;
		
		 LoadStep = 10;
	         load_data();
		
		 }
		
		 }
		
		 });
		 btn_3 = (Button) getView().findViewById(R.id.btn_3);
		 btn_3.setOnClickListener(new View.OnClickListener(
		
		 ) {
		
		 @Override
		
		 public void onClick(View v) {
		
		 if (!pre_button.equals("2")) {
		
		 ColorStateList whiteColor = getResources().getColorStateList(
		
		 R.color.qzone_white);
		
		 btn_3.setTextColor(whiteColor);
		
		 ColorStateList main_tab_color = getResources()
		
		 .getColorStateList(R.drawable.main_color);
		
		 btn_1.setTextColor(main_tab_color);
		
		 btn_2.setTextColor(main_tab_color);
		
		
		
		 my_tab = (LinearLayout) getView().findViewById(R.id.my_tab);
		
		
		
		 my_tab.setBackgroundResource(R.drawable.nav_right);
		
		 pd1.setMessage("正在加载数据,请稍候......");
		
		 pd1.show();
		
		 mList.clear();
		
		 // Same reset as the other tabs, with code "2".
		 pre_button="2";
		
		 fromLoad = 0;
		
		 LoadStep = 10;
		
		 load_data();
		
		 }
		
		 }
		
		 });

	}

	/**
	 * Bound to the looper of the thread that creates the fragment; every list and view change from
	 * a load happens here.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Identity check: rows from a load started before the latest load_data are
				// ignored.
				if (msg.obj != loading)
					break;
				mList.addAll(loading);
				// E.g. from 0, a page of 10 rows sets fromLoad to 10, so the next request sends
				// from=10.
				fromLoad += loading.size();
				mAdapter.notifyDataSetChanged();
				loadMoreButton.setText("加载更多");
				// Uses the total row count, not this page's: after pages of 10 and 3 rows, 13
				// keeps the button visible.
				if (mList.size() < 10) {
					loadMoreButton.setVisibility(View.GONE);
				} else {
					loadMoreButton.setVisibility(View.VISIBLE);
				}
				if (pd1 != null)
					pd1.dismiss();
				break;
			// The server answered with one of its status codes and no array; an empty list then
			// shows the text for the current tab: no ongoing, finished or cancelled orders.
			case 2:
				if (pd1 != null)
					pd1.dismiss();
				if (mList.size() == 0) {
					String temp = "";

					if (pre_button.equals("0"))
						temp = "没有正在进行中的陪诊单.";
					else if (pre_button.equals("1"))
						temp = "没有已完成的陪诊单.";
					else if (pre_button.equals("2"))
						temp = "没有已取消的陪诊单.";
					TextView mText = (TextView) getView().findViewById(
							R.id.my_text);
					mText.setGravity(Gravity.CENTER);
					mText.setText(temp);
				}
				mAdapter.notifyDataSetChanged();
				loadMoreButton.setText("加载更多");
				break;
			// Code 3 (status other than 200) and code 4 (exception) only close the dialog and
			// reset the button text.
			case 3:
				if (pd1 != null)
					pd1.dismiss();
				loadMoreButton.setText("加载更多");
				break;
			case 4:
				if (pd1 != null)
					pd1.dismiss();
				loadMoreButton.setText("加载更多");
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * rec_type 1 carries the parsed array in rec_data; codes 2, 3 and 4 leave rec_data null.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}

	/**
	 * Blocking call, run on the worker thread; it also refreshes BaseUrl and userid for the
	 * adapter.
	 */
	public Return_Type getJson(int from, int step, String rec_type) {
		GlobalVar appState = (GlobalVar) getActivity()
				.getApplicationContext();
		BaseUrl = appState.getHost();
		userid=appState.getLoginUserId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("userid", userid + ""));
		params.add(new BasicNameValuePair("type", "get_rec"));
		params.add(new BasicNameValuePair("rec_type", rec_type));
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("to", Integer.toString(step)));
		// da is a current time string and para is computed by GlobalVar.MD5_url from userid and
		// da; both are sent along with the other query values.
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		HttpGet httpRequest = null;
		String httpUrl = null;
		Return_Type ret = new Return_Type();
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			httpUrl = BaseUrl + "get_bill.php" + "?" + paramString;
			httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			// Waits up to 15 seconds to connect and 60 seconds between reads; a timeout lands in
			// the catch as code 4.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined with no separator, which JSON parsing does not need.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				String temp = builder.toString().trim();
				// the server answers with these codes instead of a JSON array
				if (temp.equals("40024") || temp.equals("40023")) {
					ret.rec_type = (2);
					ret.rec_data = (null);
					return ret;
				} else {
					// A body that is not a JSON array throws here and is reported as code 4.
					JSONArray json = new JSONArray(builder.toString());// 最原始的JSON数据
					ret.rec_type = (1);
					ret.rec_data = json;
					return ret;
				}
			} else {
				// Any status other than 200 yields code 3 with no data.
				ret.rec_type = (3);
				ret.rec_data = (null);
			}

		} catch (Exception e) {
			ret.rec_type = (4);
			ret.rec_data = (null);
		}

		return ret;
	}

	/**
	 * Each call starts a new worker thread and overwrites myThread. The dialog's cancel handler
	 * can therefore only interrupt the latest one. The worker gathers its rows apart; message 1
	 * adds them to mList on the UI thread, and only if no newer load has started since.
	 */
	public void load_data() {
		// loading is set before the thread starts, so the handler's identity check already refers
		// to this load's list.
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		loading = rows;
		myThread = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// fromLoad, LoadStep and pre_button are read when the thread runs, not when
					// load_data is called.
					Return_Type result = getJson(fromLoad, LoadStep, pre_button);
					if (!isInterrupted()) {
						if (result.rec_type == 1) {
							JSONObject obj;
							// getString throws if a row lacks any of these keys; the catch then
							// sends 4 and the whole page is dropped.
							for (int i = 0; i < result.rec_data.length(); i++) {
								obj = result.rec_data.getJSONObject(i);
								Map<String, Object> mMap = new HashMap<String, Object>();
								mMap.put("id", obj.getString("id"));
								mMap.put("userid", obj.getString("userid"));
								mMap.put("title", obj.getString("title"));
								mMap.put("hos_name", obj.getString("hos_name"));
								mMap.put("start_time",
										obj.getString("start_time"));
								mMap.put("cname", obj.getString("cname"));
								mMap.put("need_doctor",
										obj.getString("need_doctor"));
								mMap.put("need_reg", obj.getString("need_reg"));
								mMap.put("posttime", obj.getString("posttime"));
								mMap.put("money", obj.getString("money"));
								mMap.put("state", obj.getString("state"));
								mMap.put("headpic", obj.getString("headpic"));
								mMap.put("pay_type", obj.getString("pay_type"));
								mMap.put("serviceid",
										obj.getString("serviceid"));
								mMap.put("unit", obj.getString("unit"));
								mMap.put("order_type", obj.getString("order_type"));
								rows.add(mMap);
							}
							if (!isInterrupted())
								myHandler.obtainMessage(1, rows).sendToTarget();
						} else {
							// Codes 2, 3 and 4 are forwarded as the message code, matching the
							// handler cases.
							myHandler.sendEmptyMessage(result.rec_type);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(4);
				}
			}
		};
		myThread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results where both the request code and the result code are 4000 are handled.
		if (requestCode == 4000 && resultCode == 4000) {
			String type = data.getStringExtra("type");
			int position = data.getIntExtra("position", 0);
			String hos_name = data.getStringExtra("hos_name");
			String cname = data.getStringExtra("cname");
			String start_time = data.getStringExtra("start_time");
			String post_time = data.getStringExtra("post_time");
			String rec_id = data.getStringExtra("rec_id");
			String pay_type = data.getStringExtra("pay_type");
			if (type.equals("modify_order")) {
				Log.i("re", position + " " + hos_name + " " + cname + " "
						+ start_time + " " + position);
				// position is the row index passed to the detail screen; five fields of that row
				// are replaced in place.
				Map<String, Object> mymap = mList.get(position);
				mymap.put("hos_name", hos_name);
				mymap.put("cname", cname);
				mymap.put("start_time", start_time);
				mymap.put("posttime", post_time);
				mymap.put("pay_type", pay_type);
				mList.set(position, mymap);
				mAdapter.notifyDataSetChanged();
			} else if (type.equals("remove_record")) {

				// Every row whose id matches is removed, and fromLoad drops by one each time so
				// the next page does not skip a row, e.g. 10 loaded and one removed gives from=9.
				Iterator<Map<String, Object>> itr = mList.iterator();
				// 开始遍历
				while (itr.hasNext()) {
					HashMap<String, Object> map = (HashMap<String, Object>) itr
							.next();
					String uid = map.get("id").toString();
					if (uid.equals(rec_id)) {
						itr.remove();
						fromLoad--;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
