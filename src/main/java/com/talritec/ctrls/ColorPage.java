/*
 * Shows a fixed grid of color swatches, 5 rows of 6, in a centred panel on a translucent overlay
 * and reports the color of the tapped swatch to the listener. setItems copies the colors, and
 * populateItems fills all thirty cells by cycling through that list. findSwatch maps a cell index
 * to its row and column; the getters, setItemData and the selection step in setItems all go
 * through it. onBack notifies the cancel listener before the base page's handling runs. A tap on
 * the overlay calls the activity's onBackPressed when canceledOnTouchOutside allows it.
 */
package com.talritec.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

import java.util.ArrayList;

public class ColorPage extends BasePage {
	private boolean canceledOnTouchOutside = true;
	
	private TextView titleView;	
	private LinearLayout itemContainer;

	
	private OnCancelListener cancelListener;
	private OnChooseColorListener chooseListener;
	
	private ArrayList<Integer> colors = new ArrayList<Integer>();
	
	private View.OnClickListener swatchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ColorSwatch i = (ColorSwatch)v;

			// The listener gets the swatch's color, not its index, so cells showing the same color
			// cannot be told apart here.
			if (chooseListener != null)
				chooseListener.onChoose(i.getColor());
		}
	};

	public ColorPage(Context context) {
		super(context);
		
		initViews(context);
	}

	public ColorPage(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	public ColorPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);
	}
	
	private void populateItems() {
		itemContainer.removeAllViews();
		
		final int columns = 6;
		ColorSwatch swatch = null;
		LinearLayout.LayoutParams param = null;
		LinearLayout layer = null;
		int j = 0;
		// The grid always has 5 rows of 6 cells, 30 in all, whatever the number of colors.
		for (int k = 0; k < 5; k++) {
			param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (k > 0)
				param.topMargin = Utils.getRealPixel2(10);
			layer = new LinearLayout(getContext());
			itemContainer.addView(layer, param);
			
			for (j = 0; j < columns; j++) {
				param = new LinearLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
				// Cells cycle through colors. With 8 colors, row 1 column 4 gives (6+4)%8 = 2.
				// Colors past the thirtieth are never shown, and the list must hold at least one
				// color because of the modulo.
				int idx = (k * columns + j) % colors.size();
				if (j > 0)
					param.leftMargin = Utils.getRealPixel2(10);
				
				swatch = new ColorSwatch(getContext());
				swatch.setColor(colors.get(idx));
				// The id is the color index, so cells repeating a color share an id; findSwatch
				// locates cells by position and ignores ids.
				swatch.setId(idx);

				swatch.setOnClickListener(swatchClickListener);
				layer.addView(swatch, param);
			}
		}
	}
	
	private void initViews(Context context) {		
		this.setBackgroundColor(0x60000000);
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (canceledOnTouchOutside)
					((Activity)getContext()).onBackPressed();
			}
		});
		
		// The widths add up: six 80-pixel swatches plus five 10-pixel gaps fill the 530-wide
		// container exactly, leaving 20 on each side of this 570-wide panel.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Utils.getRealPixel2(570), LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);

		LinearLayout dlg = new LinearLayout(context);
		this.addView(dlg, param);
		// A clickable panel consumes taps inside it, so they do not reach the overlay listener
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
		
		LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(Utils.getRealPixel2(530), LayoutParams.WRAP_CONTENT);
		param3.gravity = Gravity.CENTER_HORIZONTAL;
		param3.topMargin = Utils.getRealPixel2(20);
		itemContainer = new LinearLayout(context);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		dlg.addView(itemContainer, param3);
	
		// An empty 20-pixel-high view that pads the panel below the grid.
		param3 = new LinearLayout.LayoutParams(Utils.getRealPixel2(530), Utils.getRealPixel2(20));
		View v = new View(context);
		dlg.addView(v, param3);
	}
	
	// swatches sit in rows of six inside itemContainer
	private ColorSwatch findSwatch(int idx) {
		if (idx < 0)
			return null;
		// Cell 14 lies in row 2, column 2. Indices from 30 up fall past the five rows and give
		// null, as negative ones do; the row check is enough because every row holds six cells.
		int row = idx / 6;
		if (row >= itemContainer.getChildCount())
			return null;
		LinearLayout layer = (LinearLayout)itemContainer.getChildAt(row);
		return (ColorSwatch)layer.getChildAt(idx % 6);
	}
	
	public int getItemColor(int idx) {
		ColorSwatch i = findSwatch(idx);
		if (i != null) {
			return i.getColor();
		}
		// A missing cell gives 0, the same value as fully transparent black.
		return 0;
	}	

	public Object getItemData(int idx) {
		ColorSwatch i = findSwatch(idx);
		if (i != null) {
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
		ColorSwatch i = findSwatch(idx);
		if (i != null) {
			i.setTag(obj);
		}
	}
	
	public void setItems(int[] colors, int selection, OnChooseColorListener listener) {
		this.chooseListener = listener;
		this.colors.clear();
		for (int i : colors)
			this.colors.add(i);
		
		populateItems();
		// The selection is a cell position, not a color index; when colors repeat, only that one
		// cell is marked.
		ColorSwatch checkItem = findSwatch(selection);
		if (checkItem != null)
			checkItem.setSelected(true);
	}
	
	public void setOnCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}		
	
    private class ColorSwatch extends RelativeLayout {
    	private int color;
    	
		public ColorSwatch(Context context) {
			super(context);
			
			init(context);
		}
		
		public ColorSwatch(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			init(context);			
		}
		
		private void init(Context context) {			
			// The field is still 0 here, so a new swatch starts transparent until setColor runs.
			this.setBackgroundColor(color);
			
			this.setClickable(true);
		}
		
		public int getColor() {
			return color;
		}
		
		public void setColor(int color) {
			this.color = color;
			this.setBackgroundColor(color);
		}		
    }
    
    public interface OnCancelListener {
    	public void onCancel(View page);
    }
    
    public interface OnChooseColorListener {    	
    	public void onChoose(int color);
    }
}
