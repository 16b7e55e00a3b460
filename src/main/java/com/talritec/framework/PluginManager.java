/*
 * Installs a package file on a worker thread. It first checks that the file is a readable package
 * newer than any installed version, then copies it into a PackageInstaller session and commits it.
 * Check and storage failures are posted to the listener at once. After a commit, a status receiver
 * launches the system's confirmation screen and a session callback delivers success or failure,
 * both on the main thread. Codes travel in an ErrorInfo.
 */
package com.talritec.framework;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an app package through the system's PackageInstaller: the package is written into an
 * install session, which the system confirms with the user and then installs. The listener hears
 * the result on the UI thread.
 */
public class PluginManager {
	public static final int SUCCESS = 0;
	public static final int ERROR_STORAGE = 1;
	public static final int ERROR_INVALID_PACKAGE = 3;
	public static final int ERROR_NOT_NEWER = 7;
	public static final int ERROR_INSTALL_FAILED = -1;
	private static final String ACTION_INSTALL_STATUS = "com.talritec.framework.INSTALL_STATUS";

	public static void installPlugin(Context context, final String apkFile, boolean updateShow, final PluginInstallStatusListener listener) {
		// The application context outlives the caller, which matters because the receiver and
		// callback stay registered until the session finishes.
		final Context app = context.getApplicationContext();
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = commitSession(app, apkFile, ui, listener);
				// SUCCESS here only means committed; the final result comes from the session
				// callback, so nothing is reported now.
				if (code != SUCCESS) {
					report(ui, listener, code);
				}
			}
		}).start();
	}

	/** Writes the package into a committed session, whose end reaches the listener; else an error code. */
	private static int commitSession(final Context context, String apkFile, Handler ui, final PluginInstallStatusListener listener) {
		PackageManager pm = context.getPackageManager();
		// null for an unreadable file or a null path, which becomes ERROR_INVALID_PACKAGE.
		PackageInfo archive = apkFile == null ? null : pm.getPackageArchiveInfo(apkFile, 0);
		if (archive == null) {
			return ERROR_INVALID_PACKAGE;
		}
		try {
			// Equal counts as not newer: with version 5 installed, a file at 5 stops here and a
			// file at 6 goes on.
			if (pm.getPackageInfo(archive.packageName, 0).versionCode >= archive.versionCode) {
				return ERROR_NOT_NEWER;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not installed yet: any version is newer
		}
		final PackageInstaller installer = pm.getPackageInstaller();
		// -1 marks that no session exists yet, so the catch abandons only a created one.
		int sessionId = -1;
		try {
			sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(sessionId);
			try (InputStream in = new FileInputStream(apkFile);
					OutputStream out = session.openWrite("package", 0, new File(apkFile).length())) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				// Flushes the written bytes to disk before the session is committed.
				session.fsync(out);
			}

			// The system asks for the user's confirmation through the status receiver.
			final BroadcastReceiver confirm = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
						Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
						// Needed because the context is not an activity.
						prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						c.startActivity(prompt);
					}
				}
			};
			// Registered before commit so the status broadcast cannot arrive unheard.
			context.registerReceiver(confirm, new IntentFilter(ACTION_INSTALL_STATUS));
			final int id = sessionId;
			installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
				@Override
				public void onFinished(int sessionId, boolean success) {
					// The callback hears every session of the installer, so other sessions are
					// ignored.
					if (sessionId == id) {
						// Unregistered before the listener runs, so each session reports once.
						installer.unregisterSessionCallback(this);
						context.unregisterReceiver(confirm);
						listener.onInstallComplete(errorInfo(success ? SUCCESS : ERROR_INSTALL_FAILED));
					}
				}

				@Override
				public void onCreated(int sessionId) {
				}

				@Override
				public void onBadgingChanged(int sessionId) {
				}

				@Override
				public void onActiveChanged(int sessionId, boolean active) {
				}

				@Override
				public void onProgressChanged(int sessionId, float progress) {
				}
			}, ui);
			// setPackage limits the broadcast to this app, and the receiver's filter matches it.
			Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
			// Using the session id as the request code gives each session its own PendingIntent.
			session.commit(PendingIntent.getBroadcast(context, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
			session.close();
			return SUCCESS;
		} catch (IOException e) {
			if (sessionId != -1) {
				installer.abandonSession(sessionId);
			}
			return ERROR_STORAGE;
		}
	}

	private static void report(Handler ui, final PluginInstallStatusListener listener, final int code) {
		ui.post(new Runnable() {
			@Override
			public void run() {
				listener.onInstallComplete(errorInfo(code));
			}
		});
	}

	private static ErrorInfo errorInfo(int code) {
		ErrorInfo info = new ErrorInfo();
		info.errorCode = code;
		return info;
	}

	public interface PluginInstallStatusListener {
		void onInstallComplete(ErrorInfo info);
	}

	public static class ErrorInfo {
		public int errorCode;
	}
}
