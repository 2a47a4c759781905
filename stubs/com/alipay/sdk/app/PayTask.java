/*
 * Stand-in for the Alipay SDK's PayTask, a billing service that can't be had here: every payment
 * answers unpaid (6001, cancelled) unless a test's own call sets another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile String answer = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests only: the resultStatus that the next payments answer. */
	public static void setAnswer(String resultStatus) {
		answer = resultStatus;
	}

	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={" + answer + "};result={" + orderInfo + "};memo={}";
	}
}
