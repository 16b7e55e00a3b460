package com.talritec.desktopnotes.wxapi;

import java.util.ArrayList;

/**
 * Holds the listeners waiting for WeChat's answer to a share request.
 */
public class SendWXAPI {
	private static ArrayList<WXCallListener> listeners = new ArrayList<WXCallListener>();

	public static void addListener(WXCallListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(WXCallListener listener) {
		listeners.remove(listener);
	}

	/** Listeners remove themselves while called, so they are called over a copy. */
	public static void onCallFinish(int errCode) {
		for (WXCallListener l : new ArrayList<WXCallListener>(listeners)) {
			l.onCallFinish(errCode);
		}
	}

	public interface WXCallListener {
		void onCallFinish(int errCode);
	}
}
