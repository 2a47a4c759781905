/*
 * Keeps one table whose text columns match COLUMNS. get_order_type_from_server fetches a JSON
 * array from get_bill.php and rewrites the table inside one transaction.
 */
package com.valtetia.vpeizhen.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The local copy of the order types (套餐) that the login fetches and the main screen lists. */
public class DBHelper extends SQLiteOpenHelper {
	public static final String TABLE = "order_type";
	public static final String[] COLUMNS = { "type_id", "title", "price", "unit", "discount",
			"order_type", "need_doctor", "need_reg" };

	public DBHelper(Context context) {
		super(context, "vpeizhen.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here must match COLUMNS, because MainTabActivity reads the cursor by
		// index.
		db.execSQL("create table " + TABLE + " (type_id text primary key, title text, price text,"
				+ " unit text, discount text, order_type text, need_doctor text, need_reg text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Replaces the cached order types with the server's; keeps them when the call fails. */
	public void get_order_type_from_server(String userid, String url) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", userid));
			params.add(new BasicNameValuePair("type", "get_order_type"));
			// get_body appends the para and da signature fields to these params.
			JSONArray rows = new JSONArray(GlobalVar.get_body(url + "get_bill.php", params, userid));
			SQLiteDatabase db = getWritableDatabase();
			// The delete and the inserts commit together. If a row lacks a column, getString
			// throws, the transaction ends without success, and the old rows come back.
			db.beginTransaction();
			try {
				// An empty array from the server leaves the table empty.
				db.delete(TABLE, null, null);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					ContentValues cv = new ContentValues();
					for (String column : COLUMNS) {
						cv.put(column, row.getString(column));
					}
					// type_id is the primary key, so a duplicate id makes insert return -1 without
					// throwing. The first row with that id is kept.
					db.insert(TABLE, null, cv);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
