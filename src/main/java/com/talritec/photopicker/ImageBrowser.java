/*
 * A full-screen black page that wraps an ImageViewer and overlays two things on it: a
 * bottom-centred "n/total" counter and a centred loading panel with a spinner and status text.
 * Tapping the viewer triggers the hosting activity's back action. setImages records the image
 * count, hands the images to the viewer and selects one, and from then on the viewer's switch
 * callback keeps the counter in step. The viewer's load callbacks drive the panel: it appears on
 * start, shows byte counts while in progress, and at the end either hides or shows a status
 * message. The getters and setters forward to the viewer, so every constructor calls initViews
 * first to create it.
 */
package com.talritec.photopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class ImageBrowser extends BasePage {
    public interface BtnEventListener {
        void onShare(String path);

        void onBeautify(String path);
    }

    public interface OnSendClickListener {
        void OnSendClick();
    }

    /**
     * The click handler casts the page's context to Activity, so the page must be built with an
     * Activity context, or a tap throws ClassCastException.
     */
    private class ClickHandler implements View.OnClickListener {
        private ClickHandler() {
        }

        @Override
        public void onClick(View v) {
            ((Activity) ImageBrowser.this.getContext()).onBackPressed();
        }
    }

    private ImageViewer imageViewer;
    /**
     * Holds the length of the array from the last setImages call; updateCounter reads it to decide
     * whether the counter is shown at all.
     */
    private int imageCount = 0;
    /**
     * A centred vertical panel holding the spinner and the status line; onStart shows it, and
     * onEnd hides it on a null info or a cancel.
     */
    private LinearLayout layout;
    private ClickHandler clickHandler = new ClickHandler();
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView txtCount;

    public ImageBrowser(Context context) {
        super(context);
        initViews(context);
    }

    public ImageBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public ImageBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public Bitmap getCurBitmap() {
        return this.imageViewer.getCurBitmap();
    }

    public int getCurSel() {
        return this.imageViewer.getCurSel();
    }

    public ArrayList<ImageStore.ImageInfo> getImages() {
        return this.imageViewer.getImages();
    }

    public int getImagesSize() {
        // Reads the size of the viewer's list, not imageCount, so it reflects whatever the viewer
        // currently holds.
        return this.imageViewer.getImages().size();
    }

    @Override
    public void onClose() {
        this.imageViewer.clear();
    }

    public void setCurBitmap(Bitmap curBitmap) {
        this.imageViewer.setCurBitmap(curBitmap);
    }

    public void setDownloadDir(String downloadDir) {
        this.imageViewer.setUrlImageCachePath(downloadDir);
    }

    private void initViews(Context context) {
        setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.imageViewer = new ImageViewer(context);
        addView(this.imageViewer, params);
        this.imageViewer.showNoMoreTips(false);
        this.imageViewer.setOnClickListener(this.clickHandler);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The counter sits bottom-centre.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = Utils.getRealPixel2(30);
        this.txtCount = new TextView(context);
        this.txtCount.setText("");
        this.txtCount.setTextColor(Color.WHITE);
        this.txtCount.setTextSize(14.0f);
        addView(this.txtCount, params);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The loading overlay stays hidden until a load starts.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.layout = new LinearLayout(context);
        addView(this.layout, params);
        this.layout.setOrientation(LinearLayout.VERTICAL);
        this.layout.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.progressBar = new ProgressBar(context);
        this.layout.addView(this.progressBar, progressParams);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.statusText = new TextView(context);
        this.statusText.setTextColor(0xFFFF0052);
        this.statusText.setTextSize(12.0f);
        this.layout.addView(this.statusText, statusParams);
        this.statusText.setVisibility(View.GONE);
        this.imageViewer.setLoadListener(new ImageViewer.OnLoadListener() {
            @Override
            public void onStart(ImageStore.ImageInfo imageInfo) {
                ImageBrowser.this.layout.setVisibility(View.VISIBLE);
                ImageBrowser.this.progressBar.setVisibility(View.VISIBLE);
                // With no info, or a path that exists as a local file, only the spinner shows; any
                // other path is taken as still downloading and gets the status line.
                if (imageInfo == null || new File(imageInfo.image).exists()) {
                    ImageBrowser.this.statusText.setVisibility(View.GONE);
                    return;
                }
                ImageBrowser.this.statusText.setVisibility(View.VISIBLE);
                ImageBrowser.this.statusText.setText("图片下载中...");
            }

            @Override
            public void onEnd(ImageStore.ImageInfo imageInfo, boolean isCancel) {
                if (imageInfo == null || isCancel) {
                    ImageBrowser.this.layout.setVisibility(View.GONE);
                    return;
                }
                ImageBrowser.this.progressBar.setVisibility(View.GONE);
                ImageBrowser.this.statusText.setVisibility(View.VISIBLE);
                if (imageInfo.image.startsWith("http://") || imageInfo.image.startsWith("https://")) {
                    ImageBrowser.this.statusText.setText("图片下载失败！");
                } else {
                    ImageBrowser.this.statusText.setText("图片已删除！");
                }
            }

            @Override
            public void onProgress(int current, int max) {
                String progressText;
                // Above 1024 bytes both values use whole kilobytes by integer division, so current
                // 5000 and max 20480 give "4KB/20KB". At 1024 or below, raw bytes are shown, such
                // as "300B/800B".
                if (max > 1024) {
                    progressText = current / 1024 + "KB/" + (max / 1024) + "KB";
                } else {
                    progressText = current + "B/" + max + "B";
                }
                ImageBrowser.this.statusText.setVisibility(View.VISIBLE);
                ImageBrowser.this.statusText.setText("图片下载中..." + progressText);
            }
        });
        this.imageViewer.setSwitchListener(new ImageViewer.OnSwitchListener() {
            @Override
            public void onSwitch(ImageStore.ImageInfo target, int idx) {
                // Refreshes the counter whenever the viewer moves to another image, so it follows
                // swipes without any call from outside.
                ImageBrowser.this.updateCounter(idx);
            }
        });
    }

    public void setImages(ImageStore.ImageInfo[] images, int sel) {
        // imageCount is stored before updateCounter runs, because the counter depends on it. The
        // counter is then set straight from sel, so it is correct before any switch callback
        // fires.
        this.imageCount = images.length;
        this.imageViewer.setImages(images);
        this.imageViewer.setSel(sel);
        this.updateCounter(sel);
    }

    private void updateCounter(int idx) {
        // With zero or one image the counter is hidden. Otherwise it is 1-based, so idx 2 of 5
        // images shows "3/5".
        if (this.imageCount > 1) {
            txtCount.setVisibility(VISIBLE);
            txtCount.setText((idx + 1) + "/" + imageCount);
        } else {
            txtCount.setVisibility(GONE);
        }
    }
}
