/*
 * Switches one block of spinner, title and tip text among three states. Each state goes through
 * show, which chooses the visible parts and makes the block visible. The click handler is swapped
 * per state, and only the failure state has one, which calls the retry listener. setVisibility is
 * overridden so that the visibility listener hears only real changes, including those from show
 * and hide.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talritec.utils.Utils;

/**
 * A centred status block: a loading spinner, a failure with retry, or an empty-content hint.
 */
public class StatusTips extends LinearLayout {
	private ProgressBar progressBar;
	private TextView titleView;
	private TextView tipsView;
	private OnRetryListener retryListener;
	private OnVisibleChangeListener visibleChangeListener;

	public StatusTips(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		progressBar = new ProgressBar(context);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setTextColor(0xff333333);
		titleView.setGravity(Gravity.CENTER);
		addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tipsView = new TextView(context);
		tipsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tipsView.setTextColor(Color.GRAY);
		tipsView.setGravity(Gravity.CENTER);
		tipsView.setPadding(0, Utils.getRealPixel2(10), 0, 0);
		addView(tipsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void showLoading() {
		showLoading("正在加载，请稍后...");
	}

	public void showLoading(String text) {
		show(true, null, text);
		// Clearing the handler matters here: without it, a retry handler left by the failure state
		// would still fire on taps while loading.
		setOnClickListener(null);
		setClickable(false);
	}

	/** Shows the failure; a tap anywhere on it retries. */
	public void showAccessFail() {
		show(false, "加载失败", "点击此处重试");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (retryListener != null) {
					retryListener.onRetry();
				}
			}
		});
	}

	public void showNoContent(String title, String tips) {
		show(false, title, tips);
		setOnClickListener(null);
		setClickable(false);
	}

	public void hide() {
		setVisibility(GONE);
	}

	private void show(boolean loading, String title, String tips) {
		progressBar.setVisibility(loading ? VISIBLE : GONE);
		// Only null hides the title; an empty string keeps the view visible. Loading passes null,
		// so only the spinner and tip text show.
		titleView.setVisibility(title != null ? VISIBLE : GONE);
		titleView.setText(title);
		tipsView.setText(tips);
		setVisibility(VISIBLE);
	}

	@Override
	public void setVisibility(int visibility) {
		// Compared before the base call, since afterwards getVisibility already returns the new
		// value. Calling hide on a block that is already GONE tells no one, and a change to
		// INVISIBLE reports false.
		boolean changed = visibility != getVisibility();
		super.setVisibility(visibility);
		if (changed && visibleChangeListener != null) {
			visibleChangeListener.onVisibleChanged(visibility == VISIBLE);
		}
	}

	public void setOnRetryListener(OnRetryListener listener) {
		this.retryListener = listener;
	}

	public void setOnVisibleChangeListener(OnVisibleChangeListener listener) {
		this.visibleChangeListener = listener;
	}

	public interface OnRetryListener {
		void onRetry();
	}

	public interface OnVisibleChangeListener {
		void onVisibleChanged(boolean visible);
	}
}
