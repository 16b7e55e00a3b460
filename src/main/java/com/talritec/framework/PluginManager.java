package com.talritec.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Installs an app package. An ordinary app cannot install a package by itself, so a valid package
 * is reported as not installed, and the caller falls back to the system installer.
 */
public class PluginManager {
	public static final int ERROR_INVALID_PACKAGE = 3;
	public static final int ERROR_NOT_INSTALLED = -1;

	/** The listener hears the result on the UI thread. */
	public static void installPlugin(Context context, String apkFile, boolean updateShow, final PluginInstallStatusListener listener) {
		final ErrorInfo info = new ErrorInfo();
		boolean valid = apkFile != null && context.getPackageManager().getPackageArchiveInfo(apkFile, 0) != null;
		info.errorCode = valid ? ERROR_NOT_INSTALLED : ERROR_INVALID_PACKAGE;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInstallComplete(info);
				}
			}
		});
	}

	public interface PluginInstallStatusListener {
		void onInstallComplete(ErrorInfo info);
	}

	public static class ErrorInfo {
		public int errorCode;
	}
}
