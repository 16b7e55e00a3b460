/*
 * Scans a folder once per path. The files are sorted by modification time, descending, then
 * filtered by lower-cased extension. The result is kept in a shared map guarded by the class lock.
 */
package com.talritec.photopicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The image files of a folder, newest first, cached until clearCache.
 */
public class ImageStore {
	private static HashMap<String, ArrayList<String>> cache = new HashMap<String, ArrayList<String>>();

	public static synchronized void clearCache() {
		cache.clear();
	}

	public static synchronized ArrayList<String> getImages(String folder) {
		ArrayList<String> images = cache.get(folder);
		if (images == null) {
			images = new ArrayList<String>();
			// A null, missing or unreadable folder gets an empty list, which is cached like any
			// other.
			File[] files = folder == null ? null : new File(folder).listFiles();
			if (files != null) {
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						return Long.compare(b.lastModified(), a.lastModified());
					}
				});
				for (File f : files) {
					// Lower-cased, so PHOTO.JPG matches .jpg.
					String name = f.getName().toLowerCase();
					if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp"))) {
						images.add(f.getAbsolutePath());
					}
				}
			}
			cache.put(folder, images);
		}
		// The cached list itself is returned, so the same object comes back until clearCache.
		return images;
	}

	public static class ImageInfo {
		/** A local path or an http:// URL. */
		public String image;

		public ImageInfo() {
		}
	}
}
