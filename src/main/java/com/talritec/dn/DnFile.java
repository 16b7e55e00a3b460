package com.talritec.dn;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Where downloaded files are cached, and how large the cache may grow.
 */
public class DnFile {
	private static String cachePath;
	private static long cacheSize;

	public static void setDefaultCachePath(String path) {
		cachePath = path;
	}

	public static void setDefaultCacheSize(int bytes) {
		cacheSize = bytes;
	}

	public static String getDefaultCachePath() {
		return cachePath;
	}

	/** Deletes the oldest cached files until the cache fits its size. */
	static void trimCache() {
		File[] files = cachePath == null ? null : new File(cachePath).listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > cacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
