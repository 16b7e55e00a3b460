// Stand-in for Tencent MTA statistics (com.tencent.stat), whose SDK is not served: keeps the settings
// that MTAStat makes; StatService records the events on this device instead of sending them.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
	static boolean debug;
	static String appKey;
	static String installChannel;

	public static void setDebugEnable(boolean enable) {
		debug = enable;
	}

	public static void setAppKey(Context context, String key) {
		appKey = key;
	}

	public static void setInstallChannel(String channel) {
		installChannel = channel;
	}
}
