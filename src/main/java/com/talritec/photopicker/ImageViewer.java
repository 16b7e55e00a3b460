package com.talritec.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.talritec.dn.DnFile;
import com.talritec.dn.DnImg;
import com.talritec.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows one image of a list at a time, fitted to the view. A swipe switches to the next or the
 * previous image, a tap is a click. Local files are decoded, http:// images are downloaded first.
 */
public class ImageViewer extends View {
	private ArrayList<ImageStore.ImageInfo> images = new ArrayList<ImageStore.ImageInfo>();
	/**
	 * -1 when nothing is selected, as after setImages or clear.
	 */
	private int curSel = -1;
	private Bitmap curBitmap;
	private boolean showNoMoreTips = true;
	private OnLoadListener loadListener;
	private OnSwitchListener switchListener;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private GestureDetector gestureDetector;
	private DnImg dnImg = new DnImg();

	public ImageViewer(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is needed, or the detector gets no later events for a
				// fling or tap.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				performClick();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Counts only when the horizontal distance beats the vertical; a left swipe, where
				// the end x is smaller, goes to the next image.
				if (e1 != null && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
					switchTo(curSel + (e2.getX() < e1.getX() ? 1 : -1));
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private void switchTo(int idx) {
		// Out of range, the first-image or last-image toast is shown instead of switching.
		if (idx < 0 || idx >= images.size()) {
			if (showNoMoreTips) {
				Toast.makeText(getContext(), idx < 0 ? "已经是第一张了" : "已经是最后一张了", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		setSel(idx);
		if (switchListener != null) {
			switchListener.onSwitch(images.get(idx), idx);
		}
	}

	public void setSel(int idx) {
		if (idx < 0 || idx >= images.size()) {
			return;
		}
		curSel = idx;
		final ImageStore.ImageInfo info = images.get(idx);
		// Clears the old image at once so it is not shown while the new one loads.
		setCurBitmap(null);
		if (loadListener != null) {
			loadListener.onStart(info);
		}
		if (info.image.startsWith("http://")) {
			dnImg.dnImg(info.image, Math.max(Utils.getScreenW(), Utils.getScreenH()), new DnImg.OnDnImgListener() {
				@Override
				public void onProgress(String imgUrl, int read, int total) {
					// Progress for an image that is no longer selected is dropped.
					if (loadListener != null && info == images.get(curSel)) {
						loadListener.onProgress(read, total);
					}
				}

				@Override
				public void onFinish(String imgUrl, String imgOut, Bitmap bitmap) {
					// A finished download is shown only if its entry is still selected, so a late
					// result can't replace a newer choice.
					if (curSel >= 0 && info == images.get(curSel)) {
						loaded(info, bitmap);
					}
				}
			});
		} else {
			loaded(info, Utils.decodeFile(info.image, Math.max(Utils.getScreenW(), Utils.getScreenH())));
		}
	}

	private void loaded(ImageStore.ImageInfo info, Bitmap bitmap) {
		setCurBitmap(bitmap);
		// A shown image leaves no failed entry to report.
		if (loadListener != null) {
			// isCancel is always false from here.
			loadListener.onEnd(bitmap != null ? null : info, false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (curBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Fit scale: a 2000x1000 bitmap in a 1080x1920 view gets min(0.54, 1.92) = 0.54, giving
		// 1080x540 drawn at x 0, y 690.
		float scale = Math.min((float) getWidth() / curBitmap.getWidth(), (float) getHeight() / curBitmap.getHeight());
		int w = (int) (curBitmap.getWidth() * scale);
		int h = (int) (curBitmap.getHeight() * scale);
		int x = (getWidth() - w) / 2;
		int y = (getHeight() - h) / 2;
		canvas.drawBitmap(curBitmap, null, new Rect(x, y, x + w, y + h), paint);
	}

	public Bitmap getCurBitmap() {
		return curBitmap;
	}

	public void setCurBitmap(Bitmap bitmap) {
		this.curBitmap = bitmap;
		invalidate();
	}

	public int getCurSel() {
		return curSel;
	}

	public ArrayList<ImageStore.ImageInfo> getImages() {
		return images;
	}

	public void setImages(ImageStore.ImageInfo[] images) {
		// The list is copied, so later changes to the array do not reach the viewer; no image is
		// selected until setSel.
		this.images = new ArrayList<ImageStore.ImageInfo>(Arrays.asList(images));
		curSel = -1;
	}

	/** Frees the image list and the shown bitmap. */
	public void clear() {
		images.clear();
		curSel = -1;
		curBitmap = null;
	}

	/** Where downloaded images are cached. */
	public void setUrlImageCachePath(String dir) {
		// Sets the cache path shared by every DnImg download, not just this viewer's.
		DnFile.setDefaultCachePath(dir);
	}

	public void showNoMoreTips(boolean show) {
		this.showNoMoreTips = show;
	}

	public void setLoadListener(OnLoadListener listener) {
		this.loadListener = listener;
	}

	public void setSwitchListener(OnSwitchListener listener) {
		this.switchListener = listener;
	}

	public interface OnLoadListener {
		void onStart(ImageStore.ImageInfo imageInfo);
		void onEnd(ImageStore.ImageInfo imageInfo, boolean isCancel);
		void onProgress(int current, int max);
	}

	public interface OnSwitchListener {
		void onSwitch(ImageStore.ImageInfo target, int idx);
	}
}
