/*
 * Lists the order types that DBHelper holds locally and switches between three tabs. It reads the
 * table sorted by type_id into maps of type_id, title and a price line, and feeds them to a
 * two-line SimpleAdapter. Tapping a row passes that row's type_id to order_type_intro. The types
 * tab and the orders tab toggle between the type_page view and a single order_result fragment that
 * is created on first use. The account tab just starts another activity.
 */
package com.valtetia.vpeizhen;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valtetia.vpeizhen.account.account;
import com.valtetia.vpeizhen.base.DBHelper;
import com.valtetia.vpeizhen.order.order_result;
import com.valtetia.vpeizhen.order.order_type_intro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: the order types cached at login (a tap opens their intro), the 陪诊单 tab with
 * the order list, and the account.
 */
public class MainTabActivity extends FragmentActivity {
	private View type_page;
	private Fragment orders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab);
		((TextView) findViewById(R.id.tvTop)).setText("V陪诊");
		findViewById(R.id.ib_top).setVisibility(View.GONE);
		findViewById(R.id.b_finish).setVisibility(View.GONE);
		type_page = findViewById(R.id.type_page);

		// The list is final so that the click listener reads the same list the adapter shows. A
		// row's position is therefore its index here.
		final List<Map<String, String>> types = new ArrayList<Map<String, String>>();
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Indexes 0 to 3 below follow DBHelper.COLUMNS: type_id, title, price, unit. type_id is a
		// text column, so it sorts as text.
		Cursor c = db.query(DBHelper.TABLE, DBHelper.COLUMNS, null, null, null, null, "type_id");
		while (c.moveToNext()) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("type_id", c.getString(0));
			m.put("title", c.getString(1));
			// For example, price "200" and unit "次" give "价格: 200 元/次".
			m.put("price", "价格: " + c.getString(2) + " 元/" + c.getString(3));
			types.add(m);
		}
		// The cursor is closed before the helper closes its database.
		c.close();
		dbHelper.close();
		ListView type_list = (ListView) findViewById(R.id.type_list);
		type_list.setAdapter(new SimpleAdapter(this, types, android.R.layout.simple_list_item_2,
				new String[] { "title", "price" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		type_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(MainTabActivity.this, order_type_intro.class);
				i.putExtra("type_id", types.get(position).get("type_id"));
				startActivity(i);
			}
		});

		findViewById(R.id.tab_types).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// orders stays null until the orders tab has been tapped once, so before that
				// there is no fragment to hide.
				if (orders != null) {
					getSupportFragmentManager().beginTransaction().hide(orders).commit();
				}
				type_page.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.tab_orders).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				type_page.setVisibility(View.GONE);
				// The first tap adds the fragment into main_content. Later taps show the same
				// instance again, so its state is kept rather than rebuilt.
				if (orders == null) {
					orders = new order_result();
					getSupportFragmentManager().beginTransaction().add(R.id.main_content, orders).commit();
				} else {
					getSupportFragmentManager().beginTransaction().show(orders).commit();
				}
			}
		});
		findViewById(R.id.tab_account).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainTabActivity.this, account.class));
			}
		});
	}
}
