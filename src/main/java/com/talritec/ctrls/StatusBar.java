/*
 * Shows a one-line status strip: a white bar with a centered row of gray message text followed by
 * two optional action buttons, and a 1 px gray line along the bottom. Each of the three show
 * methods makes the bar visible, sets the message and leaves at most one button showing. A retry
 * tap goes to the registered listener, while a renewal tap calls Main.getInstance().renewal()
 * directly.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.desktopnotes.Main;
import com.talritec.utils.Utils;

public class StatusBar extends RelativeLayout {
	private TextView statusText;
	private TextView retryButton;
	private TextView renewalButton;
	private OnRetryListener retryListener;
	/**
	 * Both buttons share this listener, which tells them apart by identity; a retry tap with no
	 * listener set does nothing.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == retryButton) {
				if (retryListener != null) {
					retryListener.onRetry();
				}
			} else if (v == renewalButton) {
				Main.getInstance().renewal();
			}
		}
	};
	
	public StatusBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initViews(context);
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context);
	}

	public StatusBar(Context context) {
		super(context);
		
		initViews(context);
	}
	
	private void initViews(Context context) {
		setBackgroundColor(0xffffffff);
		
		// The row wraps its contents and is centered in the bar, so the message and its button
		// stay together in the middle.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout containerLayout = new LinearLayout(context);
		containerLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(containerLayout, lp);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		statusText = new TextView(context);
		// This overload takes scaled pixels, while the buttons give dip explicitly.
		statusText.setTextSize(14);
		statusText.setTextColor(0xff666666);
		containerLayout.addView(statusText, llp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.leftMargin = Utils.getRealPixel2(30);
		retryButton = new TextView(context);
		retryButton.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(5), Utils.getRealPixel2(20), Utils.getRealPixel2(5));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xffffd05e);
		bg.setCornerRadius(Utils.getRealPixel2(5));
		retryButton.setBackground(bg);
		retryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		retryButton.setTextColor(0xffffffff);
		retryButton.setText("重试");
		containerLayout.addView(retryButton, llp);
		retryButton.setOnClickListener(clickListener);
		// Both buttons start hidden, and only the show methods reveal them.
		retryButton.setVisibility(View.GONE);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.leftMargin = Utils.getRealPixel2(30);
		renewalButton = new TextView(context);
		renewalButton.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(10), Utils.getRealPixel2(20), Utils.getRealPixel2(10));
		renewalButton.setBackgroundColor(0xff5f9fe9);
		renewalButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		renewalButton.setTextColor(0xffffffff);
		renewalButton.setText("立即续费");
		containerLayout.addView(renewalButton, llp);
		renewalButton.setOnClickListener(clickListener);
		renewalButton.setVisibility(View.GONE);
		
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		View dividerView = new View(context);
		dividerView.setBackgroundColor(0xffe8e8e8);
		addView(dividerView, lp);
	}
	
	public void setOnRetryListener(OnRetryListener listener) {
		this.retryListener = listener;
	}
	
	/**
	 * Makes the bar visible even if it was hidden, and shows the renewal button in place of the
	 * retry button.
	 */
	public void showRenewal(String text) {
		setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		renewalButton.setVisibility(View.VISIBLE);
		statusText.setText(text);
	}
	
	/**
	 * Shows the retry button alone, next to the given message.
	 */
	public void showRetry(String text) {
		setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.VISIBLE);
		renewalButton.setVisibility(View.GONE);
		statusText.setText(text);
	}
	
	/**
	 * Message only, with both buttons hidden.
	 */
	public void showText(String text) {
		setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		renewalButton.setVisibility(View.GONE);
		statusText.setText(text);
	}
	
	/**
	 * Receives retry taps, with no arguments.
	 */
	public interface OnRetryListener {
		public void onRetry();
	}
}
