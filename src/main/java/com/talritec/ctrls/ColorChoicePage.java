/*
 * Shows a modal color list on a translucent overlay: a centred white panel with rounded corners, a
 * title, a scrolling column of color rows and an optional bar of up to two text buttons. setItems
 * copies the colors, rebuilds the rows through populateItems and then marks the row at the
 * selection index. A tap on a row reports that row's index to the choice listener. Button taps go
 * through one shared handler that routes by view identity, and setNegativeButton and
 * setPositiveButton manage the bar's visibility together. onBack notifies the cancel listener
 * before the base page's own back handling runs, and a tap on the overlay outside the panel calls
 * the activity's onBackPressed when canceledOnTouchOutside allows it.
 */
package com.talritec.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

import java.util.ArrayList;

public class ColorChoicePage extends BasePage {
	/**
	 * When true, a tap on the dimmed overlay outside the panel calls the activity's onBackPressed;
	 * setCanceledOnTouchOutside(false) turns that off.
	 */
	private boolean canceledOnTouchOutside = true;
	
	private TextView titleView;
	private ScrollView scrollView;
	private LinearLayout itemContainer;
	private RelativeLayout buttonBar;
	private TextView positiveButton;
	private TextView negativeButton;
	/**
	 * Ends up holding the last divider made in initViews, the vertical line between the two
	 * buttons; the horizontal line across the top of the bar has no field and shows whenever the
	 * bar does.
	 */
	private View divider;
	
	private OnChoiceClickListener choiceListener;
	private OnCancelListener cancelListener;
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;
	
