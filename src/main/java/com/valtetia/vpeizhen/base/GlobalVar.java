package com.valtetia.vpeizhen.base;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtetia.vpeizhen.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The application object: the backend's address, the logged-in user and the helpers that every
 * screen shares.
 */
public class GlobalVar extends Application {
	private String userid;

	public String getHost() {
		return getString(R.string.host);
	}

	public boolean isNetConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String trimStr(String s) {
		return s == null ? "" : s.trim();
	}

	public void setUserId(String userid) {
		this.userid = userid;
	}

	public String getLoginUserId() {
		return userid;
	}

	public String getCityId() {
		return getString(R.string.city_id);
	}

	public String getCityName() {
		return getString(R.string.city_name);
	}

	/** "yyyy-MM-dd" to 星期一 … 星期日, or "" when the date can't be read. */
	public String getWeek(String date) {
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			return "星期" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1);
		} catch (Exception e) {
			return "";
		}
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String MD5(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The signature that every request carries as para, made from the user and the da it sends. */
	public static String MD5_url(String user, String da) {
		return MD5(user + da);
	}

	/**
	 * GETs url (the host and the .php file) with params, signed for userid with para and da like
	 * every call of the app, and returns the body with its lines joined.
	 */
	public static String get_body(String url, List<NameValuePair> params, String userid)
			throws Exception {
		String da = get_date_time();
		params.add(new BasicNameValuePair("para", MD5_url(userid, da)));
		params.add(new BasicNameValuePair("da", da));
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		HttpResponse httpResponse = httpclient.execute(new HttpGet(url + "?"
				+ URLEncodedUtils.format(params, "utf-8")));
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse
				.getEntity().getContent()));
		for (String s = reader.readLine(); s != null; s = reader.readLine()) {
			builder.append(s);
		}
		return builder.toString();
	}

	public static String get_date_time() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static void Save_drawable_to_file(Drawable drawable, String path) {
		if (!(drawable instanceof BitmapDrawable)) {
			return;
		}
		try {
			File f = new File(path);
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
