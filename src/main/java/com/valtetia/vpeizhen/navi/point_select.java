/*
 * The next button checks that the typed address is not blank, then asks last_fix for a stored
 * position. It returns address, lat and lng as string extras with RESULT_OK. The top button
 * finishes without setting a result.
 */
package com.valtetia.vpeizhen.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;

/**
 * Picks the service address. No map can be drawn here: the address is typed, and lat/lng come
 * from the last known position, or are "" when there is none.
 */
public class point_select extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.point_select);
		((TextView) findViewById(R.id.tvTop)).setText("选择地址");
		findViewById(R.id.b_finish).setVisibility(View.GONE);
		findViewById(R.id.ib_top).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		final EditText edt_address = (EditText) findViewById(R.id.edt_address);
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String address = edt_address.getText().toString().trim();
				// An address of only spaces counts as empty. The screen stays open after the
				// toast.
				if (address.equals("")) {
					Toast.makeText(point_select.this, "请输入地址！", Toast.LENGTH_LONG).show();
					return;
				}
				Location fix = last_fix();
				Intent data = new Intent();
				data.putExtra("address", address);
				// Double.toString gives text such as "31.2304". Without a fix, lat and lng are
				// both "".
				data.putExtra("lat", fix == null ? "" : Double.toString(fix.getLatitude()));
				data.putExtra("lng", fix == null ? "" : Double.toString(fix.getLongitude()));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private Location last_fix() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are tried, in the order the manager lists them. The first
		// non-null fix wins, even if another provider has a newer one.
		for (String provider : lm.getProviders(true)) {
			try {
				Location fix = lm.getLastKnownLocation(provider);
				if (fix != null) {
					return fix;
				}
			} catch (SecurityException e) {
				// no location permission: the address alone is returned
			}
		}
		return null;
	}
}