	/**
	 * A copy of the array given to setItems; populateItems makes one row per entry, in the same
	 * order.
	 */
	private ArrayList<Integer> colors = new ArrayList<Integer>();
	
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Both buttons share this handler. It tells them apart by identity and passes the page
			// itself, not the tapped TextView, to a stored listener that may be null.
			if (v == negativeButton) {
				if (negativeListener != null)
					negativeListener.onClick(ColorChoicePage.this);
			}
			else if (v == positiveButton) {
				if (positiveListener != null)
					positiveListener.onClick(ColorChoicePage.this);
			}						
		}
	};
	
	private View.OnClickListener swatchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only rows built by populateItems get this listener, so the cast holds. The reported
			// value is the row's id, which populateItems sets to the row's position in colors.
			ColorChoiceItem i = (ColorChoiceItem)v;

			if (choiceListener != null)
				choiceListener.onClick(ColorChoicePage.this, i.getId());
		}
	};

	public ColorChoicePage(Context context) {
		super(context);
		
		initViews(context);
	}

	public ColorChoicePage(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	public ColorChoicePage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);
	}
	
	private void populateItems() {
		// Rows from an earlier setItems are dropped first, so child positions and ids stay equal
		// to indices in colors.
		itemContainer.removeAllViews();
		
		final int itemH = Utils.getRealPixel2(100);
		ColorChoiceItem i = null;
		LinearLayout.LayoutParams param = null;

		for (int j = 0; j < colors.size(); j++) {						
			param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemH);
			param.leftMargin = Utils.getRealPixel2(20);
			param.rightMargin = Utils.getRealPixel2(20);
			
			i = new ColorChoiceItem(getContext());
			i.setColor(colors.get(j));
			i.setId(j);
			i.setOnClickListener(swatchClickListener);
			itemContainer.addView(i, param);			
		}
		// After the loop i holds the last row, whose bottom hairline is hidden; with no colors i
		// stays null and the list is left empty.
		if (i != null)
			i.hideDivider();
		
		// make scrollable
		if (colors.size() > 5) {
			ViewGroup.LayoutParams scrollParam = scrollView.getLayoutParams();    		
			scrollParam.width = LayoutParams.MATCH_PARENT;
			scrollParam.height = Utils.getRealPixel2(520);
			scrollView.setLayoutParams(scrollParam);
		}
		else {
			ViewGroup.LayoutParams scrollParam = scrollView.getLayoutParams();    		
			scrollParam.width = LayoutParams.MATCH_PARENT;
			scrollParam.height = LayoutParams.WRAP_CONTENT;
			scrollView.setLayoutParams(scrollParam);
		}
	}
	
	private void initViews(Context context) {
		// The panel takes 80 percent of the screen width, for example 864 pixels on a
		// 1080-pixel-wide screen.
		int w = (int)(Utils.getScreenW() * 0.8);
		
		this.setBackgroundColor(0x60000000);
		// The cast requires the page's context to be an Activity.
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (canceledOnTouchOutside)
					((Activity)getContext()).onBackPressed();
			}
		});
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);

		LinearLayout dlg = new LinearLayout(context);
		this.addView(dlg, param);
		// A clickable panel consumes taps inside it, so they never reach the overlay's listener
		// that cancels the page.
		dlg.setClickable(true);
		dlg.setOrientation(LinearLayout.VERTICAL);
		
		int radius = Utils.getRealPixel2(12);
		GradientDrawable dlgBG = new GradientDrawable();
		dlgBG.setColor(Color.WHITE);
		dlgBG.setCornerRadius(radius);		
		dlg.setBackgroundDrawable(dlgBG);
		
		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		RelativeLayout titleBar = new RelativeLayout(context);
		dlg.addView(titleBar, param1);
		titleBar.setBackgroundResource(R.drawable.framework_dialog_titlebg);
		
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);		
		titleBar.addView(titleView, titleParam);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setTextColor(Color.BLACK);
		
		param1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		scrollView = new ScrollView(context);
		dlg.addView(scrollView, param1);
		scrollView.setVerticalFadingEdgeEnabled(false);		
			
		LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		buttonBar = new RelativeLayout(context);
		dlg.addView(buttonBar, param6);
		buttonBar.setMinimumHeight(Utils.getRealPixel2(15));
		// The bar stays gone until a button setter gets a non-empty title; both buttons also start
		// gone.
		buttonBar.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param2.addRule(RelativeLayout.CENTER_IN_PARENT);
		param2.leftMargin = Utils.getRealPixel2(15);
		param2.rightMargin = Utils.getRealPixel2(15);
		LinearLayout buttons = new LinearLayout(context);
		buttonBar.addView(buttons, param2);
		
		ColorDrawable normalBg = new ColorDrawable(Color.WHITE);
		ColorDrawable pressedBg = new ColorDrawable(0xfff5f5f5);
		StateListDrawable bg = Utils.newSelector(context, normalBg, pressedBg);
		LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Each button has weight 1, so a lone visible button fills the bar and two visible buttons
		// split it evenly.
		param3.weight = 1;
		negativeButton = new TextView(context);
		buttons.addView(negativeButton, param3);
		negativeButton.setGravity(Gravity.CENTER);
		negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		negativeButton.setTextColor(Color.BLACK);
		negativeButton.setBackgroundDrawable(bg);
		negativeButton.setText("确定");
		negativeButton.setOnClickListener(buttonClickListener);
		negativeButton.setVisibility(View.GONE);
		
		// Each button gets its own selector, since one Drawable instance keeps a single state and
		// callback and cannot serve two views.
		bg = Utils.newSelector(context, normalBg, pressedBg);
		LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param4.weight = 1;
		positiveButton = new TextView(context);
		buttons.addView(positiveButton, param4);
		positiveButton.setGravity(Gravity.CENTER);
		positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		positiveButton.setTextColor(Color.BLACK);
		positiveButton.setBackgroundDrawable(bg);
		positiveButton.setText("取消");
		positiveButton.setOnClickListener(buttonClickListener);
		positiveButton.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(divider, param5);

		// This second divider is the one the field keeps: a 1-pixel vertical line centred between
		// the buttons.
		param5 = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		param5.addRule(RelativeLayout.CENTER_HORIZONTAL);
		divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(divider, param5);

		itemContainer = new LinearLayout(context);
		scrollView.addView(itemContainer);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
	}	
	
	public int getItemColor(int idx) {
		// Indices at or past the row count give 0, the same value as fully transparent black.
		if (idx < itemContainer.getChildCount()) {
			ColorChoiceItem i = (ColorChoiceItem)itemContainer.getChildAt(idx);
			
			return i.getColor();
		}
		return 0;
	}	

	public Object getItemData(int idx) {
		if (idx < itemContainer.getChildCount()) {
			ColorChoiceItem i = (ColorChoiceItem)itemContainer.getChildAt(idx);
			
			// Tags come only from setItemData; rows rebuilt by setItems start without one.
			return i.getTag();
		}
		return null;		
	}
	
	@Override
	public boolean onBack() {
		if (cancelListener != null)
			cancelListener.onCancel(this);

		return super.onBack();
	}

	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}
	
	public void setItemData(int idx, Object obj) {
		if (idx < itemContainer.getChildCount()) {
			ColorChoiceItem i = (ColorChoiceItem)itemContainer.getChildAt(idx);
			
			i.setTag(obj);
		}
	}
	
	public void setItems(int[] colors, int selection, OnChoiceClickListener listener) {
		// The listener and colors replace any earlier ones, and the rows are rebuilt before the
		// selection is applied.
		this.choiceListener = listener;
		this.colors.clear();
		for (int i : colors)
			this.colors.add(i);
		
		populateItems();
		// This marks only the child at position selection; a value outside 0 to count-1, such as
		// -1, marks no row.
		for (int i = 0, n = itemContainer.getChildCount(); i < n; i++) {
			if (i == selection) {
				ColorChoiceItem checkItem = (ColorChoiceItem)itemContainer.getChildAt(i);
				checkItem.setSelected(true);
				
				break;
			}
		}
	}
	
	public void setNegativeButton(String title, View.OnClickListener listener) {
		this.negativeListener = listener;
		
		// An empty or null title still stores the listener but leaves the negative button's own
		// visibility as it was; the bar is hidden only when the positive button is not showing
		// either.
		if (title == null || title.length() == 0) {
			if (positiveButton.getVisibility() != View.VISIBLE)
				buttonBar.setVisibility(View.GONE);
		}
		else {
			buttonBar.setVisibility(View.VISIBLE);
			negativeButton.setVisibility(View.VISIBLE);
			
			negativeButton.setText(title);
			// The vertical divider copies the other button's visibility, so it shows only once
			// both buttons are up, whichever setter runs second.
			divider.setVisibility(positiveButton.getVisibility());
		}
	}
	
	public void setOnCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}
	
	public void setPositiveButton(String title, View.OnClickListener listener) {
		this.positiveListener = listener;
		
		if (title == null || title.length() == 0) {
			if (negativeButton.getVisibility() != View.VISIBLE)
				buttonBar.setVisibility(View.GONE);
		}
		else {
			buttonBar.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(View.VISIBLE);

			positiveButton.setText(title);
			divider.setVisibility(negativeButton.getVisibility());
		}		
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}		
	
    /**
     * One list row: a background that changes on press, a color swatch, and a hairline along the
     * bottom.
     */
    private class ColorChoiceItem extends RelativeLayout {
    	private int color;
    	private View swatch;
    	private View divider;
    	
		public ColorChoiceItem(Context context) {
			super(context);
			
			init(context);
		}
		
		public ColorChoiceItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			init(context);			
		}
		
		private void init(Context context) {
			setBackgroundDrawable(Utils.newSelector(context, new ColorDrawable(Color.WHITE), new ColorDrawable(0xfff5f5f5)));
			
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			param.leftMargin = Utils.getRealPixel2(30);
			param.rightMargin = Utils.getRealPixel2(30);
			param.topMargin = Utils.getRealPixel2(10);
			param.bottomMargin = Utils.getRealPixel2(10);
			
			// A plain View measured as WRAP_CONTENT takes all the space it is offered, so the
			// swatch fills the row inside its margins, about 80 scaled pixels tall in a 100-pixel
			// row.
			swatch = new View(context);
			swatch.setBackgroundColor(Color.BLACK);
			addView(swatch, param);
			
			param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			divider = new View(context);
			divider.setBackgroundColor(0xffe6e6e6);
			addView(divider, param);

			this.setClickable(true);
		}
		
		public int getColor() {
			return color;
		}
		
		public void setColor(int c) {
			this.color = c;
			// Stores the value for getColor and paints the swatch, which stays black until this is
			// called.
			swatch.setBackgroundColor(c);
		}
		
		public void hideDivider() {
			divider.setVisibility(View.GONE);
		}
    }
    
    public interface OnCancelListener {
    	public void onCancel(View page);
    }
    
    public interface OnChoiceClickListener {    	
    	public void onClick(View page, int which);
    }
    
    public interface OnMultiChoiceClickListener {
    	public void onClick(View page, int which, boolean isChecked);
    }
}
