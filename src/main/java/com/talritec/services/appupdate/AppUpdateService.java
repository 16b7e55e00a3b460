/*
 * Handles four actions that arrive through BaseService's call path: two read status flags and two
 * start work. The two that start work return an empty Bundle at once, and their outcome reaches
 * the client later through callback. A download runs on its own thread and writes to a .tmp file,
 * which becomes apkFile only after the read loop ends without an exception. The downloading flag
 * is set before that thread starts and cleared just before onFinishDownload is sent, so a
 * downloadApk that arrives while one runs does nothing.
 */
package com.talritec.services.appupdate;

import android.os.Bundle;

import com.talritec.framework.PluginManager;
import com.talritec.framework.service.BaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and installs an update for AppUpdateClient. It runs in its own process, so a download
 * goes on after the app exits. Forced updates report their progress to the client; advised ones
 * show it as a notification.
 */
public class AppUpdateService extends BaseService {
	/**
	 * downloading is cleared on the download thread and read by onCall on a binder thread, so both
	 * flags are volatile.
	 */
	private volatile boolean downloading;
	private volatile boolean installing;

	@Override
	protected Bundle onCall(String action, Bundle params) {
		Bundle result = new Bundle();
		if ("isDownloading".equals(action)) {
			result.putBoolean("isDownloading", downloading);
		} else if ("isInstalling".equals(action)) {
			result.putBoolean("isInstalling", installing);
		} else if ("downloadApk".equals(action) && !downloading) {
			downloading = true;
			download(params.getString("apkUrl"), params.getString("apkFile"), params.getBoolean("updateWithWifi"), params.getInt("type"));
		} else if ("installPlugin".equals(action)) {
			install(params.getString("apkFile"), params.getBoolean("updateShow"));
		}
		return result;
	}

	private void download(final String apkUrl, final String apkFile, final boolean updateWithWifi, final int type) {
		// FORCE and SILENTFORCE report progress to the client, and ADVISE and SILENTADVISE report
		// it in a notification; any other type reports no progress but still gets
		// onFinishDownload.
		final boolean reportProgress = type == AppUpdateClient.FORCE || type == AppUpdateClient.SILENTFORCE;
		final boolean notify = type == AppUpdateClient.ADVISE || type == AppUpdateClient.SILENTADVISE;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				File file = new File(apkFile);
				File temp = new File(apkFile + ".tmp");
				try {
					file.getParentFile().mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						int total = conn.getContentLength();
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(temp);
						byte[] buf = new byte[8192];
						int n, read = 0, shown = -1;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							read += n;
							// The multiply is done in long to avoid int overflow: reading
							// 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 =
							// 50. An unknown length (getContentLength gives -1) keeps progress at
							// 0.
							int progress = total > 0 ? (int) (read * 100L / total) : 0;
							// One report goes out per new percent, not one per 8 KB read.
							if (progress != shown) {
								shown = progress;
								if (reportProgress) {
									Bundle b = new Bundle();
									b.putInt("progress", progress);
									callback("setProgress", b);
								} else if (notify) {
									AppUpdateNotify.notifyProgress(AppUpdateService.this, progress);
								}
							}
						}
						out.close();
						in.close();
						success = temp.renameTo(file);
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// On a non-200 answer the temp file was never created, and this delete simply
				// returns false.
				if (!success) {
					temp.delete();
				}
				if (notify) {
					if (success) {
						AppUpdateNotify.notifyComplete(AppUpdateService.this, apkFile);
					} else {
						AppUpdateNotify.notifyError(AppUpdateService.this, "请检查网络后重试");
					}
				}
				// The flag is cleared before onFinishDownload goes out, so a downloadApk sent in
				// answer to it is accepted.
				downloading = false;
				Bundle b = new Bundle();
				b.putBoolean("updateWithWifi", updateWithWifi);
				b.putBoolean("success", success);
				b.putString("apkFile", apkFile);
				callback("onFinishDownload", b);
			}
		}).start();
	}

	private void install(final String apkFile, final boolean updateShow) {
		installing = true;
		PluginManager.installPlugin(this, apkFile, updateShow, new PluginManager.PluginInstallStatusListener() {
			@Override
			public void onInstallComplete(PluginManager.ErrorInfo info) {
				installing = false;
				Bundle b = new Bundle();
				b.putString("apkFile", apkFile);
				b.putBoolean("updateShow", updateShow);
				b.putInt("errorCode", info.errorCode);
				callback("onInstallComplete", b);
			}
		});
	}
}
