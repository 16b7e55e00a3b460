/*
 * Builds the card once in the constructor as a vertical stack: title, message, a 1px rule, and a
 * button bar holding the negative button, a divider and the positive button. After that, only
 * texts and visibilities change. The text and button setters hide their view when given null or
 * empty text. Each button change works out again whether the divider and the bar show, so the card
 * shrinks to what was set. Back is overridden to tell a cancel listener before the base handling
 * runs.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

/**
 * A dimmed page holding a centred card with a title, a message and up to two buttons. Buttons hand
 * the page itself to their listeners and do not close it; back tells the cancel listener first.
 */
public class AlertPage extends BasePage {
	private TextView titleView;
	private TextView messageView;
	private LinearLayout buttonBar;
	private TextView negativeButton;
	private TextView positiveButton;
	private View divider;
	private OnCancelListener cancelListener;

	public AlertPage(Context context) {
		super(context);

		setBackgroundColor(0x60000000);
		// The card is 80% of the screen width and as tall as its content, e.g. 576px wide on a
		// 720px-wide screen.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (Utils.getScreenW() * 0.8), LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout dlg = new LinearLayout(context);
		dlg.setOrientation(LinearLayout.VERTICAL);
		// A clickable card consumes its own taps, so they don't pass through to the page beneath
		// it.
		dlg.setClickable(true);
		GradientDrawable dlgBG = new GradientDrawable();
		dlgBG.setColor(Color.WHITE);
		dlgBG.setCornerRadius(Utils.getRealPixel2(12));
		dlg.setBackgroundDrawable(dlgBG);
		addView(dlg, param);

		int pad = Utils.getRealPixel2(30);
		titleView = new TextView(context);
		titleView.setBackgroundResource(R.drawable.framework_dialog_titlebg);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(Color.BLACK);
		titleView.setPadding(pad, pad, pad, pad);
		dlg.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		messageView = new TextView(context);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextColor(0xff333333);
		messageView.setPadding(pad, pad, pad, pad);
		dlg.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Applies the default sizes, 16dip for the title and 14dip for the message; because both
		// texts are empty, both views start GONE.
		setText("", 16, Gravity.CENTER_HORIZONTAL, "", 14, Gravity.CENTER_HORIZONTAL);

		View line = new View(context);
		line.setBackgroundColor(0xffe6e6e6);
		// A 1px rule between the message and the buttons; it stays even when the button bar is
		// hidden.
		dlg.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		buttonBar = new LinearLayout(context);
		// The bar stays hidden until setButton makes at least one button visible.
		buttonBar.setVisibility(GONE);
		dlg.addView(buttonBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100)));
		// Buttons are appended in turn, so the negative one sits left, then the divider, then the
		// positive one on the right.
		negativeButton = addButton(context);
		divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		divider.setVisibility(GONE);
		buttonBar.addView(divider, new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
		positiveButton = addButton(context);
	}

	/**
	 * buttonBar must already exist, since the button is appended to it. A width of 0 with weight 1
	 * makes the visible buttons share the bar equally: one button fills it, and two take half
	 * each.
	 */
	private TextView addButton(Context context) {
		TextView button = new TextView(context);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		button.setTextColor(Color.BLACK);
		button.setBackgroundDrawable(Utils.newSelector(context, new ColorDrawable(Color.WHITE), new ColorDrawable(0xfff5f5f5)));
		button.setVisibility(GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		buttonBar.addView(button, lp);
		return button;
	}

	public void setText(String title, String message) {
		setText(title, 16, Gravity.CENTER_HORIZONTAL, message, 14, Gravity.CENTER_HORIZONTAL);
	}

	/** Sizes are in dip; the gravities place each text within its line. */
	public void setText(String title, int titleSize, int titleGravity, String message, int messageSize, int messageGravity) {
		setText(titleView, title, titleSize, titleGravity);
		setText(messageView, message, messageSize, messageGravity);
	}

	private static void setText(TextView view, String text, int size, int gravity) {
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		// The caller picks the horizontal placement and vertical centring is always added, e.g.
		// CENTER_HORIZONTAL becomes CENTER.
		view.setGravity(gravity | Gravity.CENTER_VERTICAL);
		// Null or empty text hides the view, so its 30-unit padding doesn't leave a blank band in
		// the card.
		view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}

	public void setPositiveButton(String title, View.OnClickListener listener) {
		setButton(positiveButton, title, listener);
	}

	public void setNegativeButton(String title, View.OnClickListener listener) {
		setButton(negativeButton, title, listener);
	}

	private void setButton(TextView button, String title, final View.OnClickListener listener) {
		button.setText(title);
		button.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The listener gets the page, not the tapped button, so it can act on the page
					// itself; a null listener makes the tap do nothing.
					listener.onClick(AlertPage.this);
				}
			}
		});
		// Worked out from both buttons after every change. Setting only the positive button shows
		// the bar without a divider, and adding a negative one later shows the divider too.
		boolean both = negativeButton.getVisibility() == VISIBLE && positiveButton.getVisibility() == VISIBLE;
		divider.setVisibility(both ? VISIBLE : GONE);
		boolean any = negativeButton.getVisibility() == VISIBLE || positiveButton.getVisibility() == VISIBLE;
		buttonBar.setVisibility(any ? VISIBLE : GONE);
	}

	public void setOnCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}

	@Override
	public boolean onBack() {
		// With no cancel listener set, back goes straight to the base handling; the result is
		// always what BasePage.onBack returns.
		if (cancelListener != null) {
			cancelListener.onCancel(this);
		}
		return super.onBack();
	}

	public interface OnCancelListener {
		void onCancel(View v);
	}
}
