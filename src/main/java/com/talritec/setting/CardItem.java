/*
 * Builds a row whose right side shows either the grey message text or the switch: showSwitch swaps
 * their visibility, and the constructor starts with the message shown. The switch takes no clicks
 * of its own, so taps go to the row, where performClick toggles it before the click listener runs.
 * Its state is read and written through getSwitch and setSwitch.
 */
package com.talritec.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.utils.Utils;

/**
 * A settings row: a title on the left and, on the right, a value text or a switch. A click on a
 * row that shows its switch flips the switch before the click listener runs.
 */
public class CardItem extends RelativeLayout {
	private TextView titleView;
	private TextView messageView;
	private SwitchView switchView;

	public CardItem(Context context) {
		super(context);
		setBackgroundDrawable(Utils.newSelector(context, new ColorDrawable(Color.WHITE), new ColorDrawable(0xfffafafa)));

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.leftMargin = Utils.getRealPixel2(30);
		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		titleView.setTextColor(Color.BLACK);
		addView(titleView, lp);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = Utils.getRealPixel2(30);
		messageView = new TextView(context);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		messageView.setTextColor(Color.GRAY);
		addView(messageView, lp);

		// Fixed size and the same right margin as the message, so the two occupy the same spot in
		// turn.
		lp = new LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(56));
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = Utils.getRealPixel2(30);
		switchView = new SwitchView(context);
		// Not clickable, so the row takes the tap and performClick does the single toggle.
		switchView.setClickable(false);
		switchView.setVisibility(GONE);
		addView(switchView, lp);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void showSwitch(boolean show) {
		switchView.setVisibility(show ? VISIBLE : GONE);
		messageView.setVisibility(show ? GONE : VISIBLE);
	}

	public void setSwitch(boolean on) {
		switchView.setSwitch(on);
		// Requests a redraw so the new state shows at once.
		switchView.invalidate();
	}

	public boolean getSwitch() {
		return switchView.getSwitch();
	}

	@Override
	public boolean performClick() {
		// A row showing its message only clicks. The listener run by super.performClick sees the
		// new state: a switch that was off reads true there.
		if (switchView.getVisibility() == VISIBLE) {
			setSwitch(!getSwitch());
		}
		return super.performClick();
	}
}
