// Stand-in for Tencent MTA statistics (com.tencent.stat), whose SDK is not served: records events and
// page visits in memory instead of sending them to the statistics service.
package com.tencent.stat;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatService {
	static final List<String> events = new ArrayList<String>();
	private static final HashMap<String, Long> pageStarts = new HashMap<String, Long>();

	public static synchronized void trackCustomEvent(Context context, String name, String... args) {
		events.add("event " + name + (args.length > 0 ? " " + String.join(",", args) : ""));
	}

	public static synchronized void trackBeginPage(Context context, String page) {
		pageStarts.put(page, SystemClock.elapsedRealtime());
	}

	public static synchronized void trackEndPage(Context context, String page) {
		Long start = pageStarts.remove(page);
		if (start != null) {
			events.add("page " + page + " " + (SystemClock.elapsedRealtime() - start) + "ms");
		}
	}

	public static synchronized void onResume(Context context) {
		events.add("resume");
	}

	public static synchronized void onPause(Context context) {
		events.add("pause");
	}
}
