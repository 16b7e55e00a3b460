/*
 * Builds a card holding a hidden title and a ScrollView around a vertical container, which
 * setSingleChoiceItems fills with rows separated by 1px lines. All rows read one listener field
 * when tapped, so the latest call decides who hears taps, while each row keeps its own index.
 * getItemText reads rows back by their position in the container and depends on the row and line
 * layout that the fill loop creates.
 */
package com.talritec.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

/**
 * A dimmed page holding a centred dialog with a title and a scrolling list of text rows. A tapped
 * row hands the page itself and the row index to the listener; the page does not close itself. A
 * tap outside the dialog goes back.
 */
public class ChoicePage extends BasePage {
	private TextView titleView;
	private ScrollView scrollView;
	private LinearLayout itemContainer;
	private OnChoiceClickListener choiceListener;

	public ChoicePage(Context context) {
		super(context);

		setBackgroundColor(0x60000000);
		// Taps on the dim area outside the card act as back, while the clickable card stops its
		// own taps. The cast requires the context to be an Activity.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).onBackPressed();
			}
		});
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (Utils.getScreenW() * 0.8), LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout dlg = new LinearLayout(context);
		dlg.setOrientation(LinearLayout.VERTICAL);
		dlg.setClickable(true);
		GradientDrawable dlgBG = new GradientDrawable();
		dlgBG.setColor(Color.WHITE);
		dlgBG.setCornerRadius(Utils.getRealPixel2(12));
		dlg.setBackgroundDrawable(dlgBG);
		addView(dlg, param);

		titleView = new TextView(context);
		titleView.setBackgroundResource(R.drawable.framework_dialog_titlebg);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setTextColor(Color.BLACK);
		titleView.setMinHeight(Utils.getRealPixel2(90));
		titleView.setVisibility(GONE);
		dlg.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scrollView = new ScrollView(context);
		scrollView.setVerticalFadingEdgeEnabled(false);
		dlg.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		itemContainer = new LinearLayout(context);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(itemContainer);
	}

	public void setTitle(String title) {
		titleView.setText(title);
		// Null or empty hides the title bar, so the list starts at the card's top.
		titleView.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
	}

	public void setItems(String[] items, OnChoiceClickListener listener) {
		setSingleChoiceItems(items, -1, listener);
	}

	/** checkedItem is a row index to mark; -1 marks none. */
	public void setSingleChoiceItems(String[] items, int checkedItem, OnChoiceClickListener listener) {
		// The field is read at tap time, so replacing it also changes who hears taps on rows built
		// by earlier calls.
		this.choiceListener = listener;
		// Clearing first makes a repeated call replace the rows instead of appending to them.
		itemContainer.removeAllViews();
		for (int i = 0; i < items.length; i++) {
			final int which = i;
			TextView row = new TextView(getContext());
			row.setText(items[i]);
			row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			// checkedItem only sets the colour; -1 or an index past the end leaves every row
			// black.
			row.setTextColor(i == checkedItem ? 0xff1976d2 : Color.BLACK);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(Utils.getRealPixel2(40), 0, Utils.getRealPixel2(40), 0);
			row.setBackgroundDrawable(Utils.newSelector(getContext(), new ColorDrawable(Color.WHITE), new ColorDrawable(0xfff5f5f5)));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (choiceListener != null) {
						choiceListener.onClick(ChoicePage.this, which);
					}
				}
			});
			// A line goes before every row but the first, so children alternate row, line, row: n
			// rows give 2n-1 children.
			if (i > 0) {
				View line = new View(getContext());
				line.setBackgroundColor(0xffe6e6e6);
				itemContainer.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			}
			itemContainer.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100)));
		}
		// Long lists scroll: about six rows show at once.
		scrollView.getLayoutParams().height = items.length > 6 ? Utils.getRealPixel2(620) : LayoutParams.WRAP_CONTENT;
	}

	/** The text of row which, or null past the last row. */
	public String getItemText(int which) {
		// Because of the lines, row i is child 2i. With 3 rows there are 5 children; which=2 reads
		// child 4, and which=3 gives index 6, so the method returns null.
		int index = which * 2;
		if (which < 0 || index >= itemContainer.getChildCount()) {
			return null;
		}
		return ((TextView) itemContainer.getChildAt(index)).getText().toString();
	}

	public interface OnChoiceClickListener {
		void onClick(View page, int which);
	}
}
