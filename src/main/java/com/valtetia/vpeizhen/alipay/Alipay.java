package com.valtetia.vpeizhen.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/** Builds the order text and hands it to the Alipay SDK; the caller runs pay() off the UI thread. */
public class Alipay {
	private final Activity activity;

	public Alipay(Activity activity) {
		this.activity = activity;
	}

	/**
	 * kind 1 pays an order, 2 tops the account up; the raw answer goes to handler as message 3.
	 */
	public void pay(Handler handler, int kind, String serviceid, String subject, String body,
			String price) {
		String orderInfo = "out_trade_no=\"" + serviceid + "\"&subject=\"" + subject
				+ "\"&body=\"" + body + "\"&total_fee=\"" + price + "\"&kind=\"" + kind + "\"";
		String result = new PayTask(activity).pay(orderInfo, true);
		Message msg = handler.obtainMessage(3, result);
		handler.sendMessage(msg);
	}
}
