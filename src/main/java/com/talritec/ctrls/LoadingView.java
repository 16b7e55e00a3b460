/*
 * Stacks a spinner above a white caption, centred in a semi-transparent black box with rounded
 * corners. Only the caption can change after construction.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talritec.utils.Utils;

/**
 * A dark rounded box with a spinner and a caption under it.
 */
public class LoadingView extends LinearLayout {
	private TextView textView;

	public LoadingView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xcc000000);
		bg.setCornerRadius(Utils.getRealPixel2(12));
		setBackgroundDrawable(bg);
		addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		// Without a unit this size is in scaled pixels, unlike the dip sizes used by the other
		// controls.
		textView.setTextSize(14);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(String text) {
		textView.setText(text);
	}
}
