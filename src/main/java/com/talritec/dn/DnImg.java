/*
 * Each call starts a thread that downloads the URL into a new cache file, trims the cache and
 * decodes the file within maxSize. Progress and the final result are posted to the main looper.
 */
package com.talritec.dn;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.talritec.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into DnFile's cache on a worker thread and reports back on the UI thread.
 */
public class DnImg {
	/**
	 * Every listener call is posted here, so it runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public void dnImg(final String url, final int maxSize, final OnDnImgListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String out = null;
				Bitmap bitmap = null;
				try {
					out = download(url, listener);
					bitmap = Utils.decodeFile(out, maxSize);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The path is reported only when decoding gave a bitmap; a failed download or
				// decode yields null for both.
				final String imgOut = bitmap != null ? out : null;
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFinish(url, imgOut, result);
					}
				});
			}
		}).start();
	}

	private String download(final String url, final OnDnImgListener listener) throws Exception {
		File dir = new File(DnFile.getDefaultCachePath());
		dir.mkdirs();
		// Name example: a URL hashing to 0x1a2b gives 1a2b_<millis>.dn, so repeated downloads of
		// one URL never overwrite each other.
		File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + System.currentTimeMillis() + ".dn");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length, and it reaches onProgress unchanged.
			final int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n, read = 0;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				read += n;
				final int done = read;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onProgress(url, done, total);
					}
				});
			}
			out.close();
			in.close();
		} finally {
			conn.disconnect();
		}
		// Trimmed after the file is written, so the new file counts toward the limit; being the
		// newest, it is deleted last.
		DnFile.trimCache();
		return file.getPath();
	}

	public interface OnDnImgListener {
		void onProgress(String imgUrl, int read, int total);
		void onFinish(String imgUrl, String imgOut, Bitmap bitmap);
	}
}
