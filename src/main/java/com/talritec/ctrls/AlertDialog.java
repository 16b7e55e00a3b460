/*
 * Hosts an AlertPage as the whole content of an untitled Dialog window and forwards the text and
 * button setters to it. Each button listener is wrapped so that the dialog dismisses itself before
 * the caller's listener runs; the bare page never closes on its own.
 */
package com.talritec.ctrls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A modal dialog showing an AlertPage's card. Each button closes the dialog, then runs its
 * listener.
 */
public class AlertDialog extends Dialog {
	private AlertPage page;

	public AlertDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		page = new AlertPage(context);
		// The page paints its own dim colour, so clearing it leaves the window background set
		// below as the only dim layer and the two don't stack.
		page.setBackgroundColor(0);
		setContentView(page);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x60000000));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setText(String title, String message) {
		page.setText(title, message);
	}

	public void setText(String title, int titleSize, String message, int messageSize) {
		page.setText(title, titleSize, Gravity.CENTER_HORIZONTAL, message, messageSize, Gravity.CENTER_HORIZONTAL);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		page.setPositiveButton(text, closing(listener));
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		page.setNegativeButton(text, closing(listener));
	}

	private View.OnClickListener closing(final View.OnClickListener listener) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener still closes the dialog. The listener receives whatever view
				// AlertPage passes, which is the page, not the dialog.
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		};
	}
}
