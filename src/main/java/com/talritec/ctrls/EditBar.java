package com.talritec.ctrls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talritec.desktopnotes.R;
import com.talritec.utils.Utils;

/**
 * An overlay with a menu of text items at its top right. show() toggles it; a tap outside the
 * menu hides it. Items hand their own view to their listener.
 */
public class EditBar extends FrameLayout {
	private LinearLayout menuLayout;

	public EditBar(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(GONE);
			}
		});
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.getRealPixel2(200), LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		menuLayout = new LinearLayout(context);
		menuLayout.setBackgroundResource(R.drawable.popupmenu_bg);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuLayout.setClickable(true);
		addView(menuLayout, lp);
	}

	public void clear() {
		menuLayout.removeAllViews();
	}

	/** Adds an item; every item but the last gets a divider under it. */
	public View addItem(String caption, int textColor, OnClickListener listener, boolean last) {
		TextView item = new TextView(getContext());
		item.setText(caption);
		item.setTextColor(textColor);
		item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		item.setGravity(Gravity.CENTER);
		item.setBackgroundDrawable(Utils.newSelector(getContext(), new ColorDrawable(0), new ColorDrawable(0xfff5f5f5)));
		item.setOnClickListener(listener);
		menuLayout.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90)));
		if (!last) {
			View divider = new View(getContext());
			divider.setBackgroundColor(0xffe6e6e6);
			menuLayout.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		}
		return item;
	}

	public void show() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}
}
