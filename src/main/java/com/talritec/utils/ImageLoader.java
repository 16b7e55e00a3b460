/*
 * Decodes and scales image files on one background thread, in submission order, and hands each
 * bitmap to a listener on the main thread. The executor is created by the first loadImage and
 * dropped by stopAll, so a later call starts a new one.
 */
package com.talritec.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private ExecutorService executor;
    private Handler mainHandler;

    public interface OnImageLoadListener {
        void onLoadImage(Bitmap bitmap, String file);
    }

    public ImageLoader() {
        executor = null;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void loadImage(final String file, final int size, final OnImageLoadListener listener) {
        if (this.executor == null)
            this.executor = Executors.newFixedThreadPool(1);

        // Requests with no listener, no file, or a size of 0 or less are dropped without a
        // callback.
        if (listener != null &&
            file != null &&
            size > 0) {
            executor.submit(new Runnable() {
                public void run() {
                    Bitmap bitmap = Utils.decodeFile(file, size);
                    bitmap = Utils.scaleBitmap(bitmap, size);

                    final Bitmap fbitmap = bitmap;
                    // The listener runs on the main looper and gets the file back, so it can match
                    // the result to its request.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onLoadImage(fbitmap, file);
                        }
                    });
                }
            });
        }
    }

    /**
     * shutdownNow attempts to interrupt the running decode and drops queued requests; results
     * already posted to the main handler are still delivered.
     */
    public void stopAll() {
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
            executor = null;
        }
    }
}
