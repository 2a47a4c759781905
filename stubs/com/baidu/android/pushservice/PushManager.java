/*
 * Stand-in for the push SDK's PushManager, which no registry serves: it only records that the app
 * started push work, and with which api key. No message is ever pushed.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	public static volatile String startedApiKey;

	public static void startWork(Context context, int loginType, String apiKey) {
		startedApiKey = apiKey;
	}
}
