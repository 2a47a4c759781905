/*
 * A subclass fixes the title, the php file, the request type, the field shown as a row's name, and
 * the intent extras to forward, all through its no-argument constructor. onCreate builds the list
 * and shows a progress dialog, then load_data runs getJson on a worker thread. The result goes to
 * myHandler as the message's what, with the array as obj. On the main thread the handler fills
 * rows and names side by side and refreshes the adapter.
 */
package com.valtetia.vpeizhen.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A screen that lists rows from the server and returns the tapped one with RESULT_OK, each of its
 * fields as a string extra. The hospital, department, doctor and member lists are made of it.
 */
public class SelectList extends Activity {
	/**
	 * These are final and set by the subclass constructor, which the system calls when it creates
	 * the activity.
	 */
	private final String title, file, type, nameKey;
	private final String[] keys;
	/**
	 * rows and names grow together, so a list position indexes both.
	 */
	private final List<JSONObject> rows = new ArrayList<JSONObject>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private ProgressDialog pd1;

	/** keys: the extras of the calling intent that go on to the server. */
	protected SelectList(String title, String file, String type, String nameKey, String... keys) {
		this.title = title;
		this.file = file;
		this.type = type;
		this.nameKey = nameKey;
		this.keys = keys;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_list);
		((TextView) findViewById(R.id.tvTop)).setText(title);
		findViewById(R.id.b_finish).setVisibility(View.GONE);
		findViewById(R.id.ib_top).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listview);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject row = rows.get(position);
				Intent data = new Intent();
				// Each field becomes a string extra through optString, so a number such as hos_id
				// 3 arrives as "3".
				for (Iterator<String> it = row.keys(); it.hasNext();) {
					String key = it.next();
					data.putExtra(key, row.optString(key));
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});
		pd1 = new ProgressDialog(this);
		pd1.setMessage("正在加载数据,请稍候......");
		pd1.show();
		load_data();
	}

	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}

	/** rec_type 1 with the rows, 2 when the server has none (40024), 4 on any error. */
	public Return_Type getJson() {
		GlobalVar appState = (GlobalVar) getApplicationContext();
		String userid = appState.getLoginUserId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null login user is sent as the text "null".
		params.add(new BasicNameValuePair("userid", userid + ""));
		params.add(new BasicNameValuePair("type", type));
		for (String key : keys) {
			// A missing extra is sent as "" because trimStr maps null to "".
			params.add(new BasicNameValuePair(key, appState.trimStr(getIntent().getStringExtra(key))));
		}
		Return_Type ret = new Return_Type();
		try {
			String body = GlobalVar.get_body(appState.getHost() + file, params, userid + "");
			// The body must equal "40024" exactly. Any other body that is not a JSON array throws
			// and ends as rec_type 4.
			if (body.equals("40024")) {
				ret.rec_type = 2;
			} else {
				ret.rec_data = new JSONArray(body);
				ret.rec_type = 1;
			}
		} catch (Exception e) {
			ret.rec_type = 4;
		}
		return ret;
	}

	public void load_data() {
		new Thread() {
			public void run() {
				Return_Type result = getJson();
				// rec_data is null for rec_type 2 and 4.
				myHandler.obtainMessage(result.rec_type, result.rec_data).sendToTarget();
			}
		}.start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so list changes happen there.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is dismissed for every outcome before the case is handled.
			pd1.dismiss();
			switch (msg.what) {
			case 1:
				JSONArray data = (JSONArray) msg.obj;
				for (int i = 0; i < data.length(); i++) {
					rows.add(data.optJSONObject(i));
					names.add(data.optJSONObject(i).optString(nameKey));
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				((TextView) findViewById(R.id.my_text)).setText("没有可选的记录.");
				break;
			// This catches rec_type 4, the only other value getJson sets.
			default:
				Toast.makeText(SelectList.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
			}
		}
	};
}
