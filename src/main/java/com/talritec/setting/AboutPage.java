/*
 * Builds a page with a header bar, a centred title and a back button that hands back handling to
 * the hosting activity, then one centred text with the app's name and version, 120 scaled pixels
 * below the header.
 */
package com.talritec.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.ctrls.ImageButton;
import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

/**
 * The about page: a title bar with back, then the app's name and version.
 */
public class AboutPage extends BasePage {

	public AboutPage(Context context) {
		super(context);
		setBackgroundColor(0xffebebeb);

		RelativeLayout header = new RelativeLayout(context);
		// The info text's BELOW rule refers to this id.
		header.setId(Utils.generateViewId());
		header.setBackgroundColor(0xFFFFD05E);
		// The header height goes through the same getRealPixel2 conversion as the margins below.
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90)));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		TextView title = new TextView(context);
		title.setText("关于");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		title.setTextColor(Color.BLACK);
		header.addView(title, lp);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(13);
		ImageButton back = new ImageButton(context);
		back.setButtonImage(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		// Needs this page's context to be an Activity; any other context throws ClassCastException
		// on tap.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).onBackPressed();
			}
		});
		header.addView(back, lp);

		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(BELOW, header.getId());
		lp.topMargin = Utils.getRealPixel2(120);
		TextView info = new TextView(context);
		// Centre gravity with a MATCH_PARENT width centres both lines across the whole page.
		info.setGravity(Gravity.CENTER);
		info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		info.setTextColor(Color.BLACK);
		// Two lines in one view: the name, a newline, then a label and the version from
		// getAppVersionNoSuffix.
		info.setText(context.getString(R.string.app_name) + "\n版本 " + Utils.getAppVersionNoSuffix(context));
		addView(info, lp);
	}
}
